/*
 * Activity that only sets its content view to the activity_main layout from LoginSdkResources when
 * created.
 */
package net.belrerix.loginsdk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LoginSdkResources.Layout.activity_main);
    }
}

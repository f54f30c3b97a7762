package net.belrerix.testsupport;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's listener (pom.xml): gives the test JVM a default handler for uncaught exceptions before the first test, as
 * Android's runtime gives an app's process one. Bugly, started by BelrerixApplication.onCreate, hands an uncaught
 * exception on to the handler it found and, finding none, calls System.exit(1), which ends the whole test run. A thread
 * that outlives its test (such as the app's start-up device refresh, once Robolectric has torn the test's context down)
 * then prints its exception, as a thread of a plain JVM does.
 */
public class UncaughtExceptionListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.print("Exception in thread \"" + t.getName() + "\" ");
                e.printStackTrace();
            }
        });
    }
}

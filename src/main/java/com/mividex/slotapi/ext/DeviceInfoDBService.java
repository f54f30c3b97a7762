package com.mividex.slotapi.ext;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The keys remembered for direct connection, in the app's "es_device_info.db". */
public class DeviceInfoDBService extends SQLiteOpenHelper {
    public DeviceInfoDBService(Context context) {
        super(context, "es_device_info.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device_info (address TEXT PRIMARY KEY, name TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<DataWrapper> listAll() {
        List<DataWrapper> list = new ArrayList<DataWrapper>();
        Cursor c = getReadableDatabase().rawQuery("SELECT name, address, data FROM device_info", null);
        try {
            while (c.moveToNext()) {
                list.add(new DataWrapper(c.getString(0), c.getString(1), c.getBlob(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}

/*
 * Stores one row per MAC address in a single SQLite table, holding a name and an is_connected
 * flag. saveName and markConnected both go through the private save, which looks the MAC up and
 * then either updates only the columns it was given or inserts a new row with defaults.
 * isConnected and getName read that same table. Each method opens the database, closes the cursor
 * and database in finally, and prints any exception instead of throwing it, so a failed read comes
 * back as false or null.
 */
package net.belrerix.pki.keyx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PairingStore extends SQLiteOpenHelper {

    /**
     * Table used by every query here and created in onCreate.
     */
    private static final String TABLE_NAME = "mac_map";


    public PairingStore(Context context) {
        // Database file name and schema version 1; onUpgrade is empty, so raising the version
        // would not change the table.
        super(context, "netcadb", null, 1);
    }

    /**
     * Upsert keyed by MAC: a null name or isConnected leaves that column unchanged on update,
     * while an insert fills them with "" and 0. Example: markConnected on an unknown MAC inserts
     * name "" and is_connected 1, and a later saveName then fills only the name.
     */
    private void save(String mac, String name, Integer isConnected) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // The mac column is UNIQUE, so this finds at most one row.
            cursor = database.query(TABLE_NAME, new String[]{"mac"}, "mac=?", new String[]{mac}, null, null, null);
            if (cursor.moveToNext()) {
                if (name != null) {
                    contentValues.put("name", name);
                }
                if (isConnected != null) {
                    contentValues.put("is_connected", isConnected);
                }
                database.update(TABLE_NAME, contentValues, "mac=?", new String[]{mac});
            } else {
                if (name != null) {
                    contentValues.put("name", name);
                } else {
                    // The name column is NOT NULL, so an insert without a name stores an empty
                    // string.
                    contentValues.put("name", "");
                }
                contentValues.put("is_connected", isConnected == null ? 0 : isConnected);
                contentValues.put("mac", mac);
                database.insert(TABLE_NAME, null, contentValues);
            }
        } catch (Exception e) {
            // Errors are only printed, and the caller gets no result to check.
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != database) {
                database.close();
            }
        }
    }


    public void saveName(String mac, String name) {
        save(mac, name, null);
    }


    /**
     * Returns true only when a row with this MAC has is_connected equal to 1; a missing row, a 0
     * flag or a failed query all give false.
     */
    public boolean isConnected(String mac) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            cursor = database.query(TABLE_NAME, new String[]{"mac"}, "mac=? and is_connected=?", new String[]{mac, "1"}, null, null, null);
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != database) {
                database.close();
            }
        }
        return false;
    }

    public void markConnected(String mac) {
        save(mac, null, 1);
    }

    /**
     * 根据MAC地址获取名字
     *
     * @return null表示未配对
     */
    public String getName(String mac) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            // A row created by markConnected alone has an empty name, so "" means the MAC is known
            // but unnamed, while null means no row was found or the query failed.
            cursor = database.query(TABLE_NAME, new String[]{"name"}, "mac=?", new String[]{mac}, null, null, null);
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != database) {
                database.close();
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is first created; mac is UNIQUE and name is NOT NULL,
        // which save relies on.
        String sql = String.format("create table if not exists %s (id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT UNIQUE, name TEXT NOT NULL, is_connected INTEGER);",TABLE_NAME);
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Does nothing, so an existing table keeps its version 1 layout.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}

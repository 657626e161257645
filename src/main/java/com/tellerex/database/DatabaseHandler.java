/*
 * Opens tellerex.db at version 1; onCreate and onUpgrade are empty, so this helper makes no
 * tables.
 */
package com.tellerex.database;

import android.content.Context;
import android.database.sqlite.*;

public class DatabaseHandler extends SQLiteOpenHelper {

    public DatabaseHandler(Context context) {
        super(context, "tellerex.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

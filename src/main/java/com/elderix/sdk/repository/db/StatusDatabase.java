package com.elderix.sdk.repository.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's second SQLite file (status); flush closes it so its writes reach the file. */
public final class StatusDatabase extends SQLiteOpenHelper {

    public StatusDatabase(Context context) {
        super(context, "ce_status.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void flush() {
        close();
    }
}

/*
 * Holds one shared data source over the VOD movie database file, opened through VODDatabaseHelper
 * at schema version 3. getInstance(Context) creates it on first call, while the no-argument
 * getInstance returns null until that has happened. updateProgram copies a VodProgram's fields
 * into the vod_program row matching its service id.
 */
package com.quavera.deltatv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quavera.deltatv.data.VodProgram;

public class VODDataSource {
    private static VODDataSource instance;

    private VODDatabaseHelper databaseHelper;

    private VODDataSource(Context appContext) {
        databaseHelper = new VODDatabaseHelper(appContext, "vod_movies.db", null, 3);
        // The constructor itself publishes the singleton, so getInstance(Context) just returns the
        // new object.
        instance = this;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Singleton methods

    public static VODDataSource getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        // A null Context yields null instead of an instance when none exists yet.
        if (context == null) {
            return null;
        }

        return new VODDataSource(context);
    }

    public static VODDataSource getInstance() {
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Helper methods

    private static ContentValues contentValuesFromVodProgram(VodProgram vodProgram) {
        // The keys must match the vod_program column names, since they become the SET list of the
        // update.
        ContentValues cv = new ContentValues();

        cv.put("service_id",           vodProgram.getServiceId());
        cv.put("title",                vodProgram.getTitle());
        cv.put("duration",             vodProgram.getDuration());
        cv.put("description",          vodProgram.getDescription());
        cv.put("default_product_id",   vodProgram.getDefaultProductId());
        cv.put("playhead",             vodProgram.getPlayhead());

        return cv;
    }

    public long updateProgram(VodProgram program) {

        // Stays 0 when no row has this service id; no row is inserted then.
        long result = 0;

        ContentValues cv = contentValuesFromVodProgram(program);

        SQLiteDatabase db = null;
        // The lock is released even when opening or updating throws.
        try {
            db = databaseHelper.getWritableDatabase(true);

            String whereStr = "service_id = ?";
            String[] whereArgs = {String.valueOf(program.getServiceId())};

            // SQLiteDatabase.update returns the number of rows changed, which is what this method
            // returns.
            result = db.update("vod_program", cv, whereStr, whereArgs);
        } finally {
            databaseHelper.closeDb(db);
        }

        return result;

    }

}

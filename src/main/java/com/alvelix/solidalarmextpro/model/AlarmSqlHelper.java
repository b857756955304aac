/*
 * Defines the schema of the alarm database and creates or rebuilds it through Android's
 * SQLiteOpenHelper. It declares two tables. The alarms table holds a description, time,
 * day-of-week text, enabled flag, profile id, disabler id and a ringing flag. The profiles table
 * holds a name and notifier and disabler settings. The DDL strings are built from the public
 * column-name constants, so other code that queries by these names matches the columns that get
 * created.
 */
package com.alvelix.solidalarmextpro.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AlarmSqlHelper extends SQLiteOpenHelper {
    private static final String INFO_DATABASE_UPDATED = "Database is upgraded. ";
    private static final String TAG = "AlarmSqlHelper";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened, and onUpgrade here erases every stored alarm and profile.
     */
    public static final int DATABASE_VERSION = 15;

    public static final String DATABASE_NAME = "db_alarms";

    public static final String TABLE_ALARMS = "tb_alarms";
    public static final String AL_KEY_ID = "_id";
    public static final String AL_KEY_DESCRIPTION = "description";
    public static final String AL_KEY_TIME = "time";
    public static final String AL_KEY_DAYOFWEEK = "dayOfWeek";
    public static final String AL_KEY_ALARMTIMESET = "alarmTimeSet";
    public static final String AL_KEY_ENABLED = "enabled";
    public static final String AL_KEY_PREFID = "prefId";
    public static final String AL_KEY_TURNOFFID = "turnoffId";
    public static final String AL_KEY_ISRINGING = "isringing";

    /**
     * Both tables use _id as an autoincrement key, which is the column name Android's
     * CursorAdapter requires; boolean flags such as enabled and isringing are stored as INTEGER.
     */
    public static final String CREATE_TABLE_ALARMS = "create table "
            + TABLE_ALARMS + " (" + AL_KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + AL_KEY_DESCRIPTION
            + " TEXT, " + AL_KEY_TIME + " INTEGER, " + AL_KEY_DAYOFWEEK
            + " TEXT, " + AL_KEY_ALARMTIMESET + " INTEGER, " + AL_KEY_ENABLED
            + " INTEGER, " + AL_KEY_PREFID + " INTEGER, " + AL_KEY_TURNOFFID
            + " INTEGER, " + AL_KEY_ISRINGING + " INTEGER );";

    public static final String DROP_TABLE_ALARMS = "drop table " + TABLE_ALARMS;


    // Profiles table

    public static final String TABLE_PROFILES = "tb_profiles";
    public static final String PR_KEY_ID = "_id";
    public static final String PR_KEY_NAME = "name";
    public static final String PR_KEY_ENABLENOTIFIER = "enableNotifier";
    public static final String PR_KEY_ENABLEDISABLER = "enableDisabler";
    public static final String PR_KEY_DISABLERID = "disablerId";

    public static final String CREATE_TABLE_PROFILES = "create table "
            + TABLE_PROFILES + " (" + PR_KEY_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PR_KEY_NAME + " TEXT, "
            + PR_KEY_ENABLENOTIFIER + " INTEGER, " + PR_KEY_ENABLEDISABLER
            + " INTEGER, " + PR_KEY_DISABLERID + " TEXT );";

    public static final String DROP_TABLE_PROFILES = "drop table "
            + TABLE_PROFILES;

    public AlarmSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Runs once, when no database file exists yet; both tables are created in the same call so
     * that neither is missing afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ALARMS);
        db.execSQL(CREATE_TABLE_PROFILES);
    }

    /**
     * Nothing is migrated: both tables are dropped and recreated empty whatever oldVersion and
     * newVersion are, so all saved rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, INFO_DATABASE_UPDATED);
        db.execSQL(DROP_TABLE_ALARMS);
        db.execSQL(DROP_TABLE_PROFILES);
        db.execSQL(CREATE_TABLE_ALARMS);
        db.execSQL(CREATE_TABLE_PROFILES);
    }
}

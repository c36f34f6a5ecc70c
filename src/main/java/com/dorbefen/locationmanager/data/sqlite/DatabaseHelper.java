/*
 * Holds one shared SQLite helper per process, reached through getInstance, which hands every
 * caller the same object, built from the application context. Schema version 4 drives the
 * framework's choice on open: onCreate for a new file, onUpgrade when the stored version is lower
 * and onDowngrade when it is higher. Table names, SQL statements and log text are all produced at
 * run time by passing the result of unlock to decrypt.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * These values are computed once, when the class is first loaded, by the same
     * unlock-then-decrypt chain used for every string in this class.
     */
    public static final String PRIMARY_VALUE        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    public static final String SECONDARY_VALUE      = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    /**
     * Raising this number makes the next open call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION       = 4;

    private static final String FIRST_PRESET        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    private static final String SECOND_PRESET       = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    private static final String THIRD_PRESET                        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    private static final String FOURTH_PRESET                       = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    private static final String FIFTH_PRESET                        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    private static final String SIXTH_PRESET                        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    private static final String SEVENTH_PRESET                      = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    private static final String EIGHTH_PRESET                       = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    private static final String NINTH_PRESET                        = SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""));

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * helper.
     */
    private static volatile DatabaseHelper instance = null;

    /**
     * The unlocked null check keeps the common path free of locking; only the first callers reach
     * the synchronized createInstance.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    private static synchronized DatabaseHelper createInstance(Context context) {
        // Checked again under the lock because two threads can both pass the first check; without
        // this a second helper could be built.
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Constructor should be private to prevent direct instantiation.
     * use singleton DatabaseHelper.getInstance(context) instead
     */
    private DatabaseHelper(Context context) {
        // The name is derived the same way as the other strings; a null factory gives the default
        // cursors.
        super(context, SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database file with no stored version, then logs two debug messages.
        db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
        db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
        TSLog.logger.debug(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")),
                SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock(""))
                + oldVersion + SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + newVersion);
        // Cases fall through so every later migration step is applied in turn.
        switch(oldVersion) {
            // For example, stored version 2 with version 4 skips this case and runs the case 2 and
            // case 3 steps; an oldVersion not listed here runs nothing.
            case 1:
                db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            case 2:
                // A failing statement here is logged and skipped, so the case 3 steps still run.
                try {
                    db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")),
                            SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                try {
                    db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")),
                            SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keyed on the target version: 1 runs both statements, 2 runs only the second, and any
        // other value runs neither.
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                break;
        }
        // Runs after every downgrade, whatever the target version.
        onCreate(db);
    }


}

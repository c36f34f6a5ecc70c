/*
 * Holds one static slf4j logger backed by logback, whose level starts at trace from the static
 * block. init attaches a single SQLiteAppender writing to a file in the app's database folder,
 * replacing any earlier one when the path changes. The remaining static helpers only build strings
 * for the logger and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin's log: an slf4j logger whose events also go, through logback-android's
 * SQLiteAppender, to a SQLite file that SqliteLogExporter reads. Also formats log lines.
 */
public class TSLog {
    /**
     * File name resolved under Context.getDatabasePath.
     */
    private static final String DATABASE_NAME = "tslocationmanager-log.db";

    /**
     * Cast to logback's Logger by init and setLogLevel, so logback must be the bound slf4j
     * backend.
     */
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    /**
     * Path of the current appender's file; null until init runs.
     */
    private static File databaseFile;
    private static SQLiteAppender appender;

    static {
        // Level 5 is TRACE, so everything is logged until setLogLevel is called with a lower
        // level.
        setLogLevel(5);
    }

    /** Sends the log's events to the SQLite file in the given context's database folder. */
    public static synchronized void init(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        // A repeat init with the same path returns early, so no second appender duplicates every
        // event.
        if (file.equals(databaseFile)) {
            return;
        }
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) logger;
        // A different path, such as another context's database folder, first stops and detaches
        // the old appender.
        if (appender != null) {
            log.detachAppender(appender);
            appender.stop();
        }
        // Creates the databases folder if the app has none yet, so the appender can open its file.
        file.getParentFile().mkdirs();
        appender = new SQLiteAppender();
        appender.setFilename(file.getPath());
        // Uses the LoggerContext bound to slf4j; the appender is started before it is attached.
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        log.addAppender(appender);
        databaseFile = file;
    }

    public static File getDatabaseFile() {
        return databaseFile;
    }

    /** 0 turns the log off; 1 to 5 log errors, warnings, info, debug and everything. */
    public static void setLogLevel(int level) {
        // Out-of-range levels are clamped: 7 gives TRACE and -2 gives OFF.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((ch.qos.logback.classic.Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    public static String header(String message) {
        // "Start" becomes "\nStart\n", a line of its own with a break before and after.
        return "\n" + message + "\n";
    }

    public static String boxRow(String message) {
        // Indents the message by two spaces and ends the row with a newline.
        return "  " + message + "\n";
    }

    public static String ok(String message) {
        return "OK: " + message;
    }

    public static String error(String message) {
        return "ERROR: " + message;
    }

    public static String warn(String message) {
        return "WARN: " + message;
    }

    public static String info(String message) {
        return "INFO: " + message;
    }

    public static String notice(String message) {
        return "NOTICE: " + message;
    }

    public static String on(String message) {
        return "ON: " + message;
    }

    public static String off(String message) {
        return "OFF: " + message;
    }

    public static String calendar(String message) {
        return "CALENDAR: " + message;
    }
}

/*
 * Turns the logback SQLite log tables into one text block, or empties them. exportLogs makes two
 * passes: it first collects exception trace lines into a map keyed by event id, then walks the
 * events in timestamp order and has formatEvent render each one, adding its trace when the map
 * holds one. Both public methods open the file that TSLog reports and take a lock on the class.
 * They close the database in a finally block, so it is closed on return and on failure.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SqliteLogExporter {
    /**
     * Maps logback's table and column enums to SQL names, so the queries and deletes use the same
     * naming as the appender's default resolver.
     */
    private static DefaultDBNameResolver nameResolver   = new DefaultDBNameResolver();
    /**
     * SimpleDateFormat is not thread-safe and this instance is shared, but its only user,
     * formatEvent, runs inside exportLogs' synchronized block.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(LogStrings$Decoder.decode(TSLog$Strings.notice("")), Locale.ENGLISH);
    private static final String prefixText = LogStrings$Decoder.decode(TSLog$Strings.notice(""));
    private static final String suffixText = LogStrings$Decoder.decode(TSLog$Strings.notice(""));

    /**
     * This is the projection for the event query. formatEvent looks each column up by name, so the
     * order here does not affect it.
     */
    private static final String[] columnNames = new String[] {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        // Timestamps are stored as epoch milliseconds, so setting the default zone makes the
        // export show device-local times.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static String exportLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);

        // On failure this returns null rather than an empty string, so callers must check for
        // null.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(LogStrings$Decoder.decode(TSLog$Strings.notice(""))));
            return null;
        }

        StringBuffer log = new StringBuffer();
        Cursor cursor = null;

        // The lock on the class serialises export and clear, so a clear cannot delete rows while
        // the two cursors are being read.
        synchronized (SqliteLogExporter.class) {
            try {
                // With a null projection, every column of the exception table is returned, in
                // table order. The rows are sorted on the event-id column, so all lines of one
                // event arrive together, which the grouping loop below relies on.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + LogStrings$Decoder.decode(TSLog$Strings.notice("")),
                        null
                );

                // Zero serves as the "no group started yet" marker for the grouping loop.
                long itemId = 0;
                Map<Long, String>items = new HashMap<Long, String>();

                while (cursor.moveToNext()) {
                    // Column 0 is read as the event id, which depends on the table's column order
                    // because the projection is null.
                    long eventId = cursor.getInt(0);

                    if (itemId == 0) {
                        itemId = eventId;
                    } else {
                        // When the id changes, the finished group is stored and the buffer
                        // restarts. For example, rows with ids 3, 3, 4 store two lines under 3
                        // when the 4 arrives.
                        if (eventId != itemId) {
                            items.put(itemId, log.toString());
                            log.setLength(0);
                            itemId = eventId;
                        }
                    }

                    log.append(
                            cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE)))
                            + LogStrings$Decoder.decode(TSLog$Strings.notice("")));
                }

                // This flushes the last group, which the loop never reaches. If there are no
                // exception rows, the map stays empty.
                if (itemId != 0) {
                    items.put(itemId, log.toString());
                }

                // The same buffer is reused to build the output text.
                log.setLength(0);
                cursor.close();

                // The second pass reads the event rows in timestamp order and renders one entry
                // per event.
                cursor = db.query(
                        false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT),
                        columnNames, null, null, null, null,
                        ColumnName.TIMESTMP + LogStrings$Decoder.decode(TSLog$Strings.notice("")),
                        null
                );

                while (cursor.moveToNext()) {
                    log.append(formatEvent(cursor, items));
                }

                cursor.close();

            } finally {
                // A cursor is still open here only if an exception skipped the explicit close
                // calls above.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
        }

        return log.toString();
    }

    /**
     * Deletes every event row and returns true when the delete reported a count of zero or more.
     * An empty table therefore counts as success. The exception and property tables are emptied
     * only on that same condition.
     */
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);

        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(LogStrings$Decoder.decode(TSLog$Strings.notice(""))));
            return false;
        }

        int numRows = 0;
        synchronized (SqliteLogExporter.class) {
            try {
                numRows = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);

                if (numRows >= 0) {
                    db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                    db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                    TSLog.logger.info(TSLog.ok(LogStrings$Decoder.decode(TSLog$Strings.notice(""))));
                } else {
                    TSLog.logger.error(TSLog.error(LogStrings$Decoder.decode(TSLog$Strings.notice(""))));
                }
            } finally {
                db.close();
            }
        }
        return numRows >= 0;
    }

    /**
     * Builds one entry from the current cursor row in this order: timestamp, level, the last piece
     * of the caller class, caller method and message. The grouped trace follows if one exists, and
     * each piece is separated by a decoded string.
     */
    private static String formatEvent(Cursor cursor, Map<Long, String> items) {
        StringBuffer buf = new StringBuffer(1024);
        try {
            long itemId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));

            buf.append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)))))
                    .append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING))))
                    .append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));

            buf.append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));

            // The caller class is split and only its last piece is kept.
            String[] callers = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS))).split(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
            // The guard covers a value made up only of separators, for which split returns an
            // empty array.
            if (callers.length > 0) buf.append(callers[callers.length - 1]);
            buf.append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            buf.append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
            buf.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            // Only events that had exception rows get a trace block.
            if (items.containsKey(itemId)) {
                buf.append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
                buf.append(items.get(itemId));
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
            // Whatever was appended before the failure stays in the entry, followed by an error
            // note with the exception message.
            buf.append(TSLog.error(LogStrings$Decoder.decode(TSLog$Strings.notice("")) + e.getMessage()));
        }
        // The terminator is added even after an error, so the next entry still starts on its own.
        buf.append(LogStrings$Decoder.decode(TSLog$Strings.notice("")));
        return buf.toString();
    }

    private static SQLiteDatabase openDatabase(int flags) {
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, flags);
    }
}

/*
 * Writes through TSLog.logger and reads back with SqliteLogExporter. It checks that messages and
 * exception traces are exported, that clearLogs empties the log, and that log level 0 keeps
 * messages out. Before each test the plugin instance is created, so the log's SQLite storage is
 * set up.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteLogExporterTest {

    @Before
    public void startPlugin() {
        BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void loggedMessagesAndTracesAreExportedAndCleared() {
        TSLog.logger.info("first message");
        // The throwable is passed separately, so its class and message must appear in the export
        // as a trace line.
        TSLog.logger.error(TSLog.error("second message"), new IllegalStateException("traced failure"));

        String exported = SqliteLogExporter.exportLogs();
        assertTrue(exported.contains("first message"));
        assertTrue(exported.contains("second message"));
        assertTrue(exported.contains("java.lang.IllegalStateException: traced failure"));

        // clearLogs reports success as a boolean, and the export that follows must hold none of
        // the earlier entries.
        assertTrue(SqliteLogExporter.clearLogs());
        String afterClear = SqliteLogExporter.exportLogs();
        assertFalse(afterClear.contains("first message"));
        assertFalse(afterClear.contains("traced failure"));
    }

    @Test
    public void levelZeroTurnsTheLogOff() {
        TSLog.setLogLevel(0);
        TSLog.logger.error("silenced message");
        // The level is restored before asserting, so a failing assertion cannot leave logging
        // silenced for later tests.
        TSLog.setLogLevel(5);

        assertFalse(SqliteLogExporter.exportLogs().contains("silenced message"));
    }
}

/*
 * Calls BootReceiver directly with a boot-completed intent, then checks that the action name shows
 * up in the log exported from SQLite.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.logger.SqliteLogExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootBringsThePluginUpAndLogsTheAction() {
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The log only reaches its SQLite file once the plugin's instance has set it up.
        assertTrue(SqliteLogExporter.exportLogs().contains(Intent.ACTION_BOOT_COMPLETED));
    }
}

/*
 * Runs the app's two dumpapp plugins directly, passing each one an argument list and capturing
 * what it prints through dump. The preferences plugin prints a key and writes typed values, which
 * are then read back through SharedPrefsUtils. Bad values, unknown types and missing arguments
 * must raise usage errors that leave the stored value unchanged. The memory-data plugin reports
 * the server, switches it online and back, prints the cookie, and prints usage text when given no
 * command.
 */
package com.calbenor.android.base.util.stetho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.TextUtils;

import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.SharedPrefsUtils;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The app's dumpapp plugins (what StethoInitializer hands Stetho in debug mode), in the started
 * app. The host has no local sockets, so Stetho's dumpapp server cannot be reached here; each
 * plugin is run with the arguments a dumpapp command line gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class StethoDumpappTest {

    @Test
    public void prefsAndMemoryDataInTheStartedApp() throws Exception {
        // The plugin reads and writes preference files through the application context.
        VakaSharedPreferencesDumperPlugin prefs = new VakaSharedPreferencesDumperPlugin(RuntimeEnvironment.getApplication());
        // The start stores the client id on a worker thread.
        assertTrue(Idle.until(() -> !TextUtils.isEmpty(RunTime.getValue(RunTime.KEY_CLIENT_ID))));
        // The print output has the form "file:" on one line, then two spaces and "key = value".
        // The expected value is read from RunTime, so it matches whatever id the start stored.
        assertEquals("sp_mage:\n  clientid = " + RunTime.getValue(RunTime.KEY_CLIENT_ID) + "\n",
                dump(prefs, "print", "sp_mage", "clientid"));
        dump(prefs, "write", "sp_mage", "probe_count", "int", "42");
        dump(prefs, "write", "sp_mage", "probe_on", "boolean", "true");
        // Reading the written keys back through SharedPrefsUtils shows that these writes land in
        // the file it reads.
        assertEquals(42, SharedPrefsUtils.getInt2("probe_count", 0));
        assertTrue(SharedPrefsUtils.getBoolean2("probe_on", false));

        // Three failures in turn: a value that does not parse as an int, an unknown type name, and
        // a write missing its type and value.
        assertUsageError(prefs, "Not a int: many", "write", "sp_mage", "probe_count", "int", "many");
        assertUsageError(prefs, "Unknown type: date", "write", "sp_mage", "probe_day", "date", "1");
        assertUsageError(prefs, "Usage: dumpapp prefs write <file> <key> <type> <value>", "write", "sp_mage", "probe_count");
        // None of the failed writes changed the stored 42.
        assertEquals(42, SharedPrefsUtils.getInt2("probe_count", 0));

        MemoryDataDumperPlugin memoryData = new MemoryDataDumperPlugin();
        assertEquals("memory_data", memoryData.getName());
        assertEquals("server: Current is test server\n", dump(memoryData, "server"));
        // "TRUE" is accepted in any case. The switch back to false comes next, so the test ends on
        // the test server.
        assertEquals("change to online server, need reboot\n", dump(memoryData, "server", "TRUE"));
        assertTrue(ServerUrls.isServerOnline());
        assertEquals("change to test server, need reboot\n", dump(memoryData, "server", "false"));
        assertFalse(ServerUrls.isServerOnline());
        assertTrue(dump(memoryData, "cookie").startsWith("cookie = "));
        // A call with no command prints the usage text instead of failing.
        assertTrue(dump(memoryData).startsWith("Usage: dumpapp memory_data <command>"));
    }

    /**
     * Passes only if dump throws a DumpUsageException with exactly this message. Returning
     * normally fails the test, and any other DumpException is passed up.
     */
    private static void assertUsageError(DumperPlugin plugin, String message, String... args) throws Exception {
        try {
            dump(plugin, args);
            fail("usage error expected");
        } catch (DumpUsageException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static String dump(DumperPlugin plugin, String... args) throws DumpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, so the buffer holds all output once dump returns.
        plugin.dump(new DumperContext(new PrintStream(out, true), Arrays.asList(args)));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

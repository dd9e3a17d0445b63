package com.calbenor.android.base.util.stetho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.SharedPrefsUtils;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import org.junit.Before;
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
 * N4: the app's dumpapp plugins (what StethoInitializer hands Stetho in debug mode). The host has
 * no local sockets, so Stetho's dumpapp server cannot be reached here; each plugin is run with the
 * arguments a dumpapp command line gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StethoDumpappTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
    }

    @Test
    public void memoryDataShowsAndSwitchesTheServer() throws Exception {
        MemoryDataDumperPlugin plugin = new MemoryDataDumperPlugin();
        assertEquals("memory_data", plugin.getName());
        assertEquals("server: Current is online server\n", dump(plugin, "server"));
        assertEquals("change to test server, need reboot\n", dump(plugin, "server", "false"));
        assertFalse(ServerUrls.isServerOnline());
        assertEquals("change to online server, need reboot\n", dump(plugin, "server", "TRUE"));
        assertTrue(ServerUrls.isServerOnline());
        assertTrue(dump(plugin, "cookie").startsWith("cookie = "));
        assertTrue(dump(plugin).startsWith("Usage: dumpapp memory_data <command>"));
    }

    @Test
    public void prefsWritesTypedValuesAndPrintsByPrefix() throws Exception {
        VakaSharedPreferencesDumperPlugin plugin = new VakaSharedPreferencesDumperPlugin(app);
        dump(plugin, "write", "sp_mage", "probe_count", "int", "42");
        dump(plugin, "write", "sp_mage", "probe_on", "boolean", "true");
        assertEquals(42, SharedPrefsUtils.getInt2("probe_count", 0));
        assertTrue(SharedPrefsUtils.getBoolean2("probe_on", false));
        assertEquals("sp_mage:\n  probe_count = 42\n  probe_on = true\n", dump(plugin, "print", "sp_mage", "probe_"));

        assertUsageError(plugin, "Not a int: many", "write", "sp_mage", "probe_count", "int", "many");
        assertUsageError(plugin, "Unknown type: date", "write", "sp_mage", "probe_day", "date", "1");
        assertUsageError(plugin, "Usage: dumpapp prefs write <file> <key> <type> <value>", "write", "sp_mage", "probe_count");
        assertEquals(42, SharedPrefsUtils.getInt2("probe_count", 0));
    }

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
        plugin.dump(new DumperContext(new PrintStream(out, true), Arrays.asList(args)));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

/*
 * Adds a dumpapp command named memory_data for in-memory network state. dump takes the first
 * argument as a subcommand and then does one of three things: prints the cookie store's cookies,
 * reports or switches the server mode through ServerUrls, or prints usage. Any arguments after the
 * subcommand go to the chosen handler.
 */
package com.calbenor.android.base.util.stetho;

import android.text.TextUtils;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;

import java.io.PrintStream;
import java.util.List;

public class MemoryDataDumperPlugin extends BaseDumperPlugin {
    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream ps = dumpContext.getStdout();
        List<String> argsAsList = dumpContext.getArgsAsList();
        // Removing the subcommand shifts the list, so handlers read their own first option at
        // index 0; with no arguments the command is empty and falls through to usage.
        String command = argsAsList.isEmpty() ? "" : argsAsList.remove(0);
        if (command.equals("cookie")) {
            printCookie(ps);
        } else if (command.equals("server")) {
            handleServer(ps, argsAsList);
        } else {
            printUsage(ps);
        }
    }

    private void printUsage(PrintStream ps) {
        ps.println("Usage: dumpapp memory_data " + "<command> [command-options]");
        ps.println("Usage: dumpapp memory_data " + "cookie [args]");
        ps.println();
        ps.println("dumpapp memory_data server: print current server");
        ps.println("dumpapp memory_data server [true|false]: change online/test server,need reboot");
        ps.println();
    }

    private void printCookie(PrintStream ps) {
        ps.println("cookie = " + CookieJarProvider.getInstance().getCookieStore().getCookies());
    }

    private void handleServer(PrintStream ps, List<String> mArgs) throws DumpUsageException {
        String server = mArgs.isEmpty() ? "" : mArgs.get(0);
        if (TextUtils.isEmpty(server)) {
            ps.println("server: Current is "+ (ServerUrls.isServerOnline() ? "online" : "test")+" server");
        } else {
            // Boolean.valueOf gives true only for "true" in any case, so "false", "yes" or "1" all
            // select the test server.
            boolean serverOnline = Boolean.valueOf(server);
            ServerUrls.setServerOnline(serverOnline);
            ps.println(serverOnline ? "change to online server, need reboot" : "change to test server, need reboot");
        }
    }

    @Override
    public String getName() {
        return "memory_data";
    }
}

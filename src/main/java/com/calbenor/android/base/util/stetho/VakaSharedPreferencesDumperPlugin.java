/*
 * Stetho dumpapp plugin named prefs that reads and edits the preference files behind
 * SharedPreferencesManager. dump takes the first argument as the subcommand. print scans the app's
 * shared_prefs directory for files ending in .sp and lists each file's entries sorted by key.
 * write parses a typed value and stores it with apply. A missing or unknown subcommand prints the
 * usage.
 */
package com.calbenor.android.base.util.stetho;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbenor.base.util.newsharedpreferences.SharedPreferencesManager;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * dumpapp prefs: prints the app's preference store, SharedPreferencesManager's .sp files
 * ("print [file] [key prefix]"), and writes one value into it
 * ("write file key string|int|long|float|boolean value").
 */
public class VakaSharedPreferencesDumperPlugin extends BaseDumperPlugin {
    private final Context context;

    public VakaSharedPreferencesDumperPlugin(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "prefs";
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream ps = dumpContext.getStdout();
        List<String> args = dumpContext.getArgsAsList();
        // Removing the subcommand leaves only its own arguments in the list. An empty argument
        // list falls through to the usage text.
        String command = args.isEmpty() ? "" : args.remove(0);
        if (command.equals("print")) {
            // Missing arguments become empty strings, which print reads as matching every file and
            // every key.
            print(ps, args.isEmpty() ? "" : args.get(0), args.size() > 1 ? args.get(1) : "");
        } else if (command.equals("write")) {
            write(args.iterator());
        } else {
            ps.println("Usage: dumpapp prefs print [file] [key prefix]");
            ps.println("       dumpapp prefs write <file> <key> <string|int|long|float|boolean> <value>");
        }
    }

    private void print(PrintStream ps, String fileName, String keyPrefix) {
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] files = dir.list();
        // list returns null when the directory is missing or unreadable; then nothing is printed.
        if (files == null) {
            return;
        }
        for (String file : files) {
            // Only files with the .sp suffix are shown, named without it. For example, user.sp
            // prints as user, and any file without the suffix is skipped.
            String name = file.endsWith(".sp") ? file.substring(0, file.length() - 3) : null;
            if (name == null || !fileName.isEmpty() && !fileName.equals(name)) {
                continue;
            }
            ps.println(name + ":");
            // Copying into a TreeMap prints the keys in sorted order.
            Map<String, ?> entries = new TreeMap<>(SharedPreferencesManager.getPreferences(context, name).getAll());
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                if (entry.getKey().startsWith(keyPrefix)) {
                    ps.println("  " + entry.getKey() + " = " + entry.getValue());
                }
            }
        }
    }

    private void write(Iterator<String> args) throws DumpUsageException {
        String usage = "Usage: dumpapp prefs write <file> <key> <type> <value>";
        String fileName = nextArgument(args, usage);
        String key = nextArgument(args, usage);
        String type = nextArgument(args, usage);
        String value = nextArgument(args, usage);
        // The editor is opened before the type is checked. An unknown type or a bad number throws
        // before apply, so nothing is stored.
        SharedPreferences.Editor editor = SharedPreferencesManager.getPreferences(context, fileName).edit();
        try {
            switch (type) {
                case "string":
                    editor.putString(key, value);
                    break;
                case "int":
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case "long":
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case "float":
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                case "boolean":
                    // Boolean.parseBoolean never throws: any text other than true, ignoring case,
                    // stores false.
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                default:
                    throw new DumpUsageException("Unknown type: " + type);
            }
        } catch (NumberFormatException e) {
            // Number parse failures become usage errors naming the type and the rejected text,
            // e.g. "Not a int: abc".
            throw new DumpUsageException("Not a " + type + ": " + value);
        }
        editor.apply();
    }
}

// Small working replacement for Stetho's dumpapp call context: the output stream and the
// arguments after the plugin name.
package com.facebook.stetho.dumpapp;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub holds only stdout and the arguments; Stetho's context also gives stdin and stderr.
 */
public class DumperContext {
    private final PrintStream stdout;
    private final List<String> args;

    public DumperContext(PrintStream stdout, List<String> args) {
        this.stdout = stdout;
        this.args = new ArrayList<>(args);
    }

    public PrintStream getStdout() {
        return stdout;
    }

    public List<String> getArgsAsList() {
        return args;
    }
}

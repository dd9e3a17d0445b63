// Small working replacement for the Stetho calls the app makes. It serves dumpapp over a local
// socket named "stetho_<package>_devtools_remote": a client writes one line, the plugin name
// followed by its arguments separated by spaces, and reads the plugin's output until the socket
// closes. The Chrome devtools inspector is not served.
package com.facebook.stetho;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Stetho {

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder(context);
    }

    public static InspectorModulesProvider defaultInspectorModulesProvider(Context context) {
        // This stub gives an empty list of domains, while Stetho's default provider supplies its
        // standard devtools domains.
        return ArrayList<ChromeDevtoolsDomain>::new;
    }

    public static void initialize(Initializer initializer) {
        if (initializer.dumperPluginsProvider == null) {
            return;
        }
        Thread server = new Thread(() -> serve(initializer), "StethoDumpapp");
        server.setDaemon(true);
        server.start();
    }

    private static void serve(Initializer initializer) {
        String name = "stetho_" + initializer.context.getPackageName() + "_devtools_remote";
        try (LocalServerSocket serverSocket = new LocalServerSocket(name)) {
            while (true) {
                try (LocalSocket socket = serverSocket.accept()) {
                    // Only one plain text line is read here, while Stetho's own dumpapp client
                    // speaks a framed binary protocol, so the stock dumpapp script cannot talk to
                    // this server.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
                    String line = reader.readLine();
                    dump(initializer.dumperPluginsProvider.get(), line == null ? "" : line.trim(), out);
                    out.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void dump(Iterable<DumperPlugin> plugins, String line, PrintStream out) {
        List<String> args = line.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(line.split("\\s+")));
        String pluginName = args.isEmpty() ? "" : args.remove(0);
        for (DumperPlugin plugin : plugins) {
            if (plugin.getName().equals(pluginName)) {
                try {
                    plugin.dump(new DumperContext(out, args));
                } catch (DumpException e) {
                    out.println(e.getMessage());
                }
                return;
            }
        }
        out.println("Usage: dumpapp <plugin> [args]");
        for (DumperPlugin plugin : plugins) {
            out.println("  " + plugin.getName());
        }
    }

    public static class Initializer {
        private final Context context;
        private final InspectorModulesProvider inspectorModulesProvider;
        private final DumperPluginsProvider dumperPluginsProvider;

        private Initializer(InitializerBuilder builder) {
            this.context = builder.context;
            this.inspectorModulesProvider = builder.inspectorModulesProvider;
            this.dumperPluginsProvider = builder.dumperPluginsProvider;
        }
    }

    public static class InitializerBuilder {
        private final Context context;
        private InspectorModulesProvider inspectorModulesProvider;
        private DumperPluginsProvider dumperPluginsProvider;

        private InitializerBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider provider) {
            this.inspectorModulesProvider = provider;
            return this;
        }

        public InitializerBuilder enableDumpapp(DumperPluginsProvider provider) {
            this.dumperPluginsProvider = provider;
            return this;
        }

        public Initializer build() {
            return new Initializer(this);
        }
    }

    public static class DefaultDumperPluginsBuilder {
        private final List<DumperPlugin> plugins = new ArrayList<>();

        /**
         * The context is ignored, and finish returns only the plugins given to provide; Stetho's
         * builder also adds its built-in plugins.
         */
        public DefaultDumperPluginsBuilder(Context context) {
        }

        public DefaultDumperPluginsBuilder provide(DumperPlugin plugin) {
            plugins.add(plugin);
            return this;
        }

        public Iterable<DumperPlugin> finish() {
            return plugins;
        }
    }
}

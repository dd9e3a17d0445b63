// Small working replacement for Stetho's provider of dumpapp plugins.
package com.facebook.stetho;

import com.facebook.stetho.dumpapp.DumperPlugin;

public interface DumperPluginsProvider {
    Iterable<DumperPlugin> get();
}

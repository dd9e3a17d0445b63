/*
 * Turns Stetho on only when the stored is_debug flag is true, and treats an unset flag as false.
 * It builds an initializer with the default inspector modules and a dumpapp provider that adds
 * three plugins to the default set, then passes it to Stetho.initialize.
 */
package com.calbenor.android.base.util.stetho;

import android.content.Context;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.calbenor.base.util.SharedPrefsUtils;

public class StethoInitializer {

    public static void install(Context context) {
      if (SharedPrefsUtils.getBoolean2("is_debug", Boolean.valueOf(false))) {
        Stetho.Initializer initializer = Stetho.newInitializerBuilder(context)
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(context))
                .enableDumpapp(
                        new DumperPluginsProvider() {
                          // Stetho calls this when dumpapp needs its plugins, and each call builds
                          // new plugin instances bound to the captured context.
                          @Override
                          public Iterable<DumperPlugin> get() {
                            return new Stetho.DefaultDumperPluginsBuilder(context)
                                    .provide(new VakaSharedPreferencesDumperPlugin(context))
                              .provide(new XEncodeDumperPlugin())
                              .provide(new MemoryDataDumperPlugin())
                              .finish();
                          }
                        })
                .build();
        Stetho.initialize(initializer);
      }
    }
}

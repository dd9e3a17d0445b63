// Small working replacement for Stetho's provider of Chrome devtools domains.
package com.facebook.stetho;

import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public interface InspectorModulesProvider {
    Iterable<ChromeDevtoolsDomain> get();
}

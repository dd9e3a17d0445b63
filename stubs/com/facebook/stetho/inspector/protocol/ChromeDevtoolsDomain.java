// Small working replacement for Stetho's marker of a Chrome devtools domain.
package com.facebook.stetho.inspector.protocol;

public interface ChromeDevtoolsDomain {
}

/*
 * Immutable pair of a language code, used for locale lookup, and the name shown for it.
 */
package com.calbenor.base.language;

public class LanguageOption {
    private String code;
    private String name;

    LanguageOption(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

/*
 * Opens the config.json of a paster folder and hands the stream to a StreamParser. A missing file
 * or any failure gives null.
 */
package com.ali.android.record.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the config of a downloaded paster, config.json in the folder the paster was unpacked to,
 * with the given parser.
 */
public class PasterSourceWrapper {

    private final StreamParser parser;

    public PasterSourceWrapper(StreamParser parser) {
        this.parser = parser;
    }

    /**
     * Returns null when the folder has no readable config.
     */
    public <T> T load(String uri, Class<? extends T> clazz) {
        // uri is used as the parent folder path.
        File config = new File(uri, "config.json");
        if (!config.isFile()) {
            return null;
        }
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream is = new FileInputStream(config)) {
            return parser.parse(is, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

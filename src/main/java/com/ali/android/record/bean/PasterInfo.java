/*
 * Describes one paster of the online list and the folder it was unpacked to.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

/**
 * A paster of the online list. The downloader saves it with localPath set, the folder its zip was
 * unpacked to, and the board reads that back.
 */
public class PasterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The zip of the paster. */
    public String url;
    public String name;
    /** The name shown for the Arabic locale. */
    public String arabic;
    public String preview;
    /** Version, part of the local folder name so a new version unpacks beside the old one. */
    public int v;
    /**
     * Null until the downloader has unpacked the zip; the board relies on it to find the files.
     */
    public String localPath;
}

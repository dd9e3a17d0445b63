package com.ali.android.record.manager;

/**
 * A folder of the album picker; MediaSelectionManager hands lists of them to its observers.
 */
public class LocalMediaFolder {
}

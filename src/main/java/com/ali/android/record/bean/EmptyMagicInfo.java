/*
 * A MagicInfo subtype that adds no fields or behavior, so only its type sets it apart.
 */
package com.ali.android.record.bean;

public class EmptyMagicInfo extends MagicInfo {
}

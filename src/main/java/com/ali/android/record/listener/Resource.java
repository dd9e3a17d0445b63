/*
 * Lets a resource report whether it passes its own validation.
 */
package com.ali.android.record.listener;

public interface Resource {
     boolean validate();
}

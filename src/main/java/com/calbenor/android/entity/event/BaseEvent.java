/*
 * Marker interface with no members, implemented by most event classes so they share one type.
 */
package com.calbenor.android.entity.event;

public interface BaseEvent {

}

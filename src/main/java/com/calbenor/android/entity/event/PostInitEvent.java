/*
 * Data-free event type implementing BaseEvent; only its class tells it apart.
 */
package com.calbenor.android.entity.event;

public class PostInitEvent implements BaseEvent {
}

package com.calbenor.android.entity.event;

/**
 * 首页选中feed tab
 */
public class SwitchTabHomeEvent implements BaseEvent {
}

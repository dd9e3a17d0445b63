package com.calbenor.android.entity.event;

/**
 * 用户信息同步event
 */
public class UserInfoSyncEvent implements BaseEvent {
}

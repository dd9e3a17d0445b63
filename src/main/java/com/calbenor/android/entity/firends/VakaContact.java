/*
 * Plain record of a phone number, a user id and a follow flag, all public.
 */
package com.calbenor.android.entity.firends;

public class VakaContact {
    public String phone;
    public String vakaUserId;
    public boolean follow;
}

/*
 * Finds the first Google-type account on the device whose name is a valid email address; returns
 * null when there is none or when the account lookup throws, after logging the message.
 */
package com.calbenor.android.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import com.calbenor.base.util.log.DebugLog;

import java.util.regex.Pattern;

public class AccountEmailHelper {

		/**
		 * return google account by google login. such as xxxx@gmail.com
		 *
		 * @param context the context
		 * @return 存在返回，不存在为null
		 */
		public static String getGoogleEmail(Context context) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				try {
						Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
						if (accounts != null && accounts.length > 0) {
								for (Account account : accounts) {
										// Account names that are not email addresses are skipped
										// rather than returned.
										if (emailPattern.matcher(account.name).matches()) {
												return account.name;
										}
								}
						}
				} catch (Exception ex) {
						DebugLog.error(ex.getMessage());
				}
				return null;
		}
}

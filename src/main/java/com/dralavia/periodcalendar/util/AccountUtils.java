/*
 * Scans the device's accounts through AccountManager and returns the first account name containing
 * "@gmail" in any letter case, or an empty string when none matches.
 */
package com.dralavia.periodcalendar.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class AccountUtils {
	public static String getGmailAccount(Context context){
		try{
			//利用AccountManager工具类拿到当前系统中所有的Accounts
			AccountManager accountManager = AccountManager.get(context);
	        Account[] accounts = accountManager.getAccounts();
	        for(Account a : accounts){
	        	//遍历系统中所有Accounts，返回第一个带有@gmail 的账户
	        	if(a.name.toLowerCase().contains("@gmail")){
	        		return a.name;
	        	}
	        }
		}catch (SecurityException e) {
			// A refused account permission is logged and swallowed, so callers get "" rather than
			// an exception.
			AnalyticsTracker.getInstance().logError(context, "AccountUtils", 0, e, "");
			e.printStackTrace();
		}
        return "";
	}
}

package com.renratro.android.bangles.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AccountsUtil
{
	private final static Logger	s_logger	= LoggerFactory
													.getLogger(	AccountsUtil.class);

	/**
	 * The name of the first account of that type, or "" when there is none or the accounts cannot
	 * be read.
	 */
	public static String getValidGMailID(Context context, String accountType)
	{
		String email = "";
		try
		{
			Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
			if (accounts.length > 0)
			{
				email = accounts[0].name;
			}
		}
		catch (Exception e)
		{
			s_logger.warn("Failed to read the accounts: " + e);
		}
		return email;
	}
}

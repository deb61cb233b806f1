package com.renratro.android.bangles.common.utils;

import android.util.Patterns;

public class StringUtils
{
	/**
	 * Null is not valid.
	 */
	public static boolean isEmailValid(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

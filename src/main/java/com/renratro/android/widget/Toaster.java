/*
 * Static helper that shows long Android toasts, from a string or a string resource, by routing
 * every call through a replaceable singleton, so setToaster() can install a subclass that
 * overrides the protected three-argument showToast.
 */
package com.renratro.android.widget;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
	private static Toaster instance = new Toaster();
	
    protected Toaster() {
    }
    
    public static void setToaster(Toaster toaster) {
    	instance = toaster;
    }
	
	public static void showToast(Context cxt, String msg) {
		instance.showToast(cxt, msg, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context cxt, int resId) {
		String msg = cxt.getString(resId);	
		instance.showToast(cxt, msg, Toast.LENGTH_LONG);
	}
	
	protected void showToast(Context cxt, String msg, int duration) {
		Toast.makeText(cxt, msg, duration).show();
	}
}

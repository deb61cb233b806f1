/*
 * Holds an account name and account type pair in public, mutable fields set by the constructor.
 */
package com.renratro.android.common;

public class SimContact {
    public String account_name;
    public String account_type;
	public SimContact(String account_name, String account_type) {
		this.account_name = account_name;
		this.account_type = account_type;
	}
    
	
}

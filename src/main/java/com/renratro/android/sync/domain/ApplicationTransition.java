package com.renratro.android.sync.domain;

/**
 * A labelled link out of a screen. The target is a string holding either a screen id or one of the
 * negative codes below. isValidFlow accepts -1, -2 and -3 as targets without a matching screen.
 */
public class ApplicationTransition {
	/*
	 * the end transition represents a conversation flow constraint that tells
	 * the client that the conversation should end and the client's screen is
	 * now empty
	 */
	public static final int EXIT = -1;

	/*
	 * the submit transition represents a conversation flow constraint that asks
	 * the client to send whatever data it currently has to the server
	 */
	public static final int SUBMIT = -2;

	/*
	 * the resume transition represents a conversation flow constraint that tells
	 * the client that the conversation should continue from where it last left off
	 */
	public static final int RESUME = -3;

    /*
     * the submit transition represents a conversation flow constraint that asks
     * the loader to send whatever data it currently has to the server and
     * start an activity for the result
     */
    public static final int SUBMIT_WITH_REQUEST_CODE = -4;
    
    /*
     * the exit transition represents a conversation flow constraint that tells
     * the loader to end and also call an activity with a request code
     */
    public static final int EXIT_WITH_REQUEST_CODE = -5;
	
	public enum Screen {
		EMAIL, LOGIN, PASSWORD, SECURITY
	};
	
	/**
	 * These hold the enum names, for example "LOGIN", so they equal Screen.LOGIN.toString(). TANDC
	 * has no enum constant.
	 */
	public static final String SECURITY = Screen.SECURITY.toString();
	public static final String TANDC = "T&C";
	public static final String LOGIN = Screen.LOGIN.toString();
	public static final String EMAIL = Screen.EMAIL.toString();
	public static final String PASSWORD = Screen.PASSWORD.toString();

	protected String f_description;
	protected boolean f_isForwardTransition;
	/**
	 * Stored as a string; isValidFlow parses it as an integer.
	 */
	protected String f_transition;
	
	public ApplicationTransition(String description, boolean isForwardTransition, String transition) {
		f_description = description;
		f_isForwardTransition = isForwardTransition;
		f_transition = transition;
	}

	public void setDescription(String description) {
		f_description = description;
	}
	
	public void setForwardTransition(boolean isForwardTransition) {
		f_isForwardTransition = isForwardTransition;
	}
	
	public void setTransition(String transition) {
		f_transition = transition;
	}
	
	public String getDescription() {
		return f_description;
	}
	
	public boolean isForwardTransition() {
		return f_isForwardTransition;
	}
	public String getTransition() {
		return f_transition;
	}

	@Override
	public String toString() {
		String description = "[Description: " + f_description + "]";
		String isForward = "[IsForward: " + f_isForwardTransition + "]";
		String target = "[Target: " + f_transition + "]";
		return "{" + description + isForward + target + "}";
	}
}

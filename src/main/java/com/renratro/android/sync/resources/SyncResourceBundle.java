/*
 * Supplies the localized status strings shown while connecting, sending, receiving, updating the
 * database, and running backups and restores. BaseModule takes an implementation in its
 * constructor and keeps it in f_resourceBundle for subclasses. AccountModule's login and
 * password-change requests never read it.
 */
package com.renratro.android.sync.resources;

/**
 * Implementations return text for display only. The getters take no arguments, so any choice of
 * locale has to come from the implementation's own state.
 */
public interface SyncResourceBundle {

	/**
	 * Get the message to be displayed during connection.
	 * @return a localized Connecting... message
	 */
	String getConnectingText();

	/**
	 * Get the message to be displayed while sending data to the server.
	 * @return a localized Sending Contacts... message
	 */
	String getSendingContactsText();

	/**
	 * Get the message to be displayed while receiving data from the server.
	 * @return a localized Receiving Contacts... message
	 */
	String getReceivingContactsText();

	/**
	 * Get the display message for updating contact information on the device.
	 * @return a localized Updating database with contact information... message
	 */
	String getDatabaseUpdateText();
	
	/**
	 * Get the message to be displayed while performing a backup - called before connection attempt.
	 * @return a localized Connecting... message
	 */
	String getStartingBackupText();
	
	/**
	 * Get the message to be displayed while performing a backup - called prior to calling one of the 
	 * sync functions.
	 * 
	 * @return a localized backup in progress message
	 */
	String getPerformingBackupText();
	
	/**
	 * Get the message to be displayed while performing the backup - called after completing a task.
	 * 
	 * @return a localized Completed message
	 */
	String getCompletedText();
	
	/**
	 * Get the message to be displayed while performing the restore - called after completing a task.
	 * 
	 * @return a localized Processing… message
	 */
	String getProcessingText();
	
	/**
	 * Get the message to be displayed while performing a backup - called at the initiation of the process.
	 * 
	 * @return a localized Starting... message
	 */
	String getStartingText();
}

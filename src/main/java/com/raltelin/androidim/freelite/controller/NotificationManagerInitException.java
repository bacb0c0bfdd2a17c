/*
 * Checked exception with a message, caught when clearing all notifications.
 */
package com.raltelin.androidim.freelite.controller;

public class NotificationManagerInitException extends Exception {
	
	public NotificationManagerInitException(String error){
		
		super(error);
	}

}

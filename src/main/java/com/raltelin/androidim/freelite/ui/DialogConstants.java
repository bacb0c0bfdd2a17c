/*
 * Dialog ids shared by activities. Each id is a string resource id, so two constants can only
 * collide if they point to the same resource.
 */
package com.raltelin.androidim.freelite.ui;

import com.raltelin.androidim.freelite.R;

public interface DialogConstants {
	public static final int DIALOG_REMOVE_POUNCE = R.string.DIALOG_REMOVE_POUNCE;	
	public static final int DIALOG_CHOOSE_TWITTER_ACCOUNT = R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT; 
	public static final int DIALOG_REMOVE_ALL_POUNCE = R.string.DIALOG_REMOVE_ALL_POUNCE;
	public static final int CONTACT_INFO = R.string.DIALOG_CONTACT_INFO;
	public static final int SEND_FILE = R.string.DIALOG_SEND_FILE;
	public static final int SEND_FILE_BY_BROWSER = R.string.DIALOG_SEND_FILE_BY_BROWSER;
	/**
	 * This id reuses the SD card error message string rather than a dedicated dialog string.
	 */
	public static final int DIALOG_CLICK_AND_SEND_ERROR =  R.string.sd_card_error_message ;
	public static final int ACTIVATE_LICENSE = R.string.DIALOG_ACTIVATE_LICENSE;
	public static final int EULA = R.string.DIALOG_EULA;
	public static final int MIGRATION_CONFIRMATION = R.string.DIALOG_MIGRATION_CONFIRMATION;
	public static final int MIGRATION_SUCCESS = R.string.DIALOG_MIGRATION_SUCCESS;
}

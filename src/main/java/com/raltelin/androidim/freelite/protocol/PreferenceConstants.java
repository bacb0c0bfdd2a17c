/*
 * Collects the string constants used as keys for user settings, grouped into nested interfaces for
 * alerts, contact-list display and sorting. The values are key names, not default values. Code
 * that reads a setting must use the same constant as the code that writes it. Changing a value
 * here would leave any setting already saved under the old key unreachable.
 */
package com.raltelin.androidim.freelite.protocol;

public interface PreferenceConstants {
	/**
	 * These top-level keys contain spaces and capitals ("Show Typing Status"), unlike the
	 * snake_case keys in the nested groups, so they cannot be derived from one naming pattern.
	 */
	public static final String autoStart = "Autostart";
	public static final String showTyping = "Show Typing Status";
	public static final String logChats = "Log Chats";

	public static final String noOfRecentChats = "showRecent";

	/**
	 * Each alert event has an enable key followed by per-channel keys for sound, vibrate, ringtone
	 * and LED. The contact-online group has a popup key in place of a ringtone key.
	 */
	interface Alerts {

		String EnableAlerts = "Enable Alerts";

		String EnableMessageAlert = "message_enabled";
		String EnableMessageSoundAlert = "on_message_sound";
		String EnableMessageVibrateAlert = "on_message_vibrate";
		String EnableMessageSoundRingtoneAlert = "on_message_sound_ringtone";
		String EnableMessageLEDAlert = "on_message_led";
		
		String EnableConferenceInviteAlert = "conference_invite_enabled";
		String EnableConferenceInviteSoundAlert = "on_conference_invite_sound";
		String EnableConferenceInviteVibrateAlert = "on_conference_invite_vibrate";
		String EnableConferenceInviteSoundRingtoneAlert = "on_conference_invite_sound_ringtone";
		String EnableConferenceInviteLEDAlert = "on_conference_invite_led";
		
		/**
		 * This group's sound key is on_contact_online_sound, not on_contact_online_sound_ringtone,
		 * and it adds on_contact_online_popup.
		 */
		String EnableContactOnlineAlert = "contact_online_enabled";
		String EnableContactSoundAlert = "on_contact_online_sound";
		String EnableContactPopupAlert = "on_contact_online_popup";
		String EnableContactVibrateAlert = "on_contact_online_vibrate";
		String EnableContactLEDAlert = "on_contact_online_led";
		
		/**
		 * Unlike the other groups, the buddy-pounce channel keys have no "on_" prefix, e.g.
		 * buddy_pounce_sound rather than on_buddy_pounce_sound.
		 */
		String EnableBuddyPounceAlert = "buddy_pounce_enabled";
		String EnableBuddyPounceSoundAlert = "buddy_pounce_sound";
		String EnableBuddyPounceVibrateAlert = "buddy_pounce_vibrate";
		String EnableBuddyPounceSoundRingtoneAlert = "buddy_pounce_sound_ringtone";
		String EnableBuddyPounceLEDAlert = "buddy_pounce_led";		
		
		String EnableIncomingRequestAlert = "incoming_request_enabled";
		String EnableIncomingRequestSoundAlert = "on_incoming_request_sound";
		String EnableIncomingRequestVibrateAlert = "on_incoming_request_vibrate";
		String EnableIncomingRequestSoundRingtoneAlert = "on_incoming_request_sound_ringtone";
		String EnableIncomingRequestLEDAlert = "on_incoming_request_led";
		
		String EnableTweetAlert = "tweet_enabled";
		String EnableTweetSoundAlert = "on_tweet_sound";
		String EnableTweetVibrateAlert = "on_tweet_vibrate";
		String EnableTweetSoundRingtoneAlert = "on_tweet_sound_ringtone";
		String EnableTweetLEDAlert = "on_tweet_led";

	}

	interface ViewContact {
		String ViewContactGroupby = "view_contact_groupby";
		String HideOfflinecontacts = "hide_offline_contacts";
		String HideBlockedContacts = "hide_blocked_contacts";
		String ShowAllContacts = "show_all_contacts";
	}
	
	interface Sort {
		String EnableSorting = "enable_sorting";
		String SortByName = "sort_by_name";
		String SortByPresence = "sort_by_presence";
		String CaseSensitive = "case_sensitive";
	}

}

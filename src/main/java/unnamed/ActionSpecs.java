/*
 * Holds the static catalogue of built-in actions and answers questions about it. Each record in
 * the specs table gives an action code, a label resource, a category, a kind value, a help
 * resource and a list of parameter specs. When the class loads, the records are indexed into a
 * code-to-record map and into three per-category code lists. The query methods read parameter
 * specs, labels, help, choice arrays and category data from these structures. Codes of 1000 and up
 * belong to plugins, so those methods either return fixed answers or defer to ActionPlugins, and
 * label lookups need loadLabels to have run first. A separate device-dependent set of unavailable
 * codes is built by refreshUnavailable, added to by markUnavailable and read by isAvailable, all
 * under the class lock.
 */
package unnamed;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

/**
 * All state here is static and is built once during class initialization. Static initializers run
 * in the order they appear in the source. That is why the indexing block near the end finds
 * categoryNames and settingNames already filled by the blocks above it.
 */
public class ActionSpecs
{
	/**
	 * Lists the codes that isInOptionalList accepts: 30, 35 and 134. These are the records
	 * labelled an_wait, an_wait_until and an_query_action.
	 */
	private static final int[] optionalCodes = { 30, 35, 134 };

	/**
	 * Nine ARGB colours, each with a full alpha byte, read only through getColour. Any index
	 * outside 0 to 8 makes the array access throw.
	 */
	private static final int[] ledColours = {
			 0xffff0000,
		     0xff00ff00,
		     0xff0000ff,
		     0xffffff00,
		     0xff00ffff,
		     0xffff00ff,
		     0xffffa500,
		     0xffff69b4,
		     0xffffffff
	};

	/**
	 * Holds the codes found unusable on this device. It stays null until refreshUnavailable first
	 * runs, and isAvailable treats null as meaning every code is available. All three methods that
	 * touch it are static synchronized, so the class object is the lock that guards it.
	 */
	private static       Set    unavailableCodes = null;

	// action definitions; label strings are resolved later by loadLabels
	private static final StateRecord[] specs   = { 

		new StateRecord 
		(876, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(500, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(510, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),


		new StateRecord 
		(520, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(777, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(540, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(530, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(696, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(557, R.string.word_deprecated,140, 0, R.string.action_help_deprecated),

		new StateRecord 
		(548, R.string.an_flash, 10, 0, R.string.action_help_flash,
					1, "Text", "s:4", 1,
					3, "Long", "", 0),
	
		new StateRecord 
		(523, R.string.an_notify_plain, 10, 0, R.string.action_help_notification,
					1, "Title", "w:1", 1,
					1, "Text", "s:3:?", 0,
					4, "Icon", "", 0,
					0, "Number", "0:9", 0,
					3, "Permanent", "", 0),

		new StateRecord 
		(525, R.string.an_notify_led,  10, 0, R.string.action_help_notification_led,
					1, "Title", "w:1", 1,
					1, "Text", "s:3:?", 0,
					4, "Icon", "", 0,
					0, "Number", "0:9", 0,
					0, "Colour", "", 0,
					0, "Rate", "1:1000:500", 0),

		new StateRecord 
		(538, R.string.an_notify_sound_2,  10, 0, R.string.action_help_notification_sound,
					1, "Title", "w:1", 1,
					1, "Text", "s:3:?", 0,
					4, "Icon", "", 0,
					0, "Number", "0:9", 0,
					1, "Sound File", "f:2:?", 0),

		new StateRecord 
		(536, R.string.an_notify_vibrate_2,  10, 0, R.string.action_help_notification_vibrate,
					1, "Title", "w:1", 1,
					1, "Text", "s:3:?", 0,
					4, "Icon", "", 0,
					0, "Number", "0:9", 0,
					1, "Pattern", "v:4:?", 0),

		new StateRecord 
		(779, R.string.an_cancel_notify,  10, 0, R.string.action_help_cancel_notification,
					1, "Title", "w:1:?", 1,
					3, "Warn Not Exist", "", 0),

		new StateRecord 
		(550, R.string.an_popup,  10, 0, R.string.action_help_popup,
					1, "Title", "w:1:?", 1,
					1, "Text", "s:5", 1,
					0, "Time", "1:38:5", 0,
					3, "Centre Text", "", 0,
					0, "Text Size", "10:100:18", 0,
					1, "Background Image", "b:2:?", 0),

		new StateRecord 
		(560, R.string.an_popup_task_icons,  10, 0, R.string.action_help_popup_task_icons,
					1, "Text", "w:5:?", 1,
					1, "Task", "m:1:?", 1,
					1, "Task", "m:1:?", 1,
					3, "Centre Text", "", 0,
					0, "Text Size", "10:100:18", 0,
					1, "Background Image", "b:2:?", 0),

		new StateRecord
		(565, R.string.an_popup_task_names,  10, 0, R.string.action_help_popup_task_names,
					1, "Text", "w:5:?", 1,
					1, "Task", "m:1:?", 1,
					1, "Task", "m:1:?", 1,
					3, "Centre Text", "", 0,
					0, "Text Size", "10:100:18", 0,
					1, "Background Image", "b:2:?", 0),

		new StateRecord
		(511, R.string.an_torch, 10, 1, R.string.action_help_torch,
					3, "Set", "", 1),

		new StateRecord 
		(61, R.string.an_vibrate,  10, 0, R.string.action_help_vibrate,
				    0, "Time", "1:1000:200", 1),

		new StateRecord 
		(62, R.string.an_vibrate_pattern,  10, 0, R.string.action_help_vibrate_pattern,
				    1, "Pattern", "v:2", 0),

		new StateRecord
		(567, R.string.an_calendar_insert, 15, 0, R.string.action_help_calendar_insert,
				    1, "In / For (Minutes)", "t:1:?", 0,
				    1, "Calendar", "ccal:1", 0,
				    1, "Title", "ctit:1", 0,
				    1, "Description", "t:3:?", 0,
				    1, "Location", "cloc:1:?", 0,
				    3, "Available", "", 0),

		new StateRecord 
		(25, R.string.an_go_home,  15, 0, R.string.action_help_go_home,
				    0, "Page", "0:20", 0),

		new StateRecord 
		(18, R.string.an_kill_app,  15, 0, R.string.action_help_kill_app,
				    2, "App", "", 1),

		new StateRecord 
		(20, R.string.an_load_app,  15, 0, R.string.action_help_load_app,
				    2, "App", "", 1,
				    1, "Data", "t:5:?", 1,
				    3, "Exclude From Recent Apps", "", 0),

		new StateRecord
		(22, R.string.an_load_last_app,  15, 0, R.string.action_help_load_last_app),

		new StateRecord 
		(119, R.string.an_open_map,  15, 0, R.string.action_help_open_map,
					0, "Mode", "", 1,
					1, "Address", "t:2:?", 1,
					1, "Lat,Long", "t:2:?", 0,
					0, "Zoom", "1:23", 0),

		new StateRecord
		(303, R.string.an_volume_alarm, 20, 1, R.string.action_help_alarm_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord
		(309, R.string.an_volume_dtmf, 20, 1, R.string.action_help_dtmf_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord 
		(177, R.string.an_haptic_feedback,  20, 2, R.string.action_help_haptic_feedback, 
					3, "Set", "", 1),

		new StateRecord
		(306, R.string.an_volume_call, 20, 1, R.string.action_help_call_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord
		(307, R.string.an_volume_music, 20, 1, R.string.action_help_music_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord 
		(301, R.string.an_microphone_mute, 20, 1, R.string.action_help_mic_mute,
					3, "Set", "", 1),


		new StateRecord 
		(259, R.string.an_notification_pulse, 20, 2, R.string.action_help_notification_pulse, 
				    3, "Set", "", 1),

		new StateRecord
		(305, R.string.an_volume_notification, 20, 1, R.string.action_help_notification_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord 
		(258, R.string.an_notification_vibrate,  20, 1, R.string.action_help_system_notification_vibrate,
				    3, "Set", "", 1),

		new StateRecord
		(304, R.string.an_volume_ringer, 20, 1, R.string.action_help_ringer_volume,
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord 
		(256, R.string.an_ringer_vibrate,  20, 1, R.string.action_help_ringer_vibrate,
					3, "Set", "", 1),

		new StateRecord
		(308, R.string.an_volume_system, 20, 1, R.string.action_help_system_volume, 
					0, "Level", "0:255", 1,
					3, "Display", "", 0,
					3, "Sound", "", 0),

		new StateRecord 
		(310, R.string.an_silent_mode, 20, 1, R.string.action_help_silent_mode,
					0, "Mode", "", 1),
		new StateRecord 
		(136, R.string.an_sound_effects_enabled, 20, 2, R.string.action_help_sound_effects, 
					3, "Set", "", 1),

		new StateRecord 
		(254, R.string.an_speakerphone_status,  20, 1, R.string.action_help_speakerphone,
					3, "Set", "", 1),


		new StateRecord 
		(200, R.string.an_dialog_settings,  30, 0, -1),

		new StateRecord 
		(236, R.string.an_dialog_accessibility_settings,  30, 0, -1),

		new StateRecord 
		(199, R.string.an_dialog_add_account_settings,  30, 0, -1),

		new StateRecord 
		(201, R.string.an_dialog_airplane_mode_settings,  30, 0, -1),

		new StateRecord 
		(202, R.string.an_dialog_apn_settings,  30, 0, -1),

		new StateRecord 
		(216, R.string.an_dialog_application_settings,  30, 0, -1),

		new StateRecord 
		(251, R.string.an_dialog_battery_info_settings,  30, 0, -1),

		new StateRecord 
		(226, R.string.an_dialog_manage_application_settings,  30, 0, -1),

		new StateRecord 
		(218, R.string.an_dialog_bluetooth_settings,  30, 0, -1),

		new StateRecord 
		(203, R.string.an_dialog_date_settings,  30, 0, -1),

		new StateRecord 
		(198, R.string.an_dialog_device_info_settings,  30, 0, -1),

		new StateRecord 
		(234, R.string.an_dialog_user_dictionary_settings,  30, 0, -1),

		new StateRecord 
		(222, R.string.an_dialog_display_settings,  30, 0, -1),

		new StateRecord 
		(210, R.string.an_dialog_input_method_settings,  30, 0, -1),

		new StateRecord 
		(204, R.string.an_dialog_internal_storage_settings,  30, 0, -1),

		new StateRecord 
		(224, R.string.an_dialog_locale_settings,  30, 0, -1),

		new StateRecord 
		(208, R.string.an_dialog_location_source_settings,  30, 0, -1),

		new StateRecord 
		(227, R.string.an_dialog_memory_card_settings,  30, 0, -1),

		new StateRecord 
		(228, R.string.an_dialog_network_operator_settings,  30, 0, -1),
	
		new StateRecord 
		(238, R.string.an_dialog_privacy_settings,  30, 0, -1),

		new StateRecord 
		(229, R.string.an_dialog_quick_launch_settings,  30, 0, -1),

		new StateRecord 
		(230, R.string.an_dialog_security_settings,  30, 0, -1),

		new StateRecord
		(220, R.string.an_dialog_roaming_settings,  30, 0, -1),

		new StateRecord 
		(231, R.string.an_dialog_search_settings,  30, 0, -1),

		new StateRecord 
		(232, R.string.an_dialog_sound_settings,  30, 0, -1),

		new StateRecord 
		(211, R.string.an_dialog_sync_settings,  30, 0, -1),

		new StateRecord 
		(206, R.string.an_dialog_wifi_settings,  30, 0, -1),

		new StateRecord
		(212, R.string.an_dialog_wifi_ip_settings,  30, 0, -1),

		new StateRecord 
		(214, R.string.an_dialog_wireless_settings,  30, 0, -1),

		new StateRecord 
		(808, R.string.an_screen_brightness_auto,  40, 2, R.string.action_help_screen_brightness_auto,
					3, "Set", "", 1),


		new StateRecord 
		(513,  R.string.an_close_system_dialogs, 40, 0, R.string.action_help_close_system_dialogs),

		new StateRecord 
		(150, R.string.an_keyguard_enabled, 40, 1, R.string.action_help_keyguard,
					3, "Set", "", 1),


		new StateRecord
		(151, R.string.an_keyguard_pattern, 40, 1, R.string.action_help_keyguard_pattern, 
					3, "Set", "", 1,
					3, "Vibrate", "", 0,
					3, "Visible", "", 0),

		new StateRecord 
		(15, R.string.an_lock, 40, 0, R.string.action_help_lock,
					1, "Code", "c:1", 0,
					3, "Allow Cancel", "", 0,
					3, "Full Screen", "", 0,
					3, "Remember Till Off", "", 0,
					1, "Background Image", "b:2:?", 0),

		new StateRecord 
		(810, R.string.an_screen_brightness, 40, 2, R.string.action_help_screen_brightness,
					0, "Level", "0:255:128", 1,
					3, "Disable Safeguard", "", 0,
					3, "Ignore Current Level", "", 0),

		new StateRecord 
		(812, R.string.an_screen_off_timeout, 40, 2, R.string.action_help_screen_timeout,
					0, "Secs", "0:59", 1,
					0, "Mins", "0:59", 1,
					0, "Hours", "0:23", 1),

		new StateRecord 
		(822, R.string.an_accelerometer_rotation, 40, 2,  R.string.action_help_accelerometer,
					3, "Set", "", 1),

		new StateRecord 
		(804, R.string.an_input_method_select, 40, 0, R.string.action_help_input_method_select),

		new StateRecord 
		(109, R.string.an_set_wallpaper, 40, 1, R.string.action_help_set_wallpaper,
					1, "Image", "b:2:?", 1),

		new StateRecord 
		(512, R.string.an_status_bar, 40, 0, R.string.action_help_status_bar, 
					0, "Set", "", 1),

		new StateRecord 
		(820, R.string.an_stay_on_while_plugged_in, 40, 2, R.string.action_help_stay_on,
					0, "Mode", "", 1),

////////// Display
		new StateRecord 
		(987, R.string.an_show_soft_keyboard, 40, 0, -1),

		new StateRecord 
		(806, R.string.an_poke_display, 40, 0, R.string.action_help_poke_display), 

/////////// File
		new StateRecord 
		(900, R.string.an_browse_files, 50, 0, R.string.action_help_browse_files,
					1, "Dir", "d:2:?", 1,
					1, "Match", "t:1:?", 1,
					3, "Show Hidden", "", 1),

		new StateRecord 
		(409, R.string.an_make_dir, 50, 0, R.string.action_help_make_dir,
					1, "Dir", "d:2", 1,
					3, "Create All", "", 0 ),

		new StateRecord 
		(408, R.string.an_delete_dir, 50, 0, R.string.action_help_delete_dir,
					1, "Dir", "d:2", 1,
					3, "Recurse", "", 0),

		new StateRecord 
		(404, R.string.an_copy_file, 50, 0, R.string.action_help_copy_file,
					1, "From", "f:2", 1,
					1, "To", "d:2", 1),

		new StateRecord 
		(406, R.string.an_delete_file, 50, 0, R.string.action_help_delete_file,
					1, "File", "f:2", 1),

		new StateRecord 
		(400, R.string.an_move_file, 50, 0, R.string.action_help_move_file,
					1, "From", "f:2", 1,
					1, "To", "d:2", 1),

		new StateRecord 
		(102, R.string.an_view_file, 50, 0, R.string.action_help_view_file,
					1, "File", "f:2", 1),

		new StateRecord 
		(415, R.string.an_read_line, 50, 0, R.string.action_help_read_file,
					1, "File", "f:2", 1,
					1, "Line", "var:1:?", 1,
					1, "To Var", "var:1", 1),

		new StateRecord 
		(416, R.string.an_read_para, 50, 0, R.string.action_help_read_file,
					1, "File", "f:2", 1,
					1, "Para", "var:1:?", 1,
					1, "To Var", "var:1", 1),

		new StateRecord 
		(410, R.string.an_write_to_file, 50, 0, R.string.action_help_write_file,
					1, "File", "f:2", 1,
					1, "Text", "t:5", 0,
					3, "Append", "", 1),

		new StateRecord
		(422, R.string.an_unzip_file, 50, 0, R.string.action_help_unzip_file,
					1, "File", "f:2", 1,
					3, "Delete Zip", "", 1),

		new StateRecord
		(420, R.string.an_zip_file, 50, 0, R.string.action_help_zip_file,
					1, "File", "f:2", 1,
					3, "Delete Orig", "", 1,
					0, "Level", "1:9:8", 1),

		new StateRecord 
		(434, R.string.an_encrypt_file, 45, 0, R.string.action_help_encrypt_file,
					1, "File", "f:2", 1,
					1, "Key", "k:1:?", 1,
					3, "Leave Key", "", 0),

		new StateRecord 
		(435, R.string.an_decrypt_file, 45, 0, R.string.action_help_decrypt_file,
					1, "File", "f:2", 1,
					1, "Key", "k:1:?", 1,
					3, "Clear Key", "", 1),

		new StateRecord 
		(428, R.string.an_encrypt_dir, 45, 0, R.string.action_help_encrypt_file,
					1, "Dir", "d:2", 1,
					1, "Key", "k:1:?", 1,
					3, "Leave Key", "", 0),

		new StateRecord 
		(429, R.string.an_decrypt_dir, 45, 0, R.string.action_help_decrypt_file,
					1, "Dir", "d:2", 1,
					1, "Key", "k:1:?", 1,
					3, "Clear Key", "", 1),

		new StateRecord 
		(436, R.string.an_enter_passphrase, 45, 0, R.string.action_help_enter_passphrase,
					1, "Name", "k:1:?", 1,
					3, "Confirm", "", 1),

		new StateRecord 
		(437, R.string.an_clear_passphrase, 45, 0, R.string.action_help_clear_passphrase,
					1, "Name", "k:1:?", 1),


////////// Media
		new StateRecord 
		(443, R.string.an_android_media_control, 65, 0, R.string.action_help_android_media_control,
					0, "Cmd", "", 1,
					3, "Simulate Media Button", "", 1),

		new StateRecord
		(445, R.string.an_music_play, 65, 0, R.string.action_help_music_play,
					1, "File", "f:2", 1,
					0, "Start", "0:300", 1,
					3, "Loop", "", 1),

		new StateRecord
		(447, R.string.an_music_play_dir, 65, 0, R.string.action_help_music_play_dir,
					1, "Dir", "d:2", 1,
					3, "Subdirs", "", 1,
					3, "Audio Only", "", 1,
					3, "Random", "", 1,
					3, "Flash", "", 0,
					0, "Maximum Tracks", "0:60", 1),
	
		new StateRecord
		(451, R.string.an_music_forward, 65, 0, R.string.action_help_music_forward,
					0, "Jump", "0:300:5", 1),

		new StateRecord
		(453, R.string.an_music_back, 65, 0, R.string.action_help_music_back, 
					0, "Jump", "0:300:5", 1),

		new StateRecord
		(449, R.string.an_music_stop, 65, 0, R.string.action_help_music_stop,
					3, "Clear Dir", "", 1),

		new StateRecord
		(10, R.string.an_take_photo, 65, 0, R.string.action_help_take_photo,
					1, "Filename", "t:1", 1,
					3, "Discrete", "", 0,
					3, "Insert In Gallery", "", 0),

		new StateRecord
		(11, R.string.an_take_photo_series, 65, 0, R.string.action_help_take_photo, 
					1, "Filename", "t:1", 1,
					3, "Discrete", "", 0,
					3, "Insert In Gallery", "", 0),

		new StateRecord
		(12, R.string.an_take_photo_chron, 65, 0, R.string.action_help_take_photo, 
					1, "Filename", "t:1", 1,
					3, "Discrete", "", 0,
					3, "Insert In Gallery", "", 0),

		new StateRecord
		(455, R.string.an_sound_record, 65, 0, R.string.action_help_sound_record,
					1, "File", "f:2", 1, 
					0, "Source", "", 1,
					0, "MaxSize", "0:500", 0),

		new StateRecord 
		(657, R.string.an_sound_record_stop, 65, 0, R.string.action_help_sound_record_stop),

		new StateRecord 
		(457, R.string.an_ringtone, 65, 1, R.string.action_help_ringtone, 
					0, "Type", "", 1,
					1, "Sound", "rtn:1", 1), 

		new StateRecord
		(459, R.string.an_scan_card, 65, 0, R.string.action_help_scan_card,
					1, "File", "f:2:?", 0),

////////// Misc
		new StateRecord 
		(878, R.string.an_send_action_intent, 70, 0, R.string.action_help_send_action_intent,
					1, "Action", "t:1", 1, 
					0, "Cat", "", 0,
					1, "Data", "t:4:?", 0, 
					1, "Extra", "t:1:?", 0, 
					1, "Extra", "t:1:?", 0, 
					0, "Target", "", 0),

		new StateRecord 
		(879, R.string.an_send_component_intent, 70, 0, R.string.action_help_send_component_intent,
					1, "Class", "t:1", 1, 
					1, "Package", "t:1", 0, 
					0, "Cat", "", 0, 
					1, "Data", "t:4:?", 0, 
					1, "Extra", "t:3:?", 0),

		new StateRecord 
		(902, R.string.an_get_fix, 70, 0, R.string.action_help_get_fix,
					0, "Source", "", 1,
					0, "Timeout (Seconds)", "10:240:100", 1,
					3, "Continue Task Immediately", "", 0),

		new StateRecord 
		(332, R.string.an_gps_status, 70, 1, R.string.action_help_gps_status,
				    3, "Set", "", 1),

		new StateRecord 
		(112, R.string.an_run_script, 70, 0, R.string.action_help_run_script,
					1, "Name", "r:1", 1, 
					3, "Terminal", "", 0,
					1, "Pass Variables", "t:2:?", 0),

		new StateRecord
		(559, R.string.an_say, 70, 0, R.string.action_help_say, 
					1, "Text", "s:4", 1, 
					1, "Engine:Voice", "l:1", 1,
					0, "Stream", "0:0:3", 0,
					0, "Pitch", "1:10:5", 0,
					0, "Speed", "1:10:5", 0,
					3, "Continue Task Immediately", "", 0),

		new StateRecord
		(699, R.string.an_say_to_file, 70, 0, R.string.action_help_say, 
					1, "Text", "s:4", 1, 
					1, "Engine:Voice", "l:1", 0,
					1, "File", "d:2", 1,
					0, "Pitch", "1:10:5", 0,
					0, "Speed", "1:10:5", 0,
					3, "Continue Task Immediately", "", 0),

		new StateRecord
		(697, R.string.an_shut_up, 70, 0, R.string.action_help_shut_up),

		new StateRecord
		(100, R.string.an_search, 70, 0, R.string.action_help_search, 
					1, "For", "t:1", 1),

		new StateRecord 
		(105, R.string.an_set_clipboard, 70, 0, R.string.action_help_set_clipboard,
					1, "Text", "t:5", 1,
					3, "Add", "", 0),

		new StateRecord 
		(440, R.string.an_set_timezone,  70, 0, -1,
					1, "To", "tz:1", 1),

////////// Net
		new StateRecord 
		(333, R.string.an_airplane_mode, 80, 2, R.string.action_help_airplane_mode,
					3, "Set", "",  1),

		new StateRecord 
		(331, R.string.an_auto_sync, 80, 1, R.string.action_help_auto_sync,
					3, "Set", "", 1),

		new StateRecord 
		(294, R.string.an_bluetooth_status, 80, 1, R.string.action_help_bluetooth_status,
				    3, "Set", "", 1),

		new StateRecord 
		(295, R.string.an_bluetooth_name, 80, 1, R.string.action_help_bluetooth_name,
				    1, "Name", "t:1", 1),

		new StateRecord
		(104, R.string.an_view_url,  80, 0, R.string.action_help_view_url,
					1, "URL", "t:2", 1),

		new StateRecord 
		(125, R.string.an_email_compose, 80, 0, R.string.action_help_email_compose,  
					1, "Recipient(s)", "t:2:?", 1,
					1, "Subject", "w:2:?", 1,
					1, "Message", "s:5:?", 0),

		new StateRecord 
		(118, R.string.an_http_get, 80, 0, R.string.action_help_http_get,
					1, "Server:Port", "t:1", 1,
					1, "Path", "t:2:?", 0,
					1, "Attributes", "t:3:?", 0,
					0, "Timeout", "1:120:10", 0,
					1, "Mime Type", "mime:1:?", 0,
					1, "Output File", "f:2:?", 0),

		new StateRecord 
		(116, R.string.an_http_post, 80, 0, R.string.action_help_http_post,
					1, "Server:Port", "t:1", 1,
					1, "Path", "t:2:?", 0,
					1, "Data", "t:3:?", 0,
					0, "Timeout", "1:120:10", 0,
					1, "Content Type", "mime:1:?", 0,
					1, "Output File", "f:2:?", 0), 


		new StateRecord 
		(433, R.string.an_mobile_data_status_direct, 80, 1, R.string.action_help_mobile_data_direct,
					3, "Set", "", 1),

		new StateRecord 
		(450, R.string.an_mobile_data_status, 80, 0, R.string.action_help_mobile_data_apn,
					3, "Enable", "", 1,
					3, "Keep MMS", "", 0,
					3, "Notify", "", 0),

		new StateRecord 
		(114, R.string.an_tether_usb,  80, 1, R.string.action_help_tether_usb,
					3, "Set", "", 1),

		new StateRecord 
		(425, R.string.an_wifi_status,  80, 1, R.string.action_help_wifi_status,
					3, "Set", "", 1),

		new StateRecord 
		(426, R.string.an_wifi_net_control, 80, 0, R.string.action_help_wifi_control,
					0, "Action", "", 1,
					3, "Force", "", 0,
					3, "Report Failure", "", 0),

		new StateRecord 
		(427, R.string.an_wifi_sleep_policy, 80, 2, R.string.action_help_wifi_sleep_policy,
					0, "Policy", "", 1),

		new StateRecord 
		(113, R.string.an_tether_wifi, 80, 1, R.string.action_help_tether_wifi,
				    3, "Set", "", 1),

		new StateRecord
		(439, R.string.an_wimax_status, 80, 1, R.string.action_help_wimax_status,
					3, "Set", "", 1),

////////// Phone

		new StateRecord 
		(90, R.string.an_make_phonecall, 90, 0, R.string.action_help_make_phonecall,
					1, "Number", "pv:1", 1,
					3, "Auto Dial", "", 0),

		new StateRecord
		(910, R.string.an_call_log,  90, 0, R.string.action_help_call_log),

		new StateRecord 
		(95, R.string.an_block_calls, 90, 1, R.string.action_help_block_phonecalls,
					1, "Number Match", "pv:2:?", 1,
					3, "Info", "", 0),

		new StateRecord 
		(97, R.string.an_divert_calls, 90, 1, R.string.action_help_divert_phonecalls,
					1, "From Match", "pv:2:?", 1,
					1, "To", "p:2", 1,
					3, "Info", "", 0),

		new StateRecord 
		(99, R.string.an_revert_calls, 90, 0, R.string.action_help_revert_phonecalls,
					1, "Number", "pv:1:?", 1,
					3, "Info", "", 0),

		new StateRecord 
		(111, R.string.an_mms_compose, 90, 0, R.string.action_help_mms_compose,
					1, "Number", "pv:1:?", 1,
					1, "Subject", "t:1:?", 1,
					1, "Message", "s:5:?", 0,
					1, "Attachment", "f:2", 0),

		new StateRecord 
		(250, R.string.an_sms_compose, 90, 0, R.string.action_help_sms_compose,
					1, "Number", "pv:1:?", 1,
					1, "Message", "s:5:?", 0),
	    
		new StateRecord 
		(909, R.string.an_contacts, 90, 0, R.string.action_help_contacts, 
					0, "Type", "", 1),
		new StateRecord
		(733, R.string.an_end_call, 90, 0, -1),

		new StateRecord 
		(732, R.string.an_radio_status, 90, 1, R.string.action_help_radio_status,
				    3, "Set", "", 1),

		new StateRecord 
		(41, R.string.an_send_text_sms, 90, 0, R.string.action_help_send_sms,
					1, "Number", "pv:3", 1,
					1, "Message", "s:5", 0,
					3, "Store In Messaging App", "", 0),

		new StateRecord
		(42, R.string.an_send_data_sms, 90, 0, R.string.action_help_data_sms,
					1, "Number", "pv:3", 1,
					0, "Port", "0:65566:60000", 0,
					1, "Data", "t:5", 0),

		new StateRecord
		(734, R.string.an_silence_ringer,  90, 0, R.string.action_help_silence_ringer),

		new StateRecord 
		(731, R.string.an_take_call,  90, 0, R.string.action_help_take_call),

////////// Tasker

		new StateRecord
		(140, R.string.an_change_icon_set, 110, 0, R.string.action_help_change_icon_set,
					1, "Old", "i:1:?", 1,
					1, "New", "i:1", 1),

		new StateRecord
		(135, R.string.an_goto, 110, 0, R.string.action_help_goto, 	
					0, "Number", "1:50", 1),

		new StateRecord 
		(37, R.string.an_if, 110, 0, R.string.action_help_if),

		new StateRecord 
		(38, R.string.an_endif, 110, 0, R.string.action_help_if),

		new StateRecord 
		(130, R.string.an_run_task, 110, 0, R.string.action_help_run_task,
					1, "Name", "m:1", 1,
					3, "Stop", "", 1,
					0, "Priority", "0:10", 0),

		new StateRecord
		(159, R.string.an_toggle_profile, 110, 0, R.string.action_help_toggle_profile,
					1, "Name", "prof:1", 1,
					0, "Set", "", 1),

		new StateRecord 
		(134, R.string.an_query_action, 110, 0, R.string.action_help_run_action, 
					1, "Action", "act:2:?", 1),

		new StateRecord 
		(152, R.string.an_change_widget_icon, 110, 0, R.string.action_help_change_widget_icon,
					1, "Name", "a:1", 1,
					4, "Icon", "", 0),

		new StateRecord 
		(155, R.string.an_change_widget_text, 110, 0, R.string.action_help_change_widget_text,
					1, "Name", "a:1", 1,
					1, "Label", "t:1:?", 1),

		new StateRecord 
		(137, R.string.an_stop, 110, 0, R.string.action_help_stop),

		new StateRecord
		(30, R.string.an_wait, 110, 0, R.string.action_help_wait, 
					0, "MS", "0:999", 1,
					0, "Seconds", "0:59", 1,
					0, "Minutes", "0:59", 1,
					0, "Hours", "0:23", 1,
					0, "Days", "0:60", 1),

		new StateRecord 
		(35, R.string.an_wait_until, 110, 0, R.string.action_help_wait_until,
					0, "MS", "0:999", 1,
					0, "Seconds", "0:59", 1,
					0, "Minutes", "0:59", 1,
					0, "Hours", "0:23", 1,
					0, "Days", "0:60", 1),

		

////////// Variable

		new StateRecord 
		(549, R.string.an_clear_variable,  120, 0, R.string.action_help_clear_variable, 
					1, "Name", "var:1:?", 1),

		new StateRecord 
		(890, R.string.an_dec_variable, 120, 0, R.string.action_help_dec_variable, 
					1, "Name", "var:1", 1,
					0, "Value", "1:60", 1),

		new StateRecord 
		(888, R.string.an_inc_variable, 120, 0, R.string.action_help_inc_variable, 
					1, "Name", "var:1", 1,
					0, "Value", "1:60", 1,
					0, "Wrap Around", "", 0),

		new StateRecord 
		(594, R.string.an_list_variables, 120, 0, 
				R.string.action_help_list_variables), 

		new StateRecord 
		(592, R.string.an_join_variable, 120, 0, R.string.action_help_join_variable,
				    1, "Name", "var:1", 1,
				    1, "Joiner", "t:1", 1,
				    3, "Delete Parts", "", 0),

		new StateRecord
		(547, R.string.an_set_variable,  120, 0, R.string.action_help_set_variable,
					1, "Name", "var:1", 1,
					1, "To", "t:3", 1,
					3, "Do Maths", "", 0,
					3, "Append", "", 0),

		new StateRecord 
		(590, R.string.an_split_variable,  120, 0, R.string.action_help_split_variable,
				    1, "Name", "var:1", 1,
				    1, "Splitter", "t:1:?", 1,
				    3, "Delete Base", "", 0),
			
		new StateRecord 
 		(545, R.string.an_set_variable_random, 120, 0, R.string.action_help_set_variable_random,
					1, "Name", "var:1", 1,
					0, "Min", "", 1,
					0, "Max", "", 1),

////////// 3rd Party

		new StateRecord 
		(558, R.string.an_android_notifier, 130, 0, R.string.action_help_android_notifier,
				    1, "Title", "t:1", 1,
				    1, "Message", "t:4", 0),

		new StateRecord
		(555, R.string.an_beyondpod, 130, 0, R.string.action_help_beyondpod,
					0, "Cmd", "", 1),

		new StateRecord
		(456, R.string.an_juice_defender_data, 130, 0, R.string.action_help_jd_data,
					0, "Set", "", 1),

		new StateRecord 
		(556, R.string.an_newsrob, 130, 0, R.string.action_help_newsrob,
					0, "Cmd", "", 1),

		new StateRecord
		(442, R.string.an_sleepbot, 130, 0, R.string.action_help_sleepbot,
					0, "Punch", "", 1,
					1, "Note", "t:4:?", 0),

		new StateRecord 
		(444, R.string.an_teslaled, 130, 0, R.string.action_help_teslaled,
					0, "Set", "", 1,
					0, "Strobe (Hertz)", "0:100:0", 0),

		new StateRecord 
		(458, R.string.an_widgetlocker, 130, 0, R.string.action_help_widgetlocker,
					0, "Cmd", "", 1)
    
	};


	/**
	 * Maps a category code to its display name; the map is public and can be changed from outside.
	 * Its key set decides which categories exist: the indexing block creates lists for each key,
	 * and every record's category must be a key here. If one is not, adding to its null list
	 * throws during class initialization. Category 100 has no records in specs, because plugin
	 * codes stand in for it.
	 */
	public static final Map categoryNames = new HashMap();
	static
	{
		categoryNames.put(10,  "Alert");
		categoryNames.put(15,  "App");
		categoryNames.put(20,  "Audio");
		categoryNames.put(30,  "Dialog");
		categoryNames.put(40,  "Display");
		categoryNames.put(45,  "Encryption");
		categoryNames.put(50,  "File");
		categoryNames.put(65,  "Media");
		categoryNames.put(70, "Misc");
		categoryNames.put(80,  "Net");
		categoryNames.put(90,  "Phone");
		categoryNames.put(100, "Plugin");
		categoryNames.put(110, "Tasker");
		categoryNames.put(120, "Variable");
		categoryNames.put(130, "3rd Party");
		// Category 140 holds the records labelled word_deprecated. isRemoved tests for this
		// category, and getSpecLabel adds a prefix to the labels of its codes.
		categoryNames.put(140, "");	// 'disabled' options

	}

	/**
	 * Icon resource per category, read by getCategoryIcon. There is no entry for 140, so asking
	 * for its icon unboxes a null and throws.
	 */
	private static final Map categoryIcons = new HashMap();
	static
	{

		categoryIcons.put(10,  R.drawable.contextevent);
		categoryIcons.put(15,  R.drawable.contextapp);
		categoryIcons.put(20,  R.drawable.icon_level);
		categoryIcons.put(30,  R.drawable.icon_app_settings);
		categoryIcons.put(40,  R.drawable.icon_display);
		categoryIcons.put(45,  R.drawable.icon_lock_small);
		categoryIcons.put(50,  R.drawable.icon_new);
		categoryIcons.put(65,  R.drawable.icon_camera);
		categoryIcons.put(70,  R.drawable.icon_question);
		categoryIcons.put(80,  R.drawable.icon_connect);
		categoryIcons.put(90,  android.R.drawable.stat_sys_phone_call);
		categoryIcons.put(100, R.drawable.icon_plugin_small);
		categoryIcons.put(110, R.drawable.icon_tasker);
		categoryIcons.put(120, R.drawable.icon_variable);
		categoryIcons.put(130, android.R.drawable.ic_input_add);
	}


	/**
	 * Android system setting names, keyed by action code; getSettingName returns null for any code
	 * not listed. The indexing block compares this map's size with the number of records that are
	 * isActive but not isPending, and logs an error if the two differ.
	 */
	private static final Map settingNames = new HashMap();
	static
	{
		settingNames.put(808, "screen_brightness_mode");
		settingNames.put(810, "screen_brightness");
		settingNames.put(333, "airplane_mode_on");
		settingNames.put(822, "accelerometer_rotation");
		settingNames.put(136, "sound_effects_enabled");
		settingNames.put(177, "haptic_feedback_enabled");
		settingNames.put(812, "screen_off_timeout");
		settingNames.put(820, "stay_on_while_plugged_in");
		settingNames.put(427, "wifi_sleep_policy");
		settingNames.put(259, "notification_light_pulse");
	}

	/**
	 * Returns the live map itself, not a copy. refreshUnavailable iterates it to find which
	 * settings screens can be resolved on the device.
	 */
	public static final Map getSettingIntents()
	{
		return settingIntents;
	}

	/**
	 * Maps each settings-dialog action code to the screen it opens. Most values are intent action
	 * strings. The entry for 251 is the exception; see the note on it.
	 */
	private static final Map settingIntents = new HashMap();
	static
	{
		settingIntents.put(200, Settings.ACTION_SETTINGS);
		settingIntents.put(236, Settings.ACTION_ACCESSIBILITY_SETTINGS);
		settingIntents.put(199, Settings.ACTION_ADD_ACCOUNT);
		settingIntents.put(201, Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		settingIntents.put(202, Settings.ACTION_APN_SETTINGS);
		settingIntents.put(216, Settings.ACTION_APPLICATION_SETTINGS);
		// Holds a class name, not an action, so callers must wrap it with buildSettingIntent
		// rather than pass it to new Intent(action).
		settingIntents.put(251, "com.android.settings.BatteryInfo");
		settingIntents.put(205, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		settingIntents.put(198, Settings.ACTION_DEVICE_INFO_SETTINGS);
		settingIntents.put(218, Settings.ACTION_BLUETOOTH_SETTINGS);
		settingIntents.put(220, Settings.ACTION_DATA_ROAMING_SETTINGS);
		settingIntents.put(203, Settings.ACTION_DATE_SETTINGS);
		settingIntents.put(222, Settings.ACTION_DISPLAY_SETTINGS);
		settingIntents.put(210, Settings.ACTION_INPUT_METHOD_SETTINGS);
		settingIntents.put(204, Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		settingIntents.put(224, Settings.ACTION_LOCALE_SETTINGS);
		settingIntents.put(208, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		settingIntents.put(226, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		settingIntents.put(227, Settings.ACTION_MEMORY_CARD_SETTINGS);
		settingIntents.put(228, Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
		settingIntents.put(238, Settings.ACTION_PRIVACY_SETTINGS);
		settingIntents.put(229, Settings.ACTION_QUICK_LAUNCH_SETTINGS);
		settingIntents.put(231, SearchManager.INTENT_ACTION_SEARCH_SETTINGS);
		settingIntents.put(230, Settings.ACTION_SECURITY_SETTINGS);
		settingIntents.put(232, Settings.ACTION_SOUND_SETTINGS);
		settingIntents.put(211, Settings.ACTION_SYNC_SETTINGS);
		settingIntents.put(234, Settings.ACTION_USER_DICTIONARY_SETTINGS);
		settingIntents.put(212, Settings.ACTION_WIFI_IP_SETTINGS);
		settingIntents.put(206, Settings.ACTION_WIFI_SETTINGS);
		settingIntents.put(214, Settings.ACTION_WIRELESS_SETTINGS);
	}

	/**
	 * Maps each volume action code to its AudioManager stream constant. getStreamIndex reads it,
	 * and refreshUnavailable probes each stream in turn so it can mark codes whose stream the
	 * device rejects.
	 */
	private static final Map streamTypes = new HashMap();
	static
	{
		streamTypes.put(307, AudioManager.STREAM_MUSIC);
		streamTypes.put(304, AudioManager.STREAM_RING);
		streamTypes.put(308, AudioManager.STREAM_SYSTEM);
		streamTypes.put(306, AudioManager.STREAM_VOICE_CALL);
		streamTypes.put(309, AudioManager.STREAM_DTMF);
		streamTypes.put(305, AudioManager.STREAM_NOTIFICATION);
		streamTypes.put(303, AudioManager.STREAM_ALARM);
	}

	private static List allCodes = new ArrayList();
	private static List categoryCodes = new ArrayList();
	/**
	 * Maps each code to its record for every built-in action. If two records shared a code, only
	 * the later one would stay in this map, while both would still appear in the category lists.
	 */
	private static Map specsByCode = new HashMap();
	/**
	 * Three lists per category code, each in specs order rather than sorted: all records, records
	 * where isActive is true, and records where it is false. getCodeAt and countCodes choose
	 * between them with ofType 2, 0 and 1.
	 */
	private static Map codesByCategory = new HashMap();
	private static Map toggleCodesByCategory = new HashMap();
	private static Map plainCodesByCategory = new HashMap();
	/**
	 * Runs parallel to specs, so labels[i] is the resolved text of specs[i]'s label resource. It
	 * stays null until loadLabels runs, and getSpecLabel, findLabelIndex and getCodeForLabel all
	 * dereference it.
	 */
	private static String[] labels = null;

	/**
	 * Builds every index from specs. It depends on categoryNames and settingNames being filled
	 * already, so moving this block above them would index against empty maps and fail for every
	 * record.
	 */
	static
	{
		Iterator i;

		i = categoryNames.keySet().iterator();

		while (i.hasNext())
			categoryCodes.add((Integer) i.next());

		// HashMap key order is unspecified, so sorting is what makes category indices stable. With
		// the sixteen keys defined above, 10 becomes index 0, 20 index 2, 100 index 11 and 140
		// index 15.
		Collections.sort(categoryCodes);

		// Gives every category three empty lists up front, so the loop below can append to them
		// without null checks.
		for (int j = 0; j < categoryCodes.size(); j++)
		{
			codesByCategory.put(categoryCodes.get(j), new ArrayList());
			toggleCodesByCategory.put(categoryCodes.get(j), new ArrayList());
			plainCodesByCategory.put(categoryCodes.get(j), new ArrayList());
		}

		int settingCount = 0;
	
		for (int j = 0; j < specs.length; j++)
		{
			StateRecord r = specs[j];

			specsByCode.put(r.code, r);
			allCodes.add(r.code);
			((List) codesByCategory.get(r.category)).add(r.code);

			// isActive decides which per-category list the code joins. Among active records, those
			// that are not isPending are counted as settings actions for the size check below.
			if (r.isActive())
			{
				if (!r.isPending())
					settingCount++;

				((List) toggleCodesByCategory.get(r.category)).add(r.code);
			}
			else
				((List) plainCodesByCategory.get(r.category)).add(r.code);
		}

		Collections.sort(allCodes);

		// The check only logs. It fires on any difference in count, and class loading carries on
		// either way.
		if (settingCount != settingNames.size())
			TaskerLog.error("ActionSpecs", "fewer android setting strings defined than settings action codes");

	}

	/**
	 * Codes from 1000 up belong to ActionPlugins, and their parameter is always shown (1). Smaller codes
	 * must exist in specsByCode.
	 */
	public static int getParamDefault(int code, int pi)
	{
		if (code < 1000)
			return ((StateRecord) specsByCode.get(code)).getArgFlag(pi);
		else
			return 1;

	}



	/**
	 * Turns a category position and an item position into an action code. categoryIndex indexes
	 * the sorted categoryCodes. ofType 0 reads the isActive list, 1 the other list, and any other
	 * value the full list. Example: categoryIndex 2 is category 20, and with ofType 2 index 0
	 * gives 303, the first Audio record. index must be below what countCodes returns for the same
	 * arguments.
	 */
	public static int getCodeAt(int categoryIndex, int index, int ofType)
	{
		int categoryCode;

		categoryCode = ((Integer) categoryCodes.get(categoryIndex)).intValue();

		// For the plugin category, ofType is ignored and the index goes straight to ActionPlugins.
		// countCodes reports 0 there for ofType 0, so no index is valid for that type.
		if (categoryCode == 100)
			return ActionPlugins.getCodeAt(index);
		else
		{
			if (ofType == 0)
				return ((Integer) ((List) toggleCodesByCategory.get(categoryCode)).get(index)).intValue();
			else
				if (ofType == 1)
					return ((Integer) ((List)plainCodesByCategory.get(categoryCode)).get(index)).intValue();
				else
					return ((Integer) ((List) codesByCategory.get(categoryCode)).get(index)).intValue();
		}
	}

	/**
	 * Returns 15 with the sixteen categories defined above, which is the position of 140.
	 */
	public static int getLastCategoryIndex()
	{
		return categoryCodes.size() - 1;
	}

	/**
	 * Builds an explicit intent that targets the named class inside the com.android.settings
	 * package. It is used for settings entries stored as class names rather than as action
	 * strings.
	 */
	public static Intent buildSettingIntent(String className)
	{
	   Intent intent = new Intent();
	   ComponentName cn = new ComponentName("com.android.settings", className);
	      intent.setComponent(cn);
	   return intent;
	}

	/**
	 * A parameter counts as optional when ValueSpecParser does not recognise its spec string as a
	 * known flag. Only built-in codes work here: a plugin code has no record, so the lookup yields
	 * null and the call throws.
	 */
	public static boolean isParamOptional(int code, int paramIndex)
	{
		return !ValueSpecParser.isKnownFlag(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}

	/**
	 * Searches labels in order for an exact, case-sensitive match and returns the first matching
	 * index, or -1. Duplicate labels resolve to the earliest record. For example, the nine
	 * deprecated records share one label, so all of them resolve to index 0, code 876.
	 */
	private static int findLabelIndex(String labelLookingFor)
	{
		int ai = -1;

		for (int i = 0; i < labels.length; i++)
		{
			if (labelLookingFor.equals(labels[i]))
			{
				ai = i;
				break;
			}
		}

		return ai;
	}

	/**
	 * Takes the name parsed from the spec string by ValueSpecParser. getParamLabel differs: it
	 * asks the record for its argument name.
	 */
	public static String getParamName(int code, int paramIndex)
	{
		return ValueSpecParser.parseName(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}


	/**
	 * Min, max and extra all come from the same spec string; for 810's Level that string is
	 * "0:255:128". Which field each parser picks out is up to ValueSpecParser. These work for
	 * built-in codes only.
	 */
	public static int getParamMin(int code, int paramIndex)
	{
		return ValueSpecParser.parseBase(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}

	public static int getParamMax(int code, int paramIndex)
	{
		return ValueSpecParser.parseLimit(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}

	public static int getParamExtra(int code, int paramIndex)
	{
		return ValueSpecParser.parseOffset(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}

	/**
	 * All three number args must be literal with values 59, 59 and 23. These equal the upper
	 * bounds of the Secs, Mins and Hours ranges ("0:59", "0:59", "0:23") in the 812 record.
	 */
	public static boolean isDefaultTime(Action an)
	{
		// The three variable checks come first, so getValue is compared only on literal arguments.
		// A variable argument makes the result false whatever value it would later hold.
		return !an.getNumberArg(0).isVariable() &&
				!an.getNumberArg(1).isVariable() &&
				!an.getNumberArg(2).isVariable() &&
		an.getNumberArg(0).getValue() == 59 &&
		an.getNumberArg(1).getValue() == 59 &&
		an.getNumberArg(2).getValue() == 23;
	}

	/**
	 * Returns the type parsed from the spec string. getParamArgType differs: it asks the record
	 * directly.
	 */
	public static int getParamType(int code, int paramIndex)
	{
		return ValueSpecParser.parseValue(((StateRecord) specsByCode.get(code)).getArgSpec(paramIndex));
	}

	/**
	 * Returns null for any code without an entry, which includes all dialog codes and all plugin
	 * codes.
	 */
	public static String getSettingName(int code)
	{
		return (String) settingNames.get(code);
	}


	/**
	 * Returns the position of a category code in the sorted list, or -1 if the code is not a
	 * category. For example, 20 gives 2 and 140 gives 15. The int is boxed, and indexOf matches it
	 * by equals.
	 */
	public static int getCategoryIndex(int category)
	{
		return categoryCodes.indexOf(category);
	}

	/**
	 * True when the minimum parsed from the spec string is 1000 or less.
	 */
	public static boolean isParamUnlimited(int code, int paramIndex)
	{
		return getParamMin(code, paramIndex) <= 1000;
	}

	public static boolean isParamRequired(int code, int paramIndex)
	{
		return !isParamOptional(code, paramIndex);
	}

	/**
	 * Plugin codes have one argument, their configuration bundle.
	 */
	public static int getParamCount(int code)
	{
		return (code < 1000) ? ((StateRecord) specsByCode.get(code)).getArgCount() : 1;
	}

	/**
	 * The arg type of a parameter; plugin codes have one arg of type 5, their bundle.
	 */
	public static int getParamArgType(int code, int paramIndex)
	{
		if (code < 1000)
			return ((StateRecord) specsByCode.get(code)).getArgType(paramIndex);
		else
			return 5; 
	}

	/**
	 * All plugins share one help string. Several built-in records, such as every entry in the
	 * Dialog category, pass -1 where a help resource id would go.
	 */
	public static int getHelpResource(int code)
	{
		if (code < 1000)
			return ((StateRecord) specsByCode.get(code)).getHelpRes();
		else
			return R.string.action_help_plugin;
	}

	/**
	 * Plugin codes get the fixed text "Configuration" as their label.
	 */
	public static String getParamLabel(int code, int pi)
	{
		if (code < 1000)
			return ((StateRecord) specsByCode.get(code)).getArgName(pi);
		else
			return "Configuration";
	}

	/**
	 * Returns the string-array resource that lists a parameter's choices, or -1 when there is
	 * none. Some codes also check paramIndex. Others, such as 443, 426 and 159, get the same array
	 * for every index. Example: 878 with index 5 (Target) gives intent_targets, while any other
	 * index gives the intent categories array. Code 525 answers only for index 4, its Colour
	 * parameter.
	 */
	public static int getChoicesArray(int code, int paramIndex)
	{
		int chs = -1;

		if (code == 820)
			chs = R.array.actionedit_array_action_choices_stay_on;
		else
		if (code == 443)
			chs = R.array.actionedit_array_action_choices_mediaplayer;
		else
			if (code == 310)
				chs = R.array.actionedit_array_action_choices_silent_mode;
			else
				if (code == 878)
					chs = (paramIndex == 5) ? R.array.intent_targets : R.array.android_intent_categories;
				else
					if (code == 879)
						chs = R.array.android_intent_categories;
					else
						if (code == 455 && paramIndex == 1)
							chs = R.array.audio_record_sources;
						else
							if (code == 525 && paramIndex == 4)
								chs = R.array.led_colours;
							else 
								if (code == 159)
									chs = R.array.actionedit_array_action_choices_bool_value;
								else 
									if (code == 444 && paramIndex == 0)
										chs = R.array.actionedit_array_action_choices_bool_value;
									else
										if (code == 902 && paramIndex == 0)
											chs = R.array.get_fix_sources;
										else
											if (code == 555)
												chs = R.array.beyondpod_choices;
											else
											if (code == 442 && paramIndex == 0)
												chs = R.array.in_out_choices;
											else
											if (code == 458)
												chs = R.array.widgetlocker_choices;
											else
											if (code == 456)
												chs = R.array.jd_data_choices;
											else
											if (code == 556)
												chs = R.array.newsrob_choices;
											else
											if (code == 559 && paramIndex == 2)
												chs = R.array.array_sound_streams; 
											else
											if (code == 457)
												chs = R.array.ringtone_types;
											else
											if (code == 426)
												chs = R.array.actionedit_array_action_choices_wifi_control;
											else
											if (code == 427)
												chs = R.array.actionedit_array_action_choices_wifi_sleep_policy;
											else
											if (code == 909)
												chs = R.array.actionedit_array_action_choices_contacts;
											else
											if (code == 512) // status bar
												chs = R.array.status_bar_positions;
											else
											if (code == 119 && paramIndex == 0)
												chs = R.array.actionedit_array_map_modes;
			return chs;
	}

	/**
	 * Takes a built-in label from labels, using the index of the first record with that code, so
	 * loadLabels must have run. Category-140 codes get the [REMOVED] prefix. An unknown code below
	 * 1000 throws at the isRemoved check, because its record lookup yields null. Plugin codes are
	 * answered by ActionPlugins.
	 */
	public static String getSpecLabel(int code)
	{
		String label = null;

		if (code < 1000)
		{
			for (int i = 0; i < specs.length; i++)
			{
				if (specs[i].getCode() == code)
				{
					label = labels[i];
					break;
				}
			}
			if (isRemoved(code))
				label = "[REMOVED] " + label;
		}
		else
		{
			label = ActionPlugins.getLabel(code);
		}

		return label;
	}


	/**
	 * Reverse of getSpecLabel: it tries built-in labels first, then plugin labels, and returns -1
	 * for null or unmatched text. A label carrying the [REMOVED] prefix does not match, since
	 * labels holds the bare strings. A plugin label that equals a built-in one resolves to the
	 * built-in code.
	 */
	public static int getCodeForLabel(String label)
	{
		int k = -1;

		if (label != null)
		{
			int ai = findLabelIndex(label);

			if (ai != -1)
				k = specs[ai].getCode();
			else
				if (ActionPlugins.isPluginLabel(label))
					k = ActionPlugins.getCodeForLabel(label);
		}

		return k;
	}


	/**
	 * Returns the size of the list that getCodeAt reads for the same arguments. For the plugin
	 * category, ofType 0 gives 0 and any other type gives ActionPlugins.count().
	 */
	public static int countCodes(int categoryIndex, int ofType)
	{
		int categoryCode;

		categoryCode = ((Integer) categoryCodes.get(categoryIndex)).intValue();

		if (ofType == 0)
			return (categoryCode == 100) ? 0 : ((List) toggleCodesByCategory.get(categoryCode)).size();
		else
			return (categoryCode == 100) ? ActionPlugins.count() :
					((ofType == 1) ? ((List) plainCodesByCategory.get(categoryCode)).size() : ((List) codesByCategory.get(categoryCode)).size());
	}

	/**
	 * Reports the record's isPending flag; plugin codes give false.
	 */
	public static boolean isToggle(int code)
	{
		return (code < 1000) ? ((StateRecord) specsByCode.get(code)).isPending() : false;
	}

	/**
	 * Inverse of getCategoryIndex; for example, index 11 gives 100.
	 */
	public static int getCodeAtCategory(int categoryIndex)
	{
		return ((Integer) categoryCodes.get(categoryIndex)).intValue();
	}

	public static String getCategoryName(int category)
	{
		return (String) categoryNames.get(category);
	}

	public static int getCategoryIcon(int category)
	{
		// The category must have an icon entry. A missing one, such as 140, unboxes null and
		// throws.
		return ((Integer) categoryIcons.get(category)).intValue();
	}

	/**
	 * Resolves each record's label resource through the given Resources and replaces the whole
	 * array. A later call with different Resources therefore replaces every label at once.
	 */
	public static void loadLabels(Resources r)
	{
		labels = new String[specs.length];

		for (int i = 0; i < specs.length; i++)
			labels[i] = r.getString(specs[i].getLabelRes());
	}

	public static int getColour(int which)
	{
		return ledColours[which];
	}


	/**
	 * Parses comma-separated positive integers; for example, "500,200,500" gives {500, 200, 500}.
	 * Any part that is not an int makes the whole result null, including one with spaces, an empty
	 * middle part as in "1,,2", or a value beyond int range. A trailing comma is dropped by split,
	 * so "1,2," still parses. s must not be null, because split runs before the try.
	 */
	public static long[] parseLongList(String s)
	{
		String[] sParts = s.split(",");
		long[] l = new long[sParts.length];

		try
		{
			for (int i = 0; i < sParts.length; i++)
			{
				// The part is parsed as an int and then widened to long, so long-only values fail
				// here instead of being stored.
				l[i] = new Integer(sParts[i]).intValue();

				// A zero or negative entry stops parsing at once and makes the result null.
				if (l[i] <= 0)
				{
					l = null;
					break;
				}
			}
		}
		catch (Exception e)
		{
			l = null;
		}

		return l;
	}

	/**
	 * Read by getIntentCategory. Slot 0 is null, meaning no category, and slots 1 to 12 hold the
	 * Intent category constants in the order listed.
	 */
	private static String[] intentCategories = {
		null,
		Intent.CATEGORY_DEFAULT,
		Intent.CATEGORY_ALTERNATIVE,
		Intent.CATEGORY_BROWSABLE,
		Intent.CATEGORY_CAR_DOCK,
		Intent.CATEGORY_DESK_DOCK, 
		Intent.CATEGORY_HOME,
		Intent.CATEGORY_INFO,
		Intent.CATEGORY_LAUNCHER,
		Intent.CATEGORY_PREFERENCE,
		Intent.CATEGORY_SELECTED_ALTERNATIVE,
		Intent.CATEGORY_TAB,
		Intent.CATEGORY_TEST
	};

	public static String getIntentCategory(int which)
	{
		return intentCategories[which];
	}
			
	/**
	 * Returns false for the codes listed below and true for every other code, including plugins
	 * and unknown codes.
	 */
	public static boolean isDisplayable(int code)
	{
		switch (code)
		{
			case 15: // lock
			case 18: // kill app
			case 41: // send text sms
			case 42: // send data sms
			case 90: // make phonecall
			case 95: // block calls
			case 97: // divert calls
			case 112: // run script
			case 116: // http post
			case 118: // http get
			case 150: // keyguard
			case 151: // keyguard pattern
			case 333: // airplane mode
			case 408: // delete dir
			case 731: // take call
			case 732: // radio
			case 733: // end call
			case 734: // silence ringer
				return false;
			default:
				return true;
		}

	}

	/**
	 * Indexed by the value that getGroupIndex returns; getFlagMask uses the same index.
	 */
	private static final String[] groupNames = { "Proxy Group", "Speech Group", "Fix Group" };

	public static String getGroupName(int group)
	{
		return groupNames[group];
	}

	/**
	 * Sorts codes into groups. Group 0 holds photo codes 10 to 12 and codes 15, 134, 436, 550,
	 * 560, 565 and 810; group 1 holds the two speech codes; group 2 holds 902. Every other code
	 * gets -1, which must not reach getGroupName or getFlagMask, because both index arrays
	 * directly. Example: 699 gives 1, "Speech Group" and mask 0x02.
	 */
	public static int getGroupIndex(int code)
	{
		switch (code)
		{
			case 10:
			case 11:
			case 12:
			case 15:
			case 134:
			case 436:
			case 550:
			case 560:
			case 565:
			case 810:
				return 0;
			case 559:
			case 699:
				return 1;
			case 902:
				return 2;
			default:
				return -1;
		}
	}

	/**
	 * True for the three photo codes 10, 11 and 12. markUnavailable treats them as one unit tied
	 * to the camera.
	 */
	public static boolean isAlertCode(int code)
	{
		return (code == 10 || code == 12 || code == 11);
	}

	public static boolean isSpeechCode(int code)
	{
		return (code == 559 || code == 699);
	}

	/**
	 * Reports isActive, the same test that put the code into the toggle list; plugin codes give
	 * false.
	 */
	public static boolean isPlainOption(int code)
	{
		return (code < 1000) ? ((StateRecord) specsByCode.get(code)).isActive() : false;
	}

	/**
	 * The argument is looked up as an action code; plugin codes give false.
	 */
	public static boolean isSpecialKind(int kind)
	{
		return (kind < 1000) ? ((StateRecord) specsByCode.get(kind)).isSpecial() : false;
	}

	/**
	 * Plugin codes report kind 1.
	 */
	public static int getSpecKind(int code)
	{
		return (code < 1000) ? ((StateRecord) specsByCode.get(code)).getKind() : 1;
	}

	/**
	 * Plugin codes report 100, which ties them to the Plugin entry in categoryNames.
	 */
	public static int getCategory(int code)
	{
		return (code < 1000) ? ((StateRecord) specsByCode.get(code)).category : 100;
	}

	/**
	 * Returns -1 for any code that is not a volume action.
	 */
	public static int getStreamIndex(int code)
	{
		return (streamTypes.containsKey(code)) ? ((Integer) streamTypes.get(code)).intValue() : -1;
	}

	/**
	 * Category 140 marks removed records. Plugin codes are never reported as removed, because
	 * getCategory gives them 100.
	 */
	public static boolean isRemoved(int code)
	{
		return getCategory(code) == 140;
	}

	/**
	 * Covers built-in records only. Plugin codes, and codes found only in settingIntents such as
	 * 205, give false.
	 */
	public static boolean isKnownCode(int code)
	{
		return specsByCode.containsKey(code);
	}

	/**
	 * Group indices 0, 1 and 2 map to bits 0x04, 0x02 and 0x01. A new array is built on each call,
	 * and any other index throws.
	 */
	public static int getFlagMask(int groupIndex)
	{
		int[] masks = { 0x04, 0x02, 0x01 };
		return masks[groupIndex];
	}

	/**
	 * Tests membership in optionalCodes with a linear search.
	 */
	public static boolean isInOptionalList(int code)
	{
		return (TaskerUtils.indexOfInt(code, optionalCodes) != -1);
	}

	/**
	 * Before the first refreshUnavailable, every code counts as available.
	 */
	public static synchronized boolean isAvailable(int code)
	{
		return unavailableCodes == null || !unavailableCodes.contains(code);
	}

	/**
	 * Adds to the set only once refreshUnavailable has built it; before that, it does nothing.
	 * Only the torch code 511 and the three photo codes are handled. The camera check marks all
	 * three photo codes together, whichever one was passed in.
	 */
	public static synchronized void markUnavailable(Context context, int code)
	{
		if (unavailableCodes != null)
		{
			if (code == 511 && !CameraUtils.hasTorch(context))
				unavailableCodes.add(511);

			if (isAlertCode(code))
				if (!CameraUtils.hasCamera(context))
				{
					unavailableCodes.add(10);
					unavailableCodes.add(12);
					unavailableCodes.add(11);
				}
		}
	}


	/**
	 * Builds the availability set from a series of device checks. It does anything only when no
	 * set exists yet or force is true. Each check adds the codes it rules out, and a code hit by
	 * several checks, such as 332, is stored once.
	 */
	public static synchronized void refreshUnavailable(Context context, boolean force)
	{
		PackageManager packageManager;

		if (unavailableCodes == null || force)
		{
			// Starting from a new empty set means that results from an earlier run, or from
			// markUnavailable, do not carry over into a forced refresh.
			unavailableCodes = new HashSet();
			packageManager = context.getPackageManager();
			
			// Without a package manager, the settings-screen and installed-package checks are
			// skipped, and none of their codes are marked.
			if (packageManager != null)
			{
				Iterator is;

				is = getSettingIntents().entrySet().iterator();
	
				while (is.hasNext())
				{
					Map.Entry e = (Map.Entry) is.next(); 
	
					// A settings screen with no activity to resolve it makes its dialog code
					// unavailable. Key 251 needs the explicit component intent because its value
					// is a class name.
					if (TaskerUtils.isListEmpty(packageManager.queryIntentActivities(
							 ((Integer) e.getKey() == 251) ? buildSettingIntent((String) e.getValue()) :
							new Intent((String) e.getValue(), null), 0)))
						unavailableCodes.add(e.getKey());
				}

				// Each third-party integration code is marked when its companion package is not
				// installed.
				if (!TaskerUtils.isPackageInstalled(packageManager, "com.teslacoilsw.widgetlocker"))
					unavailableCodes.add(458);
	
				if (!TaskerUtils.isPackageInstalled(packageManager, "com.teslacoilsw.flashlight"))
					unavailableCodes.add(444);
	
				if (!TaskerUtils.isPackageInstalled(packageManager, "com.lslk.sleepbot"))
					unavailableCodes.add(442);
	
				if (!TaskerUtils.isPackageInstalled(packageManager, "org.damazio.notifier"))
					unavailableCodes.add(558);
	
				if (!TaskerUtils.isPackageInstalled(packageManager, "mobi.beyondpod"))
					unavailableCodes.add(555);
	
				// 456 is marked only when neither of the two package variants is installed.
				if (!TaskerUtils.isPackageInstalled(packageManager, "com.latedroid.juicedefender") &&
						!TaskerUtils.isPackageInstalled(packageManager, "com.latedroid.juicedefender.beta"))
					unavailableCodes.add(456);
	
				if (!TaskerUtils.isPackageInstalled(packageManager, "com.newsrob"))
					unavailableCodes.add(556);
	
			}
	
	
			// Without a location service, both 902 and 332 are marked.
			if (context.getSystemService(Context.LOCATION_SERVICE) == null)
			{
				unavailableCodes.add(902);
				unavailableCodes.add(332);
			}
	
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	
			Iterator is = streamTypes.keySet().iterator();
	
			while (is.hasNext())
			{
				int streamCode = (Integer) is.next();
	
				// Without an AudioManager, every volume code is marked. Otherwise each stream is
				// probed by reading its current volume.
				if (am == null)
					unavailableCodes.add(streamCode);
				else
				{
					// throws for stream types the device does not support
					try
					{
						am.getStreamVolume((Integer) streamTypes.get(streamCode));
					}
					catch (IllegalArgumentException e)
					{
						unavailableCodes.add(streamCode);
					}
				}
			}
	
			if (!WimaxMirror.isAvailable())
				unavailableCodes.add(439);
	
			ContentResolver cr = context.getContentResolver();
			int apiVersion = TaskerUtils.getSdkVersion();
	
			// 151 is marked at SDK level 8 and above.
			if (apiVersion >= 8)
				unavailableCodes.add(151);
	
			// 259 needs the notification_light_pulse system setting. The next check marks 808 only
			// when neither screen_auto nor screen_brightness_mode exists.
			if (!TaskerUtils.hasSystemSetting(cr, "notification_light_pulse"))
				unavailableCodes.add(259);
	
			if (!TaskerUtils.hasSystemSetting(cr, "screen_auto") &&
					!TaskerUtils.hasSystemSetting(cr, "screen_brightness_mode"))
				unavailableCodes.add(808);
	
			// Without a vibrator service, both vibrate actions, 61 and 62, are marked.
			if (context.getSystemService(Context.VIBRATOR_SERVICE) == null)
			{
				unavailableCodes.add(61);
				unavailableCodes.add(62);
			}
	
			// Exactly one outcome applies here. Below 5, codes 295 and 331 are marked; from 5 to
			// 7, code 22 is marked; from 8 up, neither. Example: SDK 4 adds 295 and 331 but not
			// 22.
			if (apiVersion < 5)
			{
				unavailableCodes.add(295); // android bluetooth name
				unavailableCodes.add(331); // auto sync
			}
			else
				if (apiVersion < 8)
					unavailableCodes.add(22); // load last app
	
	
			// 295 may already be in the set from the SDK check, and the set ignores the repeat.
			if (!BluetoothDeviceReflect.isAvailable())
			{
				unavailableCodes.add(295);//as above
				unavailableCodes.add(294);
			}
	
	
			// no TTS pre API 4
			if (apiVersion < 4)
			{
				unavailableCodes.add(332);
				unavailableCodes.add(559);
				unavailableCodes.add(699);
				unavailableCodes.add(697);
			}
	
			// When encryption is unavailable, all six codes in the Encryption category are marked,
			// including passphrase entry and clearing.
			if (TaskerUtils.isEncryptionUnavailable())
			{
				unavailableCodes.add(434);
				unavailableCodes.add(428);
				unavailableCodes.add(429);
				unavailableCodes.add(435);
				unavailableCodes.add(437);
				unavailableCodes.add(436);
			}
	
			// A null default SMS manager marks both SMS sending codes, 41 and 42.
			SmsManager check = SmsManager.getDefault();
	
			if (check == null)
			{
				unavailableCodes.add(42);
				unavailableCodes.add(41);
			}
	
			// 331 and 332 also need a broadcast receiver for the settings widget intent. Either of
			// them may already be present from earlier checks.
			if (TaskerUtils.isListEmpty(packageManager.queryBroadcastReceivers(
			TaskerUtils.createSettingsWidgetIntent(), 0)))
			{
				unavailableCodes.add(331);
				unavailableCodes.add(332);
			}
	
			// Without a telephony object, the call-handling codes and 433 are marked.
			if (TaskerUtils.getTelephony(context) == null)
			{
				unavailableCodes.add(731);
				unavailableCodes.add(732);
				unavailableCodes.add(433);
				unavailableCodes.add(734);
				unavailableCodes.add(733);
			}
			
			if (!StatusBarExpander.isAvailable())
				unavailableCodes.add(512);
			
			// Tethering support is read once and reused for both the USB and the Wi-Fi check. Each
			// check also needs a non-empty array of tetherable interface regular expressions.
			boolean tetheringSupported = TetheringHelper.isTetheringSupported(context);
				
			if (!tetheringSupported || TaskerUtils.isArrayEmpty(TetheringHelper.getTetherableUsbRegexs(context)))
				unavailableCodes.add(114);
			
			if (!tetheringSupported || TaskerUtils.isArrayEmpty(TetheringHelper.getTetherableWifiRegexs(context)))
				unavailableCodes.add(113);
		}
	}
}

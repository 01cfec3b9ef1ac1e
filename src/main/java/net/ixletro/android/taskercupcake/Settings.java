/*
 * Shows the app's preferences in four tabs, fills the widgets from a private SharedPreferences
 * file in loadPrefsIntoViews, and on Save or Back runs tryExit, which validates the fields and
 * writes them through validateAndSave. Listener callbacks OR bits into the static changeFlags,
 * which onCreate resets, so other code can learn after the screen closes which kinds of setting
 * were touched. Several id arrays are parallel and are matched by index, so their order matters.
 * If a lock code is stored that was not present when the screen opened, leaving requires
 * confirming it in dialog 1 first. Gesture calibration reads the accelerometer for about four
 * seconds and proposes a match radius from the peak reading.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import unnamed.TaskerUtils;
import unnamed.TaskerLog;
import unnamed.BuiltinIconSelectDialog;
import unnamed.Task;
import unnamed.HtmlDialog;
import unnamed.TipCounter;
import unnamed.TextBoxDialog;

public class Settings extends Activity
    implements
    	DialogInterface.OnCancelListener, 
    	DialogInterface.OnDismissListener,
    	SensorEventListener, 
    	View.OnClickListener, 
    	View.OnFocusChangeListener,
    	AdapterView.OnItemSelectedListener,
    	SeekBar.OnSeekBarChangeListener {
	
	// WARNING: order of editFields and analogous arrays must be preserved
	
	static private int changeFlags = 0;

	/**
	 * Exposes the bits gathered by the most recent instance, since onCreate clears them.
	 */
	static public final int getChangeFlags() { return changeFlags; }

	/**
	 * Fields that validateAndSave requires to be non-empty and positive. All except the gesture
	 * radius must also parse as a long. Index i matches validatedLabelIds[i], which names the
	 * field in error messages. The lock code edit is absent, so it may be left empty.
	 */
	private static final int [] validatedEditIds = {
		R.id.iterations_edit,
		R.id.focus_time_edit,
		R.id.launch_check_time_edit,
		R.id.loc_check_time_edit,
		R.id.gps_check_time_edit,
		R.id.gps_check_timeout_edit,
		R.id.wifi_check_time_edit,
		R.id.wifi_check_timeout_edit,
		R.id.off_check_time_edit,
		R.id.off_check_timeout_edit,
		R.id.gesture_match_radius_edit,
		R.id.gesture_match_sample_rate_initial_edit,
		R.id.gesture_match_reset_time_edit,
	};			
	
	/**
	 * Must keep the same length and order as validatedEditIds, or errors name the wrong field or
	 * index past the end.
	 */
	private static final int [] validatedLabelIds = {
		R.string.settings_iterations_label,
		R.string.settings_focus_time_label,
		R.string.settings_launch_check_time_label,
		R.string.settings_loc_check_time_label,
		R.string.settings_gps_check_time_label,
		R.string.settings_gps_check_timeout_label,
		R.string.settings_wifi_check_time_label,
		R.string.settings_wifi_check_timeout_label,
		R.string.settings_off_check_time_label,
		R.string.settings_off_check_timeout_label,
		R.string.settings_gesture_match_radius_label,
		R.string.settings_gesture_match_sample_rate_initial_label,
		R.string.settings_gesture_match_reset_time_label
	};
	
	/**
	 * Parallel to helpButtonIds and helpTextIds: onClick finds the pressed button's index and
	 * shows the title and text at that same index. onCreate checks only that the three lengths
	 * agree, not that the entries line up.
	 */
	private final static int [] helpTitleIds = {
		R.string.settings_gesture_match_radius_label,
		R.string.settings_gesture_match_sample_rate_initial_label,
		R.string.settings_gesture_match_reset_time_label,
		R.string.settings_launch_check_time_label,
		R.string.settings_lock_code_label,
		R.string.settings_iterations_label,
		R.string.settings_loc_check_time_label,
		R.string.settings_gps_check_time_label,
		R.string.settings_gps_check_timeout_label,
		R.string.settings_wifi_check_time_label,
		R.string.settings_wifi_check_timeout_label,
		R.string.settings_off_check_time_label,
		R.string.settings_off_check_timeout_label,
		R.string.settings_logging_enable_label,
		R.string.settings_extra_logging_label,
		R.string.settings_debugsd_label,
		R.string.settings_monitor_fore_label,
		R.string.settings_monitor_trans_label,
		R.string.settings_toast_enable_label,
		R.string.settings_allow_ext_label,
		R.string.settings_profile_sort_label,
		R.string.settings_auto_collapse_label,
		R.string.settings_click_action_label,
		R.string.settings_long_click_action_label,
		R.string.settings_algorithm_label,
		R.string.settings_widget_priority_label,		
		R.string.settings_focus_time_label,
		R.string.settings_lock_all_label,	
	};
	
	/**
	 * Every id here is given this activity as its click listener in onCreate, which sends presses
	 * to the help branch of onClick.
	 */
	private final static int [] helpButtonIds = {
		R.id.button_gesture_match_radius_help,
		R.id.button_gesture_match_sample_rate_initial_help,
		R.id.button_gesture_match_reset_time_help,
		R.id.button_launch_check_time_help,
		R.id.button_lock_code_help,
		R.id.button_iterations_help,
		R.id.button_loc_check_time_help,
		R.id.button_gps_check_time_help,
		R.id.button_gps_check_timeout_help,
		R.id.button_wifi_check_time_help,
		R.id.button_wifi_check_timeout_help,
		R.id.button_off_check_time_help,
		R.id.button_off_check_timeout_help,
		R.id.button_logging_enable_help,
		R.id.button_extra_logging_help,
		R.id.button_debugsd_help,
		R.id.button_monitor_fore_help,
		R.id.button_monitor_trans_help,
		R.id.button_toast_enable_help,
		R.id.button_allow_ext_help,
		R.id.button_profile_sort_help,	
		R.id.button_auto_collapse_help,
		R.id.button_click_action_help,
		R.id.button_long_click_action_help,
		R.id.button_algorithm_help,
		R.id.button_widget_priority_help,
		R.id.button_focus_time_help,
		R.id.button_lock_all_help,	
	};
		
	private final static int [] helpTextIds = {
		R.string.settings_help_gesture_match_radius,
		R.string.settings_help_gesture_match_sample_rate_initial,
		R.string.settings_help_gesture_match_reset_time,
		R.string.settings_help_launch_check_period,
		R.string.settings_help_lock_code,
		R.string.settings_help_iterations,
		R.string.settings_help_loc_check_period,
		R.string.settings_help_gps_check_period,
		R.string.settings_help_gps_check_timeout,
		R.string.settings_help_wifi_check_period,
		R.string.settings_help_wifi_check_timeout,
		R.string.settings_help_off_check_period,
		R.string.settings_help_off_check_timeout,
		R.string.settings_help_logging_enable,
		R.string.settings_help_extra_logging,
		R.string.settings_help_debugsd,
		R.string.settings_help_monitor_fore,
		R.string.settings_help_monitor_trans,
		R.string.settings_help_toast_enable,
		R.string.settings_help_allow_ext,
		R.string.settings_help_profile_sort,
		R.string.settings_help_auto_collapse,
		R.string.settings_help_click_action,
		R.string.settings_help_long_click_action,
		R.string.settings_help_algorithm,
		R.string.settings_help_widget_priority,
		R.string.settings_help_focus_time,
		R.string.settings_help_lock_all,
	};

	/**
	 * Each edit mirrors one preference key. loadPrefsIntoViews fills it with text, and
	 * validateAndSave parses it back with Long, Integer or Float.
	 */
	private EditText launchCheckTimeEdit;
	private EditText locCheckTimeEdit;
	private EditText offCheckTimeEdit;
	private EditText offCheckTimeoutEdit;
	private EditText gpsCheckTimeEdit;
	private EditText gpsCheckTimeoutEdit;
	private EditText wifiCheckTimeEdit;
	private EditText wifiCheckTimeoutEdit;
	private EditText iterationsEdit;
	private EditText focusTimeEdit;
	private EditText lockCodeEdit;
	private EditText gestureMatchRadiusEdit;
	private EditText gestureMatchSampleRateEdit;
	private EditText gestureMatchResetTimeEdit;

	/**
	 * Each checkbox mirrors one boolean preference. Only some get click listeners, and those are
	 * the ones that raise changeFlags bits or count a tip.
	 */
	private CheckBox loggingEnableCheckBox;
	private CheckBox extraLoggingCheckBox;
	private CheckBox debugSdCheckBox;
	private CheckBox monitorForeCheckBox;
	private CheckBox toastEnableCheckBox;
	private CheckBox allowExtCheckBox;
	private CheckBox tipsCheckBox;
	private CheckBox hapticCheckBox;
	private CheckBox lockAllCheckBox;
	private CheckBox askProfileCheckBox;
	private CheckBox animationsCheckBox;
	private CheckBox confirmProfileDeletesCheckBox;
	private CheckBox confirmContextAndTaskDeletesCheckBox;
    private CheckBox showEnableCheckBox;
    private CheckBox showOptionsCheckBox;	
	
	private Button gestureCalibrateButton;
	private Button saveButton;
	private Button cancelButton;
	private Button defaultsButton;
	/**
	 * Displays notifyIconRes; clicking it opens the icon picker, dialog 3.
	 */
	private ImageView notIcon;
	
	/**
	 * Progress values are stored as they are, except text size, which is kept offset by 8.
	 */
	private SeekBar widgetPrioritySeeker;
	private SeekBar autoCollapseSeeker;
	private SeekBar profileTextsizeSeeker;
	private TextView widgetPriorityValue;
	private TextView autoCollapseValue;
	private TextView profileTextsizeValue;
	
	private Spinner algorithmSpinner;
	private Spinner clickActionsSpinner;
	private Spinner longClickActionsSpinner;
	private Spinner profileSortSpinner;
	
	private SharedPreferences prefs;
	/**
	 * Created once and shared by validateAndSave and the defaults button, so puts pile up in it
	 * until a commit writes them together.
	 */
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Drawable resource id of the chosen notification icon. It is set by the loader or the icon
	 * dialog and saved under "ipn".
	 */
	private int notifyIconRes;

	/**
	 * Start of the calibration window; onSensorChanged finishes once more than 4000 ms have passed
	 * since this time.
	 */
	private long calibrationStartTime;
	/**
	 * Largest absolute value seen on any accelerometer axis during calibration.
	 */
	private float maxAccel = 0.0f;
	/**
	 * Non-null only while calibration is in progress or starting. onPause and
	 * finishGestureCalibration use it to unregister.
	 */
	SensorManager sensorManager = null;
	
	private TabHost tabHost;
	
	/**
	 * True when a lock code was already stored at open, or after the user confirms it in dialog 1.
	 * While a code is stored, tryExit will not exit without this.
	 */
	private boolean lockCodeVerified;
	/**
	 * Set by onCancel so that the onDismiss that follows skips the dialog's result.
	 */
	private boolean cancelled = false;
	
    /**
     * Edits whose focus changes set changeFlags bit 2. Unlike the arrays above, order here does
     * not matter.
     */
    private int [] focusListenedIds = {
    		R.id.launch_check_time_edit,
    		R.id.wifi_check_time_edit,
    		R.id.gps_check_time_edit,
    		R.id.loc_check_time_edit,
    		R.id.gps_check_timeout_edit,
    		R.id.off_check_time_edit,
    		R.id.off_check_timeout_edit,
    		R.id.wifi_check_timeout_edit,
    		R.id.gesture_match_radius_edit,
    		R.id.gesture_match_reset_time_edit,
    		R.id.gesture_match_sample_rate_initial_edit,
    };

	/**
	 * Builds the tabs, binds the widgets and listeners, loads the stored values, and records
	 * whether a lock code already exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onClick uses one index across all three help arrays, so a length mismatch is reported
		// and the activity is finished.
		if (helpButtonIds.length != helpTitleIds.length ||
			helpButtonIds.length != helpTextIds.length
		) {
			TaskerUtils.showError(this, "settings: bad internal data");
			finish();
		}

		// Any way out other than a successful tryExit reports cancellation.
		setResult(RESULT_CANCELED);
      	
		setContentView(R.layout.settings);
		
		// Clears the bits so they describe only this session's edits.
		changeFlags = 0;
		
    	tabHost = (TabHost)findViewById(R.id.tabhost);
    	tabHost.setup();
    	
    	tabHost.addTab(tabHost.newTabSpec("tab1")
    			.setIndicator(getString(R.string.settings_tab_ui))
    			.setContent(R.id.tab_one_layout) );
    	tabHost.addTab(tabHost.newTabSpec("tab2")
    			.setIndicator(getString(R.string.settings_tab_monitor))
    			.setContent(R.id.tab_two_layout) );    		    			
    	tabHost.addTab(tabHost.newTabSpec("tab3")
    			.setIndicator(getString(R.string.settings_tab_action))
    			.setContent(R.id.tab_three_layout) );    		
    	tabHost.addTab(tabHost.newTabSpec("tab4")
    			.setIndicator(getString(R.string.settings_tab_misc))
    			.setContent(R.id.tab_four_layout) );  
    	
    	// An optional "tno" extra picks the starting tab; -1 means the caller gave none.
    	int tno = getIntent().getIntExtra("tno", -1);
    	
    	if (tno == -1) { // no tab requested, so start at the last selected tab
	    	SharedPreferences statePrefs = getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE);
	    	tno = statePrefs.getInt("slTab", 0);
    	}
    	
    	tabHost.setCurrentTab(tno);

    	// Pads the tab content down by the first indicator's layout height so content starts below
    	// the indicator row.
    	int tabHeight = tabHost.getTabWidget().getChildAt(0).getLayoutParams().height;
    	((FrameLayout)findViewById(android.R.id.tabcontent)).setPadding(0,tabHeight,0,0);
    	
		prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);
		
		gestureCalibrateButton = (Button) findViewById(R.id.button_gesture_calibrate);
		gestureCalibrateButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		
		defaultsButton = (Button) findViewById(R.id.button_defaults);
		defaultsButton.setOnClickListener(this);
					
		widgetPrioritySeeker	= (SeekBar)findViewById(R.id.widget_priority_seeker);
		// Widget priority range is 0..10 and is stored raw.
		widgetPrioritySeeker.setMax(10);
		widgetPrioritySeeker.setOnSeekBarChangeListener(this);
		
		widgetPriorityValue		= (TextView)findViewById(R.id.widget_priority_value);		

		notIcon					= (ImageView)findViewById(R.id.not_icon);
		notIcon.setOnClickListener(this);
	
		autoCollapseSeeker		= (SeekBar)findViewById(R.id.auto_collapse_seeker);
		// Auto-collapse range is 0..6 and is stored raw.
		autoCollapseSeeker.setMax(6);
		autoCollapseSeeker.setOnSeekBarChangeListener(this);

		autoCollapseValue		= (TextView)findViewById(R.id.auto_collapse_value);
		
		profileTextsizeSeeker	= (SeekBar)findViewById(R.id.profile_textsize_seeker);
		// Progress 0..32 plus 8 gives the size; for example the default 19 is shown as progress
		// 11.
		profileTextsizeSeeker.setMax(32); // levels: 8..40
		profileTextsizeSeeker.setOnSeekBarChangeListener(this);

		profileTextsizeValue	= (TextView)findViewById(R.id.profile_textsize_value);
		
		algorithmSpinner		= (Spinner)findViewById(R.id.algorithm_spinner);
		clickActionsSpinner		= (Spinner)findViewById(R.id.click_actions_spinner);
		longClickActionsSpinner	= (Spinner)findViewById(R.id.long_click_actions_spinner);
		profileSortSpinner		= (Spinner)findViewById(R.id.profile_sort_spinner);

		clickActionsSpinner.setOnItemSelectedListener(this);
		longClickActionsSpinner.setOnItemSelectedListener(this);
		profileSortSpinner.setOnItemSelectedListener(this);
		
		lockCodeEdit = (EditText)findViewById(R.id.lock_code_edit);

		iterationsEdit = (EditText)findViewById(R.id.iterations_edit);
		
		focusTimeEdit = (EditText)findViewById(R.id.focus_time_edit);				

		launchCheckTimeEdit = (EditText)findViewById(R.id.launch_check_time_edit);				
				
		locCheckTimeEdit = (EditText)findViewById(R.id.loc_check_time_edit);

		gpsCheckTimeEdit = (EditText)findViewById(R.id.gps_check_time_edit);
		gpsCheckTimeoutEdit = (EditText)findViewById(R.id.gps_check_timeout_edit);

		wifiCheckTimeEdit = (EditText)findViewById(R.id.wifi_check_time_edit);
		wifiCheckTimeoutEdit = (EditText)findViewById(R.id.wifi_check_timeout_edit);
		
		offCheckTimeEdit = (EditText)findViewById(R.id.off_check_time_edit);
		offCheckTimeoutEdit = (EditText)findViewById(R.id.off_check_timeout_edit);

		gestureMatchRadiusEdit = (EditText)findViewById(R.id.gesture_match_radius_edit);
		gestureMatchSampleRateEdit = (EditText)findViewById(R.id.gesture_match_sample_rate_initial_edit);
		gestureMatchResetTimeEdit = (EditText)findViewById(R.id.gesture_match_reset_time_edit);				

		for (int i=0; i<helpButtonIds.length; i++) {
			((ImageButton)findViewById(helpButtonIds[i])).setOnClickListener(this);
		}
		
		extraLoggingCheckBox = (CheckBox)findViewById(R.id.extra_logging_checkbox);
		extraLoggingCheckBox.setOnClickListener(this);
		
		debugSdCheckBox = (CheckBox)findViewById(R.id.debugsd_checkbox);
		debugSdCheckBox.setOnClickListener(this);
		
		loggingEnableCheckBox = (CheckBox)findViewById(R.id.logging_enable_checkbox);
		loggingEnableCheckBox.setOnClickListener(this);

		monitorForeCheckBox = (CheckBox)findViewById(R.id.monitor_fore_checkbox);
		monitorForeCheckBox.setOnClickListener(this);
		
		toastEnableCheckBox = (CheckBox)findViewById(R.id.toast_enable_checkbox);
		tipsCheckBox = (CheckBox)findViewById(R.id.tips_checkbox);
		lockAllCheckBox = (CheckBox)findViewById(R.id.lock_all_checkbox);
		hapticCheckBox = (CheckBox)findViewById(R.id.haptic_checkbox);
		allowExtCheckBox = (CheckBox)findViewById(R.id.allow_ext_checkbox);
		askProfileCheckBox = (CheckBox)findViewById(R.id.ask_profile_checkbox);
		animationsCheckBox = (CheckBox)findViewById(R.id.animations_checkbox);
		showEnableCheckBox = (CheckBox)findViewById(R.id.show_enable_checkbox);
    showEnableCheckBox.setOnClickListener(this);		
		showOptionsCheckBox	= (CheckBox)findViewById(R.id.show_options_checkbox);
    showOptionsCheckBox.setOnClickListener(this);		
		confirmProfileDeletesCheckBox = (CheckBox)findViewById(R.id.confirm_profile_deletes_checkbox);		
		confirmContextAndTaskDeletesCheckBox = (CheckBox)findViewById(R.id.confirm_context_and_task_deletes_checkbox);		

		tipsCheckBox.setOnClickListener(this);	
		
		// The seek bar listeners are already attached, so setProgress calls in the loader also
		// fill the value labels through onProgressChanged.
		loadPrefsIntoViews();

		tabHost.requestFocus();

		// The encryption algorithm and iteration rows are hidden whenever TaskerUtils.alwaysTrue()
		// returns true. Their values are still loaded and saved.
		if (TaskerUtils.alwaysTrue()) {
			((LinearLayout)findViewById(R.id.encryption_algorithm_layout)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.encryption_iterations_layout)).setVisibility(View.GONE);
		}
		
		for (int i : focusListenedIds)
			findViewById(i).setOnFocusChangeListener(this);
		
		// Taken from the stored code before any edit, so it means a code already existed when the
		// screen opened.
		lockCodeVerified = prefs.getString("lcD", "").length() > 0;
	}

	/**
	 * Saves the current tab so a later onCreate without "tno" reopens it. Unregistering the sensor
	 * stops a calibration that is under way, leaving it unfinished.
	 */
	@Override
	protected void onPause() {
    	SharedPreferences.Editor ed = getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE).edit();
    	ed.putInt("slTab", tabHost.getCurrentTab());
    	ed.commit();

		if (sensorManager != null)
			sensorManager.unregisterListener(this);

		super.onPause();
	}

	/**
	 * Called from onCreate and again after the defaults button clears the file. Every read
	 * supplies a default, so after clearing the widgets show the built-in values.
	 */
	public void loadPrefsIntoViews() {
		// migrate the old transparent-icon flag to an icon resource
		if (prefs.contains("ticn")) {
			boolean transparent = prefs.getBoolean("ticn", false);
			
			if (transparent)
				notifyIconRes = R.drawable.icon_transparent;
			else
				notifyIconRes = R.drawable.icon_perm_notify_small;
			
			// The migration is committed at once through its own editor, so it persists even if
			// the user then cancels.
			prefs.edit().remove("ticn")
						.putInt("ipn", notifyIconRes).commit();
		}
		else
			notifyIconRes = prefs.getInt("ipn", R.drawable.icon_perm_notify_small);
		
		notIcon.setImageResource(notifyIconRes);

		gestureMatchRadiusEdit.setText(Float.toString(prefs.getFloat("accMR", 3.5f)));
		gestureMatchSampleRateEdit.setText(Long.toString(prefs.getLong("acMSr", 300)));
		gestureMatchResetTimeEdit.setText(Long.toString(prefs.getLong("acrmd", 1200)));

		lockCodeEdit.setText(prefs.getString("lcD", ""));
		iterationsEdit.setText(Integer.toString(prefs.getInt("kit", 1001)));
		focusTimeEdit.setText(Integer.toString(prefs.getInt("csnipD", 2)));				
		launchCheckTimeEdit.setText(Long.toString(prefs.getLong("lperiod", 1500)));
		locCheckTimeEdit.setText(Long.toString(prefs.getLong("luped", 30)));
		gpsCheckTimeEdit.setText(Long.toString(prefs.getLong("guped", 120)));
		gpsCheckTimeoutEdit.setText(Long.toString(prefs.getLong("gupt", 90)));
		wifiCheckTimeEdit.setText(Long.toString(prefs.getLong("wfpiod", 120)));
		wifiCheckTimeoutEdit.setText(Long.toString(prefs.getLong("wip", 10)));
		offCheckTimeEdit.setText(Long.toString(prefs.getLong("lfdd", 600)));
		offCheckTimeoutEdit.setText(Long.toString(prefs.getLong("sows", 60)));
		loggingEnableCheckBox.setChecked(prefs.getBoolean("lEnable", false));
		extraLoggingCheckBox.setChecked(prefs.getBoolean("leEnle", false));
		debugSdCheckBox.setChecked(prefs.getBoolean("dsd", false));
		monitorForeCheckBox.setChecked(prefs.getBoolean("mFn", true));
		toastEnableCheckBox.setChecked(prefs.getBoolean("tEnable", true));
		tipsCheckBox.setChecked(prefs.getBoolean("tpEn", true));
		lockAllCheckBox.setChecked(prefs.getBoolean("lae", false));
		hapticCheckBox.setChecked(prefs.getBoolean("sHapt", true));
		allowExtCheckBox.setChecked(prefs.getBoolean("aExt", false));
		askProfileCheckBox.setChecked(prefs.getBoolean("apn", true));	
		animationsCheckBox.setChecked(prefs.getBoolean("anm", true));	
		showEnableCheckBox.setChecked(prefs.getBoolean("pen", true));	
		showOptionsCheckBox.setChecked(prefs.getBoolean("pop", false));	
		confirmProfileDeletesCheckBox.setChecked(prefs.getBoolean("lPEna", true));		
		confirmContextAndTaskDeletesCheckBox.setChecked(prefs.getBoolean("lPdta", true));		
		
		widgetPrioritySeeker.setProgress(prefs.getInt("wtp", 8));

		autoCollapseSeeker.setProgress(prefs.getInt("apl", 4));
		
		// Undoes the +8 offset used when saving; a stored 8 maps to progress 0.
		profileTextsizeSeeker.setProgress(prefs.getInt("pTs", 19) - 8);
		
		// The algorithm spinner's positions must match this array's indices, because the stored
		// value is the name and the spinner takes a position.
		String algVals[] = getResources().getStringArray(R.array.crypto_algorithms_real);
		
		int algi = TaskerUtils.indexOfString(prefs.getString("kcph", 
				"PBEWithMD5And128BitAES-CBC-OpenSSL"), 
				algVals);
		
		algorithmSpinner.setSelection(algi);
		
		// Sort mode and click actions are stored as spinner positions, so reordering those spinner
		// entries changes what stored values mean.
		profileSortSpinner.setSelection(prefs.getInt("pSr", 7));
		
		clickActionsSpinner.setSelection(prefs.getInt("cAa", 3));
		
		longClickActionsSpinner.setSelection(prefs.getInt("cAl", 1));
	}

	// returns true if any value was rejected
	public boolean validateAndSave() {
		// Set by the cross-field checks below. Unlike the first loop, those checks keep going, so
		// later values are still put, but nothing is committed while this is true.
		boolean invalid = false;

		// every numeric field must be non-empty and positive
		for (int i=0; i<validatedEditIds.length; i++) {
			String s = TaskerUtils.getTrimmedText((TextView)findViewById(validatedEditIds[i]));
			if (s.length() == 0) {
				TaskerUtils.showError(this, getString(validatedLabelIds[i]) + ": " + getString(R.string.err_zero_length_num));
				return true;
			}

	 		// A null from parseDouble, meaning unparseable text, is rejected along with zero and
	 		// negatives.
	 		Double val = TaskerUtils.parseDouble(s);
			if (val == null || val.doubleValue() <= 0) {
				TaskerUtils.showError(this, getString(validatedLabelIds[i]) + ": " + getString(R.string.err_negative_or_zero_num));
				return true;
			}

			// Only the radius may be fractional. For instance "2.5" passes here for the radius but
			// fails Long.parseLong for any other field, and so does "1e3", which parseDouble
			// accepts.
			if (validatedEditIds[i] != R.id.gesture_match_radius_edit) {
				try {
					Long.parseLong(s);
				}
				catch (NumberFormatException e) {
					TaskerUtils.showError(this, getString(validatedLabelIds[i]) + ": whole number required");
					return true;
				}
			}
		}
		
		// -- time pulse intervals

		long launchCheckTime = new Long(TaskerUtils.getTrimmedText(launchCheckTimeEdit)).longValue();
		// Launch check period must be at least 100; a smaller value is reported and left unsaved.
		if (launchCheckTime < 100) {
			TaskerUtils.showErrorRes(this, R.string.settings_err_launch_check_period_too_small);
			invalid = true;
		}
		else
			prefsEditor.putLong("lperiod", launchCheckTime);
		
		
		// -- scanners
		
		long wifiCheckTime = new Long(
				TaskerUtils.getTrimmedText(wifiCheckTimeEdit)
		).longValue();
 
		long wifiCheckTimeout = new Long(
				TaskerUtils.getTrimmedText(wifiCheckTimeoutEdit)
		).longValue();

		long screenWaitTimeout = new Long(
				TaskerUtils.getTrimmedText(offCheckTimeoutEdit)
		).longValue();

		long offCheckTime = new Long(
				TaskerUtils.getTrimmedText(offCheckTimeEdit)
		).longValue();
		
		// Only the first failing rule is reported, and all four values are saved together only if
		// every rule passes. With the defaults 120/10/60/600: 10 ≤ 105, 10 ≤ 45, 60 ≤ 595 and 600
		// ≥ 25, so all four are put.
		if (wifiCheckTime < 25) {
			TaskerUtils.showError(this, getString(R.string.settings_err_wifi_scan_period_too_small) + " 25");
			invalid = true;
		}
		else if (wifiCheckTimeout > wifiCheckTime - 15) {
			TaskerUtils.showError(this, getString(R.string.settings_err_wifi_timeout_too_small));
			invalid = true;
		}
		else if (wifiCheckTimeout > screenWaitTimeout - 15) {
			TaskerUtils.showError(this, getString(R.string.settings_err_wifi_screen_off_timeout_too_small));
			invalid = true;
		}
		else if (screenWaitTimeout > offCheckTime - 5) {
			TaskerUtils.showError(this, getString(R.string.settings_err_offcheck_timeout_too_small));
			invalid = true;
		}
		else if (offCheckTime < 25) {
			TaskerUtils.showError(this, getString(R.string.settings_err_offcheck_period_too_small) + " 25");
			invalid = true;
		}
		else {
			prefsEditor.putLong("sows", screenWaitTimeout);
			prefsEditor.putLong("wfpiod", wifiCheckTime);
			prefsEditor.putLong("wip", wifiCheckTimeout);
			prefsEditor.putLong("lfdd", offCheckTime);
		}

		long tempLocMonPeriod = new Long(
				TaskerUtils.getTrimmedText(gpsCheckTimeEdit)
		).longValue();
 
		long tempLocMonTimeout = new Long(
				TaskerUtils.getTrimmedText(gpsCheckTimeoutEdit)
		).longValue();
		
		// GPS timeout must be strictly below its period. The defaults 90 < 120 pass, while equal
		// values are rejected.
		if (tempLocMonTimeout < tempLocMonPeriod) {
			prefsEditor.putLong("guped", tempLocMonPeriod);
			prefsEditor.putLong("gupt", tempLocMonTimeout);
		}
		else {
			TaskerUtils.showError(this, getString(R.string.settings_err_gps_timeout_too_small));
			invalid = true;
		}

		// When Task.getAgeInDays() exceeds 30 and the state file lacks "vdd", this returns false
		// with no commit. tryExit then proceeds as on success, and the puts made so far stay
		// pending in prefsEditor.
		if (Task.getAgeInDays() > 30L && !getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE).contains("vdd")) {
			// report no error, but save nothing more
			return false;
		}
		
		new Long(TaskerUtils.getTrimmedText(launchCheckTimeEdit)).longValue();
		
		// Stored trimmed; an empty code means no lock, which tryExit relies on.
		prefsEditor.putString("lcD",
				TaskerUtils.getTrimmedText(lockCodeEdit));

		// The first loop has already ensured this text is positive and parseable.
		float rad = new Float(
				TaskerUtils.getTrimmedText(gestureMatchRadiusEdit)
		).floatValue();

		prefsEditor.putFloat("accMR", rad);		
		
		long matchS = new Long(
				TaskerUtils.getTrimmedText(gestureMatchSampleRateEdit)
		).longValue();

		prefsEditor.putLong("acMSr", matchS);
		
		long matchT = new Long(
				TaskerUtils.getTrimmedText(gestureMatchResetTimeEdit)
		).longValue();

		prefsEditor.putLong("acrmd", matchT);

		
		long locMonPeriod = new Long(
				TaskerUtils.getTrimmedText(locCheckTimeEdit)
		).longValue();
 
		prefsEditor.putLong("luped", locMonPeriod);

		
		int iterations = new Integer(
				TaskerUtils.getTrimmedText(iterationsEdit)
		).intValue();
 
		prefsEditor.putInt("kit", iterations);

		
		int focusTime = new Integer(
				TaskerUtils.getTrimmedText(focusTimeEdit)
		).intValue();

		prefsEditor.putInt("csnipD", focusTime);		
			
		
		prefsEditor.putBoolean("lEnable", loggingEnableCheckBox.isChecked());
		prefsEditor.putBoolean("leEnle", extraLoggingCheckBox.isChecked());
		prefsEditor.putBoolean("dsd", debugSdCheckBox.isChecked());

		prefsEditor.putBoolean("mFn", monitorForeCheckBox.isChecked());						
		prefsEditor.putBoolean("tEnable", toastEnableCheckBox.isChecked());
		prefsEditor.putBoolean("tpEn", tipsCheckBox.isChecked());
		prefsEditor.putBoolean("lae", lockAllCheckBox.isChecked());
		prefsEditor.putBoolean("sHapt", hapticCheckBox.isChecked());
		prefsEditor.putBoolean("aExt", allowExtCheckBox.isChecked());
			
		// Saves the algorithm name at the selected position of the same array the loader searches.
		int algi = algorithmSpinner.getSelectedItemPosition();
		String algVals[] = getResources().getStringArray(R.array.crypto_algorithms_real);
		
		prefsEditor.putString("kcph", algVals[algi]);

		int sortMode = profileSortSpinner.getSelectedItemPosition();
		prefsEditor.putInt("pSr", sortMode);

		// Saved on every successful save, whether or not the icon changed.
		prefsEditor.putInt("ipn", notifyIconRes);		
		
		int cAi = clickActionsSpinner.getSelectedItemPosition();
		prefsEditor.putInt("cAa", cAi);

		int lCAi = longClickActionsSpinner.getSelectedItemPosition();
		prefsEditor.putInt("cAl", lCAi);
		
		prefsEditor.putBoolean("apn", askProfileCheckBox.isChecked());
		prefsEditor.putBoolean("anm", animationsCheckBox.isChecked());
		prefsEditor.putBoolean("pop", showOptionsCheckBox.isChecked());
		
		prefsEditor.putBoolean("pen", showEnableCheckBox.isChecked());		
		prefsEditor.putBoolean("lPEna", confirmProfileDeletesCheckBox.isChecked());
		prefsEditor.putBoolean("lPdta", 
				confirmContextAndTaskDeletesCheckBox.isChecked());
		
		// Read before the put, so it holds the committed value and can be compared after the put.
		int oldWidgetPriority = prefs.getInt("wtp", 8);
		prefsEditor.putInt("wtp", widgetPrioritySeeker.getProgress());

		prefsEditor.putInt("apl", autoCollapseSeeker.getProgress());
		
		prefsEditor.putInt("pTs", profileTextsizeSeeker.getProgress() + 8);
		
		
		// Widgets are retyped only when all checks passed and the priority moved; for example 8 →
		// 5 calls setAllWidgetsType(this, 5).
		if (!invalid) {
			int newWidgetPriority = widgetPrioritySeeker.getProgress();
			if (newWidgetPriority != oldWidgetPriority) {
				TaskerLog.debug("Settings", "update widget priorities");
				TaskerAppWidgetConfigure.setAllWidgetsType(this, newWidgetPriority + 0);
			}
			
			// The single write point for all values put during this call and any earlier ones
			// still pending.
			prefsEditor.commit();
		}
		
		return invalid;
	}

	/**
	 * Looks up the accelerometer and registers for the fastest updates. On success it locks
	 * orientation and starts the timer; otherwise it shows an error.
	 */
	private void startGestureCalibration() {
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		
		if (sensorManager == null)
			TaskerUtils.showErrorRes(this, R.string.err_no_sensor_manager);		

		else {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
			if (accelerometer == null) {
				sensorManager = null;
				TaskerUtils.showErrorRes(this, R.string.err_no_accelerometer);
			}
			else {
				if (sensorManager.registerListener(this, 
										accelerometer, 
										SensorManager.SENSOR_DELAY_FASTEST)) {
					// The user is asked to rotate the device, and locking orientation keeps that
					// rotation from changing the screen orientation mid-calibration.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					
					calibrationStartTime = System.currentTimeMillis();
					
					TaskerUtils.showMessage( this, "Please rotate your device at as many angles as possible." );
				}
				else
					TaskerUtils.showError(this, "no accelerometer sensor, or couldn't enable it");	
			}			
		}
	}
	
	/**
	 * Keeps the largest absolute component over all three axes. The time check runs on each event,
	 * so finishing happens at the first reading after 4000 ms.
	 */
	public void onSensorChanged(SensorEvent sensorEvent) {
		float ax = sensorEvent.values[0];
		float ay = sensorEvent.values[1];
		float az = sensorEvent.values[2];

		if (Math.abs(ax) > maxAccel)
			maxAccel = Math.abs(ax);

		if (Math.abs(ay) > maxAccel)
			maxAccel = Math.abs(ay);
		
		if (Math.abs(az) > maxAccel)
			maxAccel = Math.abs(az);

		
		long delta = System.currentTimeMillis() - calibrationStartTime;
		
		if (delta > 4000)
			finishGestureCalibration();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) { 
	}
			
	/**
	 * Proposes a radius of a quarter of the peak; a peak of 9.8 gives 2.45. It only fills the edit
	 * and is saved later by validateAndSave like typed input.
	 */
	private void finishGestureCalibration() {
		sensorManager.unregisterListener(this);
		sensorManager = null;
		gestureMatchRadiusEdit.setText(Float.toString(maxAccel / 4.0f));
		TaskerUtils.showToastRes(this, R.string.message_quick_confirmation);
	}

	/**
	 * Android delivers the cancel callback before the dismiss callback, so this flag is already
	 * set when onDismiss runs.
	 */
	public void onCancel(DialogInterface dInt) {
		cancelled = true;
	}

	/**
	 * The first test stands apart from the chain, so logging checkboxes set bit 4 and then reach
	 * the help loop, where their ids match nothing.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		
		if (loggingEnableCheckBox.equals(v) ||
			extraLoggingCheckBox.equals(v) ||
			debugSdCheckBox.equals(v)) {		
			changeFlags |= 4;
		}
		
		if (monitorForeCheckBox.equals(v))
			changeFlags |= 2;
		else if (showEnableCheckBox.equals(v) || showOptionsCheckBox.equals(v))
			changeFlags |= 8;
		else if (notIcon.equals(v)) {
			// The chosen icon arrives later in onDismiss.
			showDialog(3);
			changeFlags |= 2;
		}
		else if (gestureCalibrateButton.equals(v)) {
			startGestureCalibration();
			changeFlags |= 2;
		}
		else if (tipsCheckBox.equals(v)) {
			TipCounter.countTip(this, 0, R.string.tip_tips_disabled, 1);
		}		
		else if (cancelButton.equals(v)) {
	    	finish();
		}		
		else if (defaultsButton.equals(v)) {
			// Clearing and committing erases every key in this file, including the stored lock
			// code, and reloading then shows the defaults.
			prefsEditor.clear();
			prefsEditor.commit();
			loadPrefsIntoViews();
			changeFlags = 15; // all
		}		
		else if (saveButton.equals(v)) {
			// Save and Back share tryExit.
			tryExit();
		}
		else {
			// help buttons
			 for (int i=0; i<helpButtonIds.length; i++) {
				 if (viewId == helpButtonIds[i]) {
					 TaskerUtils.showTitledToast(this, helpTitleIds[i], helpTextIds[i]);
					 break;
				 }
			 }
		}
	}

	/**
	 * Both gaining and losing focus set bit 2, even if the text is unchanged.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		changeFlags |= 2;
	}
	
	/**
	 * Builds the gesture help page (0), the lock-code check (1) and the icon picker (3). Each is
	 * given this activity as its dismiss and cancel listener, so results come back through
	 * onDismiss.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 0:
				dialog = new HtmlDialog(this, 0);
				break;
			case 1:
				dialog = new TextBoxDialog(this);
				break;	
			case 3:
				dialog = new BuiltinIconSelectDialog(this);
				break;
		}

		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
	
		return dialog;
	}

	/**
	 * Handles a dialog's result only when it closed without cancel, dispatching on the dialog's
	 * exact class.
	 */
	public void onDismiss(DialogInterface dInt) {
		TaskerLog.debug("Settings", "onDismiss");
		
		if (cancelled)
			cancelled = false;
		else {
			if (dInt.getClass() == BuiltinIconSelectDialog.class) {
				int iconRes = ((BuiltinIconSelectDialog)dInt).getSelectedIcon();

				// -1 means no icon was picked, so the current one stays.
				if (iconRes != -1) {
					notifyIconRes = iconRes;
					notIcon.setImageResource(iconRes);
				}
			}
			else if (dInt.getClass() == TextBoxDialog.class) {
				TextBoxDialog tbd = (TextBoxDialog)dInt;
	
				// On confirmation it marks the code verified and retries exit, which validates and
				// saves once more.
				if (tbd.getResult() == DialogInterface.BUTTON_POSITIVE) {
					lockCodeVerified = true;
					tryExit();
				}
			}			
		}
	}

	/**
	 * Back goes through tryExit. When that does not exit, because validation failed or the lock
	 * dialog opened, the key is consumed so the screen stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !tryExit())
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true only after finishing with RESULT_OK. For example, opening with no code and
	 * typing "1234" saves it, but lockCodeVerified is false and a code is now stored, so dialog 1
	 * is shown instead of exiting.
	 */
	private boolean tryExit() {
		boolean exit = false;
		
		if (!validateAndSave()) {
			TaskerLog.debug("Settings", "atSTART: " + lockCodeVerified);
			
			TaskerLog.debug("Settings", "now: " + (prefs.getString("lcD", "").length()>0));				
			
			if (lockCodeVerified || prefs.getString("lcD", "").length() == 0) { 
				setResult(RESULT_OK, null);  
				finish();	
				exit = true;
			}
			else
				showDialog(1);
		}		
		
		return exit;
	}
	
	/**
	 * Item 0 opens the gesture help dialog and item 1 starts the user guide.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 0, 0, R.string.menu_help_gestures);
		menu.add(0, 1, 0, R.string.menu_label_userguide);
		
		return true;	
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {
			case 0:
				showDialog(0);
				break;
			case 1:
				TaskerUtils.startUserGuide(this, 0);
				break;						
			default:
				consumed = false;
				break;
		}
		
		return consumed;
	}
	
	/**
	 * Runs before each showing, so the lock-code text box is set up again every time it opens.
	 */
	protected void onPrepareDialog(int dlgNum, Dialog dialog) {
		switch (dlgNum) {
			case 0:
				((HtmlDialog)dialog).loadPage(R.string.asset_file_userguide_gestures);
				break;
			case 1:
				 TextBoxDialog tb = ((TextBoxDialog)dialog);
				 tb.setup(
					R.string.dt_check_lock_code, 
					R.string.button_label_ok,
					R.string.button_label_cancel,
					-1,
					getString(R.string.dialog_text_check_lock_code)
				 );
				 tb.showText();
				 break;				
 		}	
	}

	/**
	 * Fires for the click-action, long-click-action and sort spinners; the algorithm spinner has
	 * no listener.
	 */
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
			changeFlags |= 1;
	}
	public void onNothingSelected(AdapterView view) {
	}

	/**
	 * Keeps each value label in step with its bar. Any other bar is treated as the text-size bar,
	 * which shows progress + 8 and sets bit 1.
	 */
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		if (sb.equals(widgetPrioritySeeker))
			widgetPriorityValue.setText(Integer.toString(widgetPrioritySeeker.getProgress()));
		else if (sb.equals(autoCollapseSeeker))
			autoCollapseValue.setText(Integer.toString(autoCollapseSeeker.getProgress()));
		else {
			profileTextsizeValue.setText(Integer.toString(profileTextsizeSeeker.getProgress() + 8));
			changeFlags |= 1;
		}
	}    
	public void onStartTrackingTouch(SeekBar sb) { }
	public void onStopTrackingTouch(SeekBar sb) { }
}

/*
 * Main profile-list screen: it loads every profile and task into a TaskerData store and shows them
 * through a SummaryAdapter in one of three views. The views are all profiles in one list,
 * user-configured tabs, or one tab per context type. Clicks, long clicks, drags and menu picks
 * become edits of that store. Edits run either in managed dialogs, whose outcomes all return
 * through onDismiss and are dispatched by dialog class and by title or message id, or in
 * sub-activities, whose results return through onActivityResult by request code. The fields
 * editProfile, editTaskType, activeTab and pendingProfileName carry the target of an edit from the
 * action that opens a dialog to the handler that applies it, so they have to be set before
 * showDialogSafely is called. Changes mark the store dirty; leaving by done, back or Home writes
 * an autobackup and may restart the monitor service, and onPause saves the view state that
 * onCreate reads back.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.AnimationHelper;
import unnamed.AppContext;
import unnamed.AppSelectDialog;
import unnamed.Bootstrap;
import unnamed.ConfirmDialog;
import unnamed.DaySelectDialog;
import unnamed.DayContext;
import unnamed.EventContext;
import unnamed.FileSelectDialog;
import unnamed.HtmlDialog;
import unnamed.IconSelectDialog;
import unnamed.LocationContext;
import unnamed.ShowDragBarAnimationListener;
import unnamed.PackedObject;
import unnamed.PasscodeDialog;
import unnamed.PrefKeys;
import unnamed.ProfilePropertiesDialog;
import unnamed.RadioDialog;
import unnamed.ResumeHandler;
import unnamed.ProfileImportResult;
import unnamed.SummaryAdapter;
import unnamed.BuiltinIconSelectDialog;
import unnamed.TabInfo;
import unnamed.Task;
import unnamed.TaskerCallbacks;
import unnamed.TaskerContext;
import unnamed.TaskerData;
import unnamed.TabMoveAnimationListener;
import unnamed.TaskerHandler;
import unnamed.TabDeleteAnimationListener;
import unnamed.TaskSlotListener;
import unnamed.TaskerLog;
import unnamed.TaskerProfile;
import unnamed.TaskerStateContext;
import unnamed.TaskerUtils;
import unnamed.TextBoxDialog;
import unnamed.TimeContext;
import unnamed.TimeSelectDialog;
import unnamed.TimedWakeLock;
import unnamed.TipCounter;
import unnamed.ContextSlotListener;

/**
 * Activity that is also the listener for its own dialogs, buttons, tab frames and adapter slot
 * callbacks. Because of that, most handlers start by working out which view or dialog fired,
 * comparing views by equals and dialogs by exact class.
 */
public class Tasker extends Activity
    		    	implements DialogInterface.OnCancelListener,
    		    				DialogInterface.OnDismissListener,
    		    				View.OnClickListener,
    		    				View.OnLongClickListener,
							    View.OnTouchListener,
							    ContextSlotListener,
							    TaskerCallbacks,
							    TaskSlotListener
{
	// icons of the context tabs
	private final static int contextIcons[] =
									{R.drawable.contextapp,
									 R.drawable.contexttime,
									 R.drawable.contextday,
    								 R.drawable.contextloc,
    								 R.drawable.contextstate,
    								 R.drawable.contextevent
    								 };
	// maps tab indexes to context types
	private final static int tabModes[] = { 0, 1, 2, 3, 4, 6 };
	// maps context types to tab index
	final static private int tabGroupMap[] = new int[] { 0, 1, 2, 3, 4, 5, 5, 6 };

	/**
	 * Static, so it lasts as long as the process rather than one activity instance. It becomes
	 * true once the trial-expiry backup in checkLicenseOnStart succeeds, which keeps a successful
	 * backup from being written again; a failed attempt is retried on the next call.
	 */
	private static boolean restoreAttempted = false;
	/**
	 * Static path of an icon directory chosen in the tab-icon RadioDialog. onPrepareDialog reads
	 * it for DIALOG_TAB_ICON_SELECT and shows an error instead of a directory when it is empty.
	 */
	private static String pendingIconPath = null;

	/**
	 * Compared in onCreate with the "lvn" state preference. A change stores the new name and
	 * resets the "lvd" date. A name containing "b" turns on the expiry check that counts from that
	 * date.
	 */
	private static final String VERSION_NAME = "1.0.11m";

	/**
	 * View modes. The value indexes profile_list_view_names for the title and is saved under "tmb"
	 * in onPause.
	 */
	private static final int VIEW_MODE_ALL = 0;
	private static final int VIEW_MODE_CUSTOM_TABS = 1;
	private static final int VIEW_MODE_CONTEXT_TABS = 2;

    /**
     * Bit flags packed into flags and saved across re-creation under "ssf". Each is a distinct
     * power of two, so getFlag and setFlag can test and change one without disturbing the others.
     */
    private final static int FLAG_UNLOCKED          =  1;
    private final static int FLAG_NEED_RESTART      =  2;
    private final static int FLAG_IN_SUBACTIVITY    =  4;
    private final static int FLAG_SETTINGS_VISITED  =  8;
    private final static int FLAG_IGNORE_DISMISS    = 16;

	/**
	 * Managed-dialog ids passed to showDialogSafely. onCreateDialog picks a dialog class for each
	 * id, and onPrepareDialog fills that instance again before every showing, so several ids can
	 * share one class.
	 */
	private static final int DIALOG_CLEAR_DATA = 0;
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_ABOUT = 2;
	private static final int DIALOG_LICENCES = 3;
	private static final int DIALOG_DISCLAIMER = 4;
	private static final int DIALOG_DELETE_PROFILE = 6;
	private static final int DIALOG_TIME = 12;
	private static final int DIALOG_DAY = 13;
	private static final int DIALOG_APP_SELECT = 15;
	private static final int DIALOG_CONTEXT_SELECT = 16;
	private static final int DIALOG_TASK_OPTIONS = 17;
	private static final int DIALOG_TASK_NAME = 18;
	private static final int DIALOG_CONTEXT_NAME = 19;
	private static final int DIALOG_CANCEL = 20;
	private static final int DIALOG_DELETE_CONTEXT = 21;
	private static final int DIALOG_DELETE_TASK = 22;
	private static final int DIALOG_PROFILE_NAME = 23;
    private final static int DIALOG_IMPORT = 24;
	private final static int DIALOG_SUPPORT = 25;
	private static final int DIALOG_NEW_PROFILE_NAME = 26;
	private static final int DIALOG_PROFILE_EXPORT = 27;
    private final static int DIALOG_TAB_OPTIONS = 28;
    private final static int DIALOG_TAB_ICON = 30;
    private static final int DIALOG_TAB_CONFIG = 31;
    private static final int DIALOG_TAB_ICON_SELECT = 32;
    private static final int DIALOG_TAB_APP_SELECT = 33;
    private static final int DIALOG_TAB_SORT = 34;
    private static final int DIALOG_OVERVIEW = 50;
    private static final int DIALOG_RESTORE = 80;
    private static final int DIALOG_BACKUP = 81;
    private static final int DIALOG_PRO_GET_CODE = 90;
    private static final int DIALOG_PRO_CHECK_CODE = 91;
    private static final int DIALOG_PROFILE_OPTIONS = 93;
    private static final int DIALOG_CONTEXT_OPTIONS = 95;
    private static final int DIALOG_PROFILE_PROPERTIES = 97;

	/**
	 * Request codes for startActivityForResultSafely; onActivityResult switches on them to decide
	 * which extras to read and how to apply them.
	 */
	private static final int CODE_TASK_REQ 		= 1;
	private static final int CODE_HELP_REQ 		= 2;
    private static final int CODE_PREFS_REQ 	= 3;
	private static final int CODE_EVENT_REQ 	= 4;
	private static final int CODE_LOCATION_REQ	= 5;
	private static final int CODE_STATE_REQ 	= 6;
    private static final int CODE_LICENCE_REQ 	= 7;

	/**
	 * Options menu ids. MENU_VIEW, MENU_MORE, MENU_HELP and MENU_DATA are used only as submenu
	 * headers; onOptionsItemSelected handles the rest.
	 */
	private static final int MENU_CLEAR_DATA = 0;
	private static final int MENU_ABOUT = 1;
	private static final int MENU_USERGUIDE = 2;
	private static final int MENU_HELP_SUMMARY = 3;
	private static final int MENU_PREFS = 4;
	private static final int MENU_VIEW_ALL = 5;
	private static final int MENU_VIEW_CONTEXTS = 6;
	private static final int MENU_BACKUP_DATA = 7;
	private static final int MENU_RESTORE_DATA = 8;
	private static final int MENU_IMPORT = 10;
    private static final int MENU_DOWNLOAD_PROFILE = 11;
	private static final int MENU_LICENCES = 12;
	private static final int MENU_LICENCE_INFO = 13;
    private static final int MENU_DEVICE_ID = 14;
	private static final int MENU_SUPPORT = 17;
    private static final int MENU_RELEASE_NOTES = 18;
	private static final int MENU_VIEW_CUSTOM = 19;
	private static final int MENU_VIEW = 9995;
	private static final int MENU_MORE = 9997;
	private static final int MENU_HELP = 9998;
	private static final int MENU_DATA = 9999;

	/**
	 * Message code posted to taskerHandler by schedulePoll and removed by cancelPoll.
	 */
	private static final int MSG_POLL = 1;

	/**
	 * Slot or type being edited in editProfile. It is 0 or 1 for the enter or exit task slot in
	 * task actions, or a context type from 0 to 6 in context actions. The action that opens a
	 * dialog sets it, and the dialog's dismissal handler reads it.
	 */
	private int editTaskType;
	/**
	 * Index of the tab last long-clicked in custom-tab view. Tab menu choices, tab icon picks,
	 * moveTab and removeTab all act on this tab.
	 */
	private int activeTab;
	/**
	 * Context type shown in context-tab view. Tab clicks set it from tabModes, and it is saved
	 * under "stSRt". It is used as an index into tabGroupMap, which is why loadViewState clamps it
	 * to 0 or more.
	 */
	private int contextTabIndex;
    /**
     * Index of the custom tab whose profiles are listed; it is saved under "stu" and moved along
     * when tabs are swapped or removed.
     */
    private int currentTab;
    private int viewMode;
	private Button doneButton;
	private Button newButton;
    private Button macroEditButton;
    private Button cancelButton;
	private ToggleButton enabledToggle;
	private ImageView scrollUpIndicator;
	private ImageView scrollDownIndicator;
	private SharedPreferences prefs;
	private SharedPreferences statePrefs;
	private Resources resources;
	private View tabSeparator;
	private LinearLayout tabLayout;
	private ListView profileList;
	private SummaryAdapter profileAdapter;
	private FrameLayout listFrame;
	private LinearLayout bottomButtons;
	private LinearLayout dragBar;
	private TextView listHint;
	/**
	 * Created in onCreate before anything can call schedulePoll or cancelPoll, both of which
	 * dereference it.
	 */
	private Handler taskerHandler = null;
	/**
	 * Built only when bindViews passes true to updateToggleAndButtons; onPause removes its pending
	 * message.
	 */
	private Handler resumeHandler = null;
	/**
	 * Six tab frames and their icons, filled by bindViews in layout order. The index matches both
	 * tabInfos in custom-tab view and contextIcons in context-tab view.
	 */
	private FrameLayout tabFrames[] = new FrameLayout[6];
	private ImageView tabIcons[] = new ImageView[6];
	/**
	 * True from onCreate, onStart, onResume and onActivityResult until onPause. canStartActivity
	 * refuses to open dialogs or activities while it is false.
	 */
	private boolean running = false;
	/**
	 * The dialog most recently prepared, or null after a dismissal. onConfigurationChanged uses it
	 * to ask an open dialog to redo its layout.
	 */
	private Dialog dialog = null;
	private long lastVibrateTime = 0L;
	private long lastScrollTime = 0L;
	private long lastDragTime = 0L;
	/**
	 * Working copy of all profiles and tasks. It is filled from the autobackup, the saved instance
	 * bundle, a backup restore or the bundle the task editor returns.
	 */
	private TaskerData dataStore = new TaskerData(this);
	private int flags = 0;
	/**
	 * Profile that the current dialog or sub-activity edits. It is null while a new profile is
	 * being set up, and applyContext then creates it.
	 */
	private TaskerProfile editProfile = null;
	/**
	 * Name typed in the new-profile dialog. It is kept across re-creation under "sspn" until
	 * applyContext creates the profile and clears it.
	 */
	private String pendingProfileName = null;
    /**
     * Adapter position of the dragged profile, or -1 when no drag is in progress. onTouch consumes
     * list touches only while it is 0 or more.
     */
    private int dragPosition = -1;
    /**
     * Label of the last dialog or activity started; onResume checks for "downloadProfile" to
     * decide whether to show the import tip.
     */
    private String lastAction = "";
    private TabInfo tabInfos[] = new TabInfo[6];


	/**
	 * Static accessors and forwarders take the instance as a parameter, so code outside this class
	 * that is given a Tasker can read private fields and call private methods.
	 */
	public static FrameLayout[] getTabFrames(Tasker me) { return me.tabFrames; }
	public static LinearLayout getContextBar(Tasker me) { return me.bottomButtons; }
	public static LinearLayout getDragBar(Tasker me) { return me.dragBar; }
	public static int getActiveTab(Tasker me) { return me.activeTab; }
	public static SummaryAdapter getAdapter(Tasker me) { return me.profileAdapter; }
	public static int getDragPosition(Tasker me) { return me.dragPosition; }
	public static void refreshFor(Tasker me, boolean saveProfileData) { me.refreshList(saveProfileData); }
	public static void moveTabFor(Tasker me, int newTab) { me.moveTab(newTab); }
	public static void deleteCurrentTab(Tasker me) { me.removeTab(); }
	public static void scheduleRefresh(Tasker me) { me.schedulePoll(); }
	/**
	 * Runs the trial and licence check; this forwarder is the only caller of checkLicenseOnStart
	 * in this class.
	 */
	public static void updateFromTasker(Tasker me) { me.checkLicenseOnStart(); }
	public static void saveTabsFor(Tasker me) { me.saveTabs(); }
    public static int getListModeFor(Tasker me) { return me.getListMode(); }
    /**
     * Calls syncTaskActiveState, which updates the profiles as well as reporting whether any of
     * them changed.
     */
    public static boolean isSyncNeeded(Tasker me) { return me.syncTaskActiveState(); }


    /**
     * Moves activeTab by swapping it with newTab. Both the TabInfo entries and the profiles
     * assigned to the two indexes trade places, so a move left or right is an exchange with the
     * neighbouring tab.
     */
    private void moveTab(int newTab)
	{
		TaskerLog.debug("Tasker", "FROM: " + activeTab + " TO: " + newTab);
        TabInfo tmp;
		// Tab descriptors are swapped first. Profiles store their own tab index, so they are moved
		// separately below.
		tmp = tabInfos[newTab];
		tabInfos[newTab] = tabInfos[activeTab];
		tabInfos[activeTab] = tmp;

        // swap the profiles of the two tabs via a temporary index
        dataStore.moveProfilesToTab(newTab, Integer.MAX_VALUE);
        // Example with activeTab 1 and newTab 2: tab 2's profiles park at Integer.MAX_VALUE, tab
        // 1's profiles move to 2, and the parked profiles land in 1. No real tab uses the parking
        // index, so the two groups never mix.
        dataStore.moveProfilesToTab(activeTab, newTab);
        dataStore.moveProfilesToTab(Integer.MAX_VALUE, activeTab);

		// The viewed tab keeps showing the same profiles. If the viewed tab was moved it follows
		// to newTab, and if it was the one displaced it follows to activeTab.
		if(activeTab == currentTab)
			currentTab = newTab;
		else
		if(newTab == currentTab)
			currentTab = activeTab;

        // A dirty store makes done or back write an autobackup and makes the cancel button ask
        // before leaving.
        dataStore.markDirty();
	}


	/**
	 * Brings each profile's satisfied marks into line with the monitor service's list of recent
	 * event ids. onCreate calls it before the list is first drawn, so the list shows current
	 * states.
	 */
	private boolean syncTaskActiveState()
	{
		boolean changed = false;

		// A profile whose id is among the monitor's recent event ids gets setAllSatisfied(true); any
		// other gets false. Only mismatches with allMarked() change, and the result says whether
		// any did.
		int ids[] = MonitorService.getRecentEventIds();

		// Walks every stored profile, not only those visible in the current view; the raw set from
		// getProfileIds is cast to Integer ids.
		for(Integer id: (Set<Integer>) dataStore.getProfileIds())
		{
			int pid = id;
			TaskerProfile p = dataStore.getProfileById(pid);
			boolean marked = p.allMarked();
			// Example: with recent ids {3, 7}, profile 7 is active and profile 5 is not. If
			// profile 5 was still fully marked, it is set unsatisfied and changed becomes true.
			boolean active = TaskerUtils.indexOfInt(pid, ids) != -1;
			if(marked != active)
			{
				p.setAllSatisfied(active);
				changed = true;
			}
		}
		return changed;
	}


	/**
	 * Masking and testing for a value above 0 is enough, because each flag is a single low bit and
	 * the result is either 0 or that bit.
	 */
	private boolean getFlag(int flag) { return (flags & flag) > 0; }
	private void setFlag(int flag, boolean val) { if(val) flags |= flag; else flags &= ~flag; }
	private void setFlagTrue(int flag) { setFlag(flag, true); }
	private void setFlagFalse(int flag) { setFlag(flag, false); }


	/**
	 * Has to run before onResume and onPause, because schedulePoll and cancelPoll use
	 * taskerHandler without a null check.
	 */
	private void createHandler()
	{
		taskerHandler = new TaskerHandler(this);
	}


	/**
	 * prefs comes from TaskerUtils and holds user settings such as haptics, click actions and file
	 * names. statePrefs holds view state, tabs, dates and the enabled switch. Both have to exist
	 * before onCreate reads any key.
	 */
	private void initPrefs()
	{
		prefs = TaskerUtils.getAppPreferences(this);
		statePrefs = getSharedPreferences("net.ixletro.android.tasker.statey", 0);
        // Wake lock use is turned off here; licenseFileExists turns it back on.
        TimedWakeLock.setWakeLockEnabled(false);
	}

	/**
	 * Redraws the tab bar from tabInfos before storing them, so the screen and the saved tabs
	 * agree after every tab change. It does not start the resume handler.
	 */
	private void saveTabs()
	{
		updateToggleAndButtons(false);
		TabInfo.saveTabs(statePrefs, tabInfos);
	}

	/**
	 * Reads back what onPause stored. Only the context tab is clamped, because a negative value
	 * would break the tabGroupMap lookup in showIconTabs.
	 */
	private void loadViewState()
	{
		contextTabIndex = statePrefs.getInt("stSRt", 0);
		if(contextTabIndex < 0)
			contextTabIndex = 0;

		currentTab = statePrefs.getInt("stu", 0);
		viewMode = statePrefs.getInt("tmb", 0);

        TabInfo.loadTabs(statePrefs, tabInfos);
    }


	/**
	 * Sets the toggle from the stored "enabled" switch (default true) and draws the tab bar for
	 * viewMode. An unknown mode leaves the bar as it is.
	 */
	private void updateToggleAndButtons(boolean startResumeHandler)
	{
		enabledToggle.setChecked(statePrefs.getBoolean("enabled", true));

		switch(viewMode)
		{
		case VIEW_MODE_ALL:
			setTabVisibility(View.GONE);
			break;
		case VIEW_MODE_CUSTOM_TABS:
            showTabsMode();
			break;
		case VIEW_MODE_CONTEXT_TABS:
            showIconTabs();
			break;
		default:
			break;
		}

		// Only bindViews passes true, so each view binding creates one ResumeHandler whose message
		// arrives 750 ms later unless onPause removes it first.
		if(startResumeHandler)
		{
			resumeHandler = new ResumeHandler(this);
    		resumeHandler.sendEmptyMessageDelayed(0, 750L);
		}
	}


    /**
     * Shows a frame for each active TabInfo and highlights currentTab. The icon view is hidden
     * when the tab has no icon or its icon fails to load, so a broken icon file leaves a text-only
     * tab.
     */
    private void showTabsMode()
    {
        setTabVisibility(View.VISIBLE);
        for (int i = 0; i < tabFrames.length; i++) {
            if (tabInfos[i].isActive()) {
                tabFrames[i].setVisibility(View.VISIBLE);
                setTabSelected(i, i == currentTab);

                Drawable drawable = null;
                if (tabInfos[i].hasIcon())
                    drawable = tabInfos[i].loadIcon(getPackageManager(), resources);

                if (drawable == null)
                    tabIcons[i].setVisibility(View.GONE);
                else {
                    tabIcons[i].setImageDrawable(drawable);
                    tabIcons[i].setVisibility(View.VISIBLE);
                }
            } else
                tabFrames[i].setVisibility(View.GONE);
        }
    }

    /**
     * Shows all frames with their fixed context icons. The highlighted frame comes from mapping
     * contextTabIndex through tabGroupMap; for example, context type 6 selects frame 5.
     */
    private void showIconTabs()
    {
        setTabVisibility(View.VISIBLE);
        for(int i = 0; i < tabFrames.length; i++)
        {
            tabIcons[i].setImageResource(contextIcons[i]);
            setTabSelected(i, tabGroupMap[contextTabIndex] == i);

            tabFrames[i].setVisibility(View.VISIBLE);
            tabIcons[i].setVisibility(View.VISIBLE);
        }
    }


	/**
	 * Reads the "apl" setting, default 4. Callers compare it with thresholds from 1 to 6 to turn
	 * on extra behaviour, such as clear-pending marks on new, clicked or cloned profiles.
	 */
	private int getProfileLimit() { return prefs.getInt("apl", 4); }

	/**
	 * viewMode indexes profile_list_view_names here, so it has to stay within 0 to 2.
	 */
	private void updateTitle()
	{
		setTitle(getString(R.string.at_profile_list) + " / "
				+ resources.getStringArray(R.array.profile_list_view_names)[viewMode]);
	}


	/**
	 * Builds a new adapter for the current view. The tab filter is currentTab in tab view, -1 in
	 * context view and 99 for all profiles; the context filter is contextTabIndex only in context
	 * view. handleResultFlags also calls this to rebuild the list after settings change.
	 */
	private void setupProfileList()
	{
		int tab;
		int context;

		if(viewMode == VIEW_MODE_CUSTOM_TABS)
		{
			tab = currentTab;
			context = -1;
		}
		else
		if(viewMode == VIEW_MODE_CONTEXT_TABS)
		{
			context = contextTabIndex;
			tab = -1;
		}
		else
		{
			context = -1;
			tab = 99;
		}

		profileAdapter = new SummaryAdapter(this, dataStore, tab, context, getListMode());
		profileList.setAdapter(profileAdapter);
		// Haptic feedback on the list follows the same "sHapt" setting that vibrate checks.
		profileList.setHapticFeedbackEnabled(prefs.getBoolean("sHapt", true));
        profileAdapter.setListeners(this, this, this);
	}


	//	----------------------- Tab Handling -------------------------

	private void setTabVisibility(int vis)
	{
		// The tab row and its separator are always hidden or shown together.
		tabLayout.setVisibility(vis);
		tabSeparator.setVisibility(vis);
	}

    /**
     * The selected tab gets the silver background and stops taking focus, so keyboard focus moves
     * only among the other tabs.
     */
    private void setTabSelected(int i, boolean selected)
    {
        if(selected)
        {
            tabFrames[i].setBackgroundDrawable(resources.getDrawable(R.drawable.tab_silver));
            tabFrames[i].setFocusable(false);
        }
        else
        {
            tabFrames[i].setBackgroundDrawable(resources.getDrawable(R.drawable.profile_list_tab_background));
            tabFrames[i].setFocusable(true);
        }
    }


	/**
	 * Drag highlight for tab drop targets. Only frame i is marked, and only if it is active and is
	 * not the tab already shown; -1 clears every highlight.
	 */
	private void selectTab(int i)
	{
        for(int j = 0; j < tabFrames.length; j++)
            tabFrames[j].setSelected(j != currentTab && tabInfos[j].isActive() && j == i);
	}

	/**
	 * Counts active tabs anywhere in the array, not only a leading run; buildTabMenu compares the
	 * count with the array length and with 1.
	 */
	private int countActiveTabs()
	{
		int count = 0;
		for(int i = 0; i < tabInfos.length; i++)
			if(tabInfos[i].isActive())
				count++;
		return count;
	}

	/**
	 * Deletes activeTab. Its profiles go to tab 0, then the profiles of each following active tab
	 * shift down one index to follow the compacted TabInfo array. Example with tabs 0 to 3 active
	 * and activeTab 1: tab 1's profiles go to 0, tab 2's to 1 and tab 3's to 2.
	 */
	private void removeTab()
	{
		dataStore.moveProfilesToTab(activeTab, 0);
		for(int i = activeTab; i < tabFrames.length - 1; i++)
			if(tabInfos[i].isActive() && tabInfos[i + 1].isActive())
				dataStore.moveProfilesToTab(i + 1, i);

		tabInfos[activeTab].reset();
		TabInfo.compactTabs(tabInfos);

		// Example: deleting tab 1 while tab 3 is shown moves the view to 2; deleting the shown tab
		// returns the view to tab 0.
		if(activeTab == currentTab)
			currentTab = 0;
		else
		if(activeTab < currentTab)
			currentTab--;

		profileAdapter.setShowDetails(currentTab, -1, getListMode(), false);
		refreshList(true);
	}

    /**
     * Reads the autobackup named by the "prRF" setting (default "autobackup.xml") from device
     * storage. A failed read shows a warning and returns false; onCreate ignores the result.
     */
    private boolean restoreAutobackup()
    {
        boolean ok;
        if(dataStore.readDevice(this, prefs.getString("prRF", "autobackup.xml")))
            ok = true;
        else
        {
            TaskerUtils.showWarningRes(this, R.string.warn_read_existing_datafile);
            ok = false;
        }
        return ok;
    }

    /**
     * Reads a named backup from the external directory given by "sdR". The store is marked dirty
     * even when the read fails, so the next exit writes an autobackup of whatever the store now
     * holds.
     */
    private boolean restoreBackup(String name, boolean datamustexist)
    {
        boolean ok = false;
        if(dataStore.readSD(prefs.getString("sdR", "Tasker"), name, datamustexist))
        {
            ok = true;
            TaskerUtils.showToastRes(this, R.string.restored_from_backup);
        }
        else
            TaskerUtils.showWarningRes(this, R.string.warn_read_backup_datafile);
        dataStore.markDirty();

        return ok;
    }


	/**
	 * Sort mode for the adapter: the "pSr" setting (default 7) in all view, the current tab's own
	 * sort mode in tab view, and 6 in context view. dragMove and finishDrag reorder only when the
	 * result is 7.
	 */
	private int getListMode()
	{
		return viewMode == VIEW_MODE_ALL ? prefs.getInt("pSr", 7) : viewMode == VIEW_MODE_CUSTOM_TABS ? tabInfos[currentTab].getSortMode() : 6;
	}


	/**
	 * cacheit marks the store dirty before reloading. Callers pass false when no data changed (a
	 * settings refresh) or when persistence was already handled (clear data, restore).
	 */
	private void refreshList(boolean cacheit)
	{
		if(cacheit)
			dataStore.markDirty();

		profileAdapter.reloadData(getListMode());
		setVisibilityOfNoProfilesHint();
	}


	/**
	 * FLAG_IGNORE_GLOBAL_SETTING makes the app's own "sHapt" preference the only switch for this
	 * feedback.
	 */
	private void vibrate() { if(prefs.getBoolean("sHapt", true)) profileList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); }


	// --------------------- Drag --------------------

	private void startDrag(int pos)
	{
		if(getProfileLimit() >= 3)
			getDefaultTab();

		// From here on onTouch consumes list touches; selectItems highlights only the dragged row.
		dragPosition = pos;
		TaskerUtils.selectItems(profileList, dragPosition, dragPosition);

		// With animations the button row slides down and the drag bar slides up, and a
		// ShowDragBarAnimationListener is attached to the button animation. Without animations the
		// two rows swap visibility at once.
		if(isAnimationEnabled())
		{
	        AnimationHelper.startAnimation(this, bottomButtons, R.anim.movedown, new ShowDragBarAnimationListener(this));
	        AnimationHelper.startAnimation(this, dragBar, R.anim.moveup);
		}
		else
		{
			bottomButtons.setVisibility(View.GONE);
			dragBar.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Undoes every visible effect of a drag and sets dragPosition back to -1. It runs after every
     * drop, on a touch action other than down, move or up, and on list command 4 during a drag.
     */
    private void resetDragState()
    {
        TaskerUtils.selectItems(profileList, -1, -1);
        selectTab(-1);
        dragPosition = -1;
        scrollUpIndicator.setVisibility(View.GONE);
        scrollDownIndicator.setVisibility(View.GONE);

        dragBar.setBackgroundColor(Color.TRANSPARENT);
        dragBar.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.VISIBLE);

        if(isAnimationEnabled())
            AnimationHelper.startAnimation(this, bottomButtons, R.anim.moveup);
    }

    /**
     * The drag bar is the delete target. Callers pass coordinates offset by listFrame's position,
     * because getHitRect gives the bar's rectangle in its parent.
     */
    private boolean isInDragBar(int x, int y)
    {
        Rect r = new Rect();
        dragBar.getHitRect(r);
        return r.contains(x,y);
    }

    private boolean isAnimationEnabled()
    {
        return prefs.getBoolean("anm", true);
    }


	/**
	 * Handles a click on a task slot of a profile row. Locked profiles first need the lock code.
	 * The action then follows "cAa" for a click (default 3) or "cAl" for a long click (default 1):
	 * 1 deletes the task, 2 opens the task editor and 3 shows the task options menu.
	 */
	@Override
	public void onTaskSlot(int position, int taskType, boolean longClick)
	{
		if(longClick)
			vibrate();

		editProfile = (TaskerProfile)profileAdapter.getItem(position);
		// A null item means the adapter has nothing at that position; an error is shown and
		// nothing else happens.
		if(editProfile == null)
			TaskerUtils.showError(this, "unknown profile clicked, position " + position + " type " + taskType);
		else
		if(!editProfile.isLocked() || checkLicense())
		{
			editTaskType = taskType;
			// Only slots 0 and 1 exist for tasks; any other type is reported and ignored.
			if(editTaskType != 1 && editTaskType != 0)
				TaskerUtils.showError(this, "unknown task type " + editTaskType + " clicked, position " + position);
			else
			{
		        switch (longClick ? prefs.getInt("cAl", 1) : prefs.getInt("cAa", 3))
		        {
		            case 1:
		                if(tryTaskEdit())
		                    refreshList(true);
		                break;
		            case 2:
		                startMacroEdit(editProfile, editTaskType);
		                break;
		            case 3:
		                showDialogSafely(DIALOG_TASK_OPTIONS);
		                break;
		            default:
		                break;
		        }
			}
		}
	}


	/**
	 * Same dispatch as onTaskSlot for a context icon: 1 removes the context, 2 opens that
	 * context's editor and 3 shows the context options. Here editTaskType receives the context
	 * type.
	 */
	@Override
	public void onContextAction(int position, int contextType, boolean longClick)
	{
		editProfile = (TaskerProfile)profileAdapter.getItem(position);
		if(longClick)
			vibrate();

		if(!editProfile.isLocked() || checkLicense())
		{
			editTaskType = contextType;
	        switch (longClick ? prefs.getInt("cAl", 1) : prefs.getInt("cAa", 3))
	        {
	            case 1:
	                if(tryContextEdit())
	                    refreshList(true);
	                break;
	            case 2:
	                showProfileDialog(editProfile, contextType);
	                break;
	            case 3:
	                showDialogSafely(DIALOG_CONTEXT_OPTIONS);
	                break;
	            default:
	                break;
	        }
		}
	}


	/**
	 * Commands from the adapter for a profile row: 2 is a click and 3 a long click on the profile,
	 * 0 changes the profile's persistLimit, 1 opens the profile options, and 4 ends a drag in
	 * progress.
	 */
	@Override
	public void onListCommand(int command, int position)
	{
		editProfile = (TaskerProfile)profileAdapter.getItem(position);
		TaskerLog.debug("Tasker","POSITION: " + position + " COMMAND: " + command);

		if(command == 2)
			onProfileClick(position, false);
		else
		if(command == 3)
			onProfileClick(position, true);
		else
		if(command == 0)
		{
			// Runnable profiles get persistLimit(true) and their run count reset to 0, unless they
			// are set to disable on dismiss, which is reported as an error; other profiles get
			// persistLimit(false).
			if(editProfile.isRunnable())
			{
				if(editProfile.isDisableOnDismiss())
					TaskerUtils.showErrorRes(this, R.string.edit_err_deleteondisable);
				else
				{
					editProfile.persistLimit(true);
					editProfile.setRunCount(0);
				}
			}
			else
				editProfile.persistLimit(false);

			refreshList(true);
		}
        else
        if(command == 1)
            showDialogSafely(DIALOG_PROFILE_OPTIONS);
		else
		if(command == 4 && dragPosition != -1)
            resetDragState();
	}


    /**
     * A long click starts a drag of the row. A short click flips the profile's clear-pending
     * state; when that call returns false and "apl" is at least 1, every other profile is marked
     * clear-pending too.
     */
    public void onProfileClick(int position, boolean longClick)
    {
        if(longClick)
            vibrate();

        if(!editProfile.isLocked() || checkLicense())
        {
	        if(longClick)
	            startDrag(position);
	        else
	        {
	            if(!editProfile.toggleClearPending() && getProfileLimit() >= 1)
	            {
	                // all other profiles become clear pending
	                int id = editProfile.getId();
	                for(Integer otherId: (Set<Integer>) dataStore.getProfileIds())
	                    if(otherId != id)
	                        dataStore.getProfileById(otherId).enableClearPending();
	            }

	            refreshList(true);
	        }
        }
    }

	/**
	 * Throttles edge scrolling during a drag to one step per 1500 ms window. lastScrollTime is set
	 * 1200 ms into the past, so the next step can follow 300 ms later. Example: a step at 10000
	 * stores 8800, and the next step is allowed once now passes 10300.
	 */
	private void scrollListBy(int n, long now)
	{
		if(now - lastScrollTime > 1500L)
		{
			int pos = profileList.getFirstVisiblePosition() + n;
			// Scrolling up from the first row is clamped at position 0.
			if(pos < 0) pos = 0;
			profileList.setSelection(pos);
			lastScrollTime = now - 1500L + 300L;
		}
	}


	/**
	 * Cancel button. With unsaved changes it shows DIALOG_CANCEL, whose dismissal decides whether
	 * to save; otherwise it finishes at once. It returns true only when it finished.
	 */
	private boolean handleBackPress()
	{
		boolean r = false;
		if(dataStore.isDirty())
            showDialogSafely(DIALOG_CANCEL);
		else
		{
			// A restart request is kept only if Settings were opened this session. Otherwise
			// finishAndMonitor starts the monitor only when it is not running.
			if(!getFlag(FLAG_SETTINGS_VISITED))
				setFlagFalse(FLAG_NEED_RESTART);
			finishAndMonitor();
			r = true;
		}
		return r;
	}


	/**
	 * Done button, back key and onUserLeaveHint all come here. Unlike handleBackPress, it saves
	 * dirty data without asking, then finishes.
	 */
	private void handleBackAction(boolean keydown)
	{
        // Shows the done button as pressed so a back key press looks like a tap on done.
        if(keydown)
            doneButton.setPressed(true);

        if(dataStore.isDirty())
			writeAutobackup(false);
		else
		if(!getFlag(FLAG_SETTINGS_VISITED))
			setFlagFalse(FLAG_NEED_RESTART);

        finishAndMonitor();
	}


	/**
	 * When monitoring is enabled and the service is either stopped or due for a restart,
	 * MonitorService is started with the eventType extra 9995. The activity then records a normal
	 * exit and finishes.
	 */
	private void finishAndMonitor()
	{
        boolean enabled = statePrefs.getBoolean("enabled", true);
        boolean running = TaskerUtils.isServiceRunning(this, MonitorService.class.getSimpleName());
		TaskerLog.debug("Tasker", "enabled: " + enabled + " running: " + running + " needrestart: " + getFlag(FLAG_NEED_RESTART));
        if(enabled && (!running || getFlag(FLAG_NEED_RESTART)))
        {
            Intent i = new Intent(this, MonitorService.class);
            i.putExtra("eventType", 9995);
            MonitorService.startServiceIfEnabled(this, i);
 		}

        // Also clears FLAG_IN_SUBACTIVITY, since no dialog or activity is pending after this
        // point.
        setLastAction("exitNormal", false);

        System.gc();
 		finish();
	}

	private void noOp(boolean unused)
	{
	}


	/**
	 * In all view and tab view this asks the store for a plain default tab (99 or currentTab);
	 * context view returns 0 without calling the store.
	 */
	private int getDefaultTab()
	{
		return viewMode == VIEW_MODE_ALL ? dataStore.makePlainDefaultTab(99) : viewMode == VIEW_MODE_CUSTOM_TABS ? dataStore.makePlainDefaultTab(currentTab) : 0;
	}


	// -------------------------- Task Menu ---------------------
	private boolean tryTaskEdit()
	{
		// A task slot is about to be deleted. When countMids() is 1 the profile's only task would
		// go, so the whole profile is offered for deletion instead. With the "lPdta" setting off
		// the task is removed at once and true tells the caller to refresh; otherwise the confirm
		// dialog's dismissal does the removal and false is returned.
		if(editProfile.countMids() == 1)
			requestDeleteProfile(editProfile.getId());
		else
		{
			if(!prefs.getBoolean("lPdta", true))
			{
				dataStore.removeContext(editProfile, editTaskType);
				return true;
			}
			showDialogSafely(DIALOG_DELETE_TASK);
		}
		return false;
	}


	private boolean tryContextEdit()
	{
	    // Same rule for contexts: removing the last context means deleting the profile. After a
	    // direct removal, upgradeStates is called on the profile.
	    if(editProfile.size() == 1)
	    	requestDeleteProfile(editProfile.getId());
	    else
	    {
	    	if(!prefs.getBoolean("lPdta", true))
	    	{
            	editProfile.removeContextType(editTaskType);
            	editProfile.upgradeStates();
            	return true;
	    	}
	    	showDialogSafely(DIALOG_DELETE_CONTEXT);
	    }
	    return false;
	}


	/**
	 * The hint shows only while the adapter, filtered for the current view, has no rows.
	 */
	private void setVisibilityOfNoProfilesHint()
	{
		if(profileAdapter.getCount() == 0)
			listHint.setVisibility(View.VISIBLE);
		else
			listHint.setVisibility(View.GONE);
	}


	private void showLicence() { startActivityForResultSafely(new Intent(this, Licence.class), CODE_LICENCE_REQ); }


	// asks for the lock code if one is set and it wasn't entered yet
	private boolean checkLicense()
	{
		boolean r;
		// Asks only when "lcD" holds a non-empty code and FLAG_UNLOCKED is still clear. The
		// PasscodeDialog dismissal sets the flag, and the flag is saved with the others, so the
		// code is requested at most once per session.
		if(!getFlag(FLAG_UNLOCKED) && prefs.getString("lcD", "").length() > 0)
		{
			showDialogSafely(DIALOG_PRO_GET_CODE);
			r = false;
		}
		else
			r = true;
		return r;
	}


	/**
	 * Has to run after setContentView and after enabledToggle is found, because it attaches a
	 * listener to that toggle. It builds the adapter, finds every view, wires the tab and button
	 * listeners, then draws the toggle and tabs and starts the resume handler.
	 */
	private void bindViews()
	{
		profileList = (ListView)findViewById(R.id.the_list);
		setupProfileList();
        // The touch listener lets the activity track drags over the list.
        profileList.setOnTouchListener(this);
        profileList.setItemsCanFocus(true);

		bottomButtons = (LinearLayout)findViewById(R.id.bottom_row_buttons);
		dragBar = (LinearLayout)findViewById(R.id.bottom_row_drag);

		tabSeparator = findViewById(R.id.tab_sep);
		tabLayout = (LinearLayout)findViewById(R.id.tab_layout);
		listFrame = (FrameLayout)findViewById(R.id.list_frame);
		listHint = (TextView) findViewById(R.id.list_hint);

		tabFrames[0] = (FrameLayout)findViewById(R.id.tab_layout_one);
		tabFrames[1] = (FrameLayout)findViewById(R.id.tab_layout_two);
		tabFrames[2] = (FrameLayout)findViewById(R.id.tab_layout_three);
		tabFrames[3] = (FrameLayout)findViewById(R.id.tab_layout_four);
		tabFrames[4] = (FrameLayout)findViewById(R.id.tab_layout_five);
		tabFrames[5] = (FrameLayout)findViewById(R.id.tab_layout_six);

		tabIcons[0] = (ImageView)findViewById(R.id.tab_icon_one);
		tabIcons[1] = (ImageView)findViewById(R.id.tab_icon_two);
		tabIcons[2] = (ImageView)findViewById(R.id.tab_icon_three);
		tabIcons[3] = (ImageView)findViewById(R.id.tab_icon_four);
		tabIcons[4] = (ImageView)findViewById(R.id.tab_icon_five);
		tabIcons[5] = (ImageView)findViewById(R.id.tab_icon_six);

		scrollUpIndicator = (ImageView)findViewById(R.id.scroll_up_indicator);
		scrollDownIndicator = (ImageView)findViewById(R.id.scroll_down_indicator);

		// Every tab frame reports both clicks, which select the tab, and long clicks, which open
		// the tab options.
		for(int i = 0; i < tabFrames.length; i++)
        {
			tabFrames[i].setOnClickListener(this);
			tabFrames[i].setOnLongClickListener(this);
        }

		newButton = (Button)findViewById(R.id.button_new);
		newButton.setOnClickListener(this);
		enabledToggle.setOnClickListener(this);

		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);

        cancelButton = (Button)findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        macroEditButton = (Button)findViewById(R.id.button_macro_edit);
        macroEditButton.setOnClickListener(this);

		updateToggleAndButtons(true);
	}

	/**
	 * Acts only while a drag is running. x and y stay relative to the list for row hits, while rx
	 * and ry are shifted by listFrame's position for hits on the tab row and the drag bar.
	 * Returning true keeps the list from handling these events itself during a drag.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		boolean result = false;

		if(dragPosition >= 0)
		{
			int evx = (int)event.getX();
			int evy = (int)event.getY();
			int rx = listFrame.getLeft() + evx;
			int ry = listFrame.getTop() + evy;

			switch(event.getAction())
	        {
				case MotionEvent.ACTION_DOWN:
	                break;

				case MotionEvent.ACTION_UP:
	                finishDrag(evx, evy, rx, ry);
	                break;

				case MotionEvent.ACTION_MOVE:
	    		    dragMove(evx, evy, rx, ry);
	                break;

	            // ACTION_CANCEL and any other action end the drag without a drop.
	            default:
	            	resetDragState();
	            	break;
	        }
	        result = true;
		}
		return result;
	}


	/**
	 * Updates drag feedback. Over the drag bar it turns orange and vibrates at most every 300 ms.
	 * Over an active tab in tab view it highlights that tab. In manual order it highlights the row
	 * under the pointer and scrolls when the pointer reaches the first or last visible row.
	 */
	private void dragMove(int x, int y, int rx, int ry)
	{
		long now = System.currentTimeMillis();
		int pos;
		int ti;

        if(isInDragBar(rx, ry))
        {
             dragBar.setBackgroundResource(R.color.orange);
             if((now - lastVibrateTime) > 300L)
             {
                 lastVibrateTime = now;
                 vibrate();
             }
             pos = -1;
             ti = -1;
        }
		else
		{
            dragBar.setBackgroundColor(Color.TRANSPARENT);

			if(viewMode == VIEW_MODE_CUSTOM_TABS)
				ti = tabIndexAt(rx, ry);
			else
				ti = -1;

			// list mode 7 is the manually ordered list
			if(ti == -1 && getListMode() == 7)
			{
				int ei = findListItemAt(x, y);
				if(ei != -1)
				{
					pos = profileList.getFirstVisiblePosition() + ei;
					int downVis;
					int upVis;
					// The first visible row scrolls up when rows exist above it, and the last
					// visible row scrolls down when rows exist below it. Example: with position 10
					// first visible, the pointer on child 0 gives pos 10 and scrolls toward 9,
					// showing the up arrow.
					if(ei == 0 && pos > 0)
					{
						scrollListBy(-1, now);
						downVis = View.GONE;
						upVis = View.VISIBLE;
					}
					else
					if(ei == profileList.getChildCount() - 1 && pos < profileList.getCount() - 1)
					{
						scrollListBy(1, now);
						downVis = View.VISIBLE;
						upVis = View.GONE;
					}
					else
					{
						// Away from the edges the scroll timer restarts, so the next edge scroll
						// waits a full 1500 ms.
						lastScrollTime = now;
						downVis = View.GONE;
						upVis = View.GONE;
					}

					scrollUpIndicator.setVisibility(upVis);
					scrollDownIndicator.setVisibility(downVis);
				}
				else
					pos = -1;
			}
			else
				pos = -1;
		}

		// Highlights from the dragged row to the target row; a pos of -1 leaves only the dragged
		// row marked.
		TaskerUtils.selectItems(profileList, dragPosition, pos);
		selectTab(ti);
	}


	/**
	 * Handles the drop, checked in order. The drag bar asks to delete the profile. A tab moves the
	 * profile there in tab view, or shows a refusal in context view. Otherwise, in manual order,
	 * the profile is reinserted at the row under the pointer. Every path ends with resetDragState.
	 */
	private void finishDrag(int x, int y, int rx, int ry)
	{
        if(isInDragBar(rx, ry))
        {
            requestDeleteProfile(((TaskerProfile)profileAdapter.getItem(dragPosition)).getId());
            lastDragTime = System.currentTimeMillis();
        }
        else
        {
            // All view has no tab row to drop on.
            int ti = viewMode == VIEW_MODE_ALL ? -1 : tabIndexAt(rx, ry);
    		if(ti != -1)
    		{
    			if(viewMode == VIEW_MODE_CONTEXT_TABS)
    				TaskerUtils.showToast(this, "Sorry, can't drag to context tabs.");
    			else
    			if(ti != currentTab)
    			{
					TaskerProfile p = (TaskerProfile)profileAdapter.getItem(dragPosition);
                    // The profile is taken out of its old tab's ordering before setupProfileTab
                    // places it in tab ti.
                    dataStore.removeFromTab(p);
					dataStore.setupProfileTab(p, ti);
    				refreshList(true);
    				lastDragTime = System.currentTimeMillis();
    			}
    		}
            else
            if(getListMode() == 7)
            {
                int ei = findListItemAt(x, y);
                // pos is computed before ei is checked; a miss (ei of -1) is rejected by the ei
                // test, and a drop on the dragged row itself is ignored.
                int pos = profileList.getFirstVisiblePosition() + ei;
                if(ei != -1 && pos != dragPosition)
                {
                    TaskerProfile copy = (TaskerProfile)profileAdapter.getItem(dragPosition);
					// Tab view changes the per-tab order; other views change the single flat
					// order.
					if(viewMode == VIEW_MODE_CUSTOM_TABS)
					{
                        dataStore.removeFromTab(copy);
						copy.setTab(currentTab);
						dataStore.insertInTab(copy, currentTab, pos);
					}
					else
					{
                        dataStore.removeFromFlatTab(copy);
						dataStore.insertInFlatTab(copy, pos);
					}
					refreshList(true);
                }
            }
    	}
		resetDragState();
	}


	/**
	 * Hit test on tab frames in parent coordinates. Inactive frames count only in context view,
	 * where every frame is shown. Returns -1 when no frame contains the point.
	 */
	private int tabIndexAt(int x, int y)
	{
		for(int i = 0; i < tabFrames.length; i++)
        {
            if (tabInfos[i].isActive() || viewMode == VIEW_MODE_CONTEXT_TABS)
            {
                Rect r = new Rect();
                tabFrames[i].getHitRect(r);
                if(r.contains(x,y))
                    return i;
            }
        }
		return -1;
	}

	/**
	 * Returns the child index, not the adapter position, of the row under the point. Child rects
	 * are taken relative to the list and shifted down by the list's top edge before the test;
	 * callers add getFirstVisiblePosition to get a position.
	 */
	private int findListItemAt(int x, int y)
	{
		int ei = -1;
        Rect r = new Rect();

		for(int i = 0, l = profileList.getChildCount(); i < l; ++i)
		{
			profileList.getChildAt(i).getHitRect(r);
			r.top += profileList.getTop();
			r.bottom += profileList.getTop();
			if( r.contains(x, y))
			{
				ei = i;
				break;
			}
		}
		return ei;
	}


	// ------------------------- Override stuff ---------------------

	private void logDeviceInfo(int sdk)
	{
        // Logs the app version, SDK level and build identifiers for diagnosis.
        TaskerLog.debug("Tasker",
        		TaskerUtils.getTaskerVersion() + " SDK: " + sdk +
        		" REL: " + Build.VERSION.RELEASE + " PRD: " + Build.PRODUCT +
        		" DEV: " + Build.DEVICE + " MOD: " + Build.MODEL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// running is set first, so dialogs requested during creation, such as the disclaimer, pass
		// canStartActivity.
		running = true;
		super.onCreate(savedInstanceState);
		resources = getResources();

        Bootstrap.initStatics(this, "Tasker.onCreate");
		initPrefs();
        long installTime = statePrefs.getLong(PrefKeys.INSTALL_DATE, -1L);
        long validationTime = statePrefs.getLong(PrefKeys.VALIDATION_DATE, -1L);
        long nowt = System.currentTimeMillis();
        // A missing (-1) or future install date is replaced by now; checkLicenseOnStart counts
        // trial days from this value.
        if(installTime > nowt || installTime == -1L)
        {
            TaskerLog.debug("Tasker", "no/bad install date, update");
            statePrefs.edit().putLong(PrefKeys.INSTALL_DATE, nowt).commit();
            installTime = nowt;
        }

        // A validation date earlier than the install date is removed. Example: install at 500 and
        // validation at 400 removes the validation, after which licenseFileExists reports false.
        if(validationTime != -1L && installTime > validationTime)
        {
        	TaskerLog.error("Tasker", "validated date < install date, remove");
        	statePrefs.edit().remove(PrefKeys.VALIDATION_DATE).commit();
        }

        String lastVerOfTasker = statePrefs.getString("lvn", "none");

		// lvd defaults to now, so the first start counts as zero days since the version date.
		long lvd = statePrefs.getLong("lvd", nowt);
		TaskerLog.debug("Tasker", "lv: " + lastVerOfTasker + " date: " + lvd + " now " + nowt);

		if(!lastVerOfTasker.equals(VERSION_NAME))
		{
			TaskerLog.debug("Tasker", "versionchange, " + lastVerOfTasker + " -> " + VERSION_NAME);
			statePrefs.edit().putString("lvn", VERSION_NAME).commit();
			statePrefs.edit().putLong("lvd", nowt).commit();
			lvd = nowt;
		}

		createHandler();
        // On a fresh start, the autobackup is loaded only once the disclaimer has been accepted
        // ("dscl"); otherwise the store as constructed is marked dirty. Empty profiles are dropped
        // and a monitor restart is requested. On re-creation, the store, flags and pending edit
        // state come from the bundle written by onSaveInstanceState.
        if(savedInstanceState == null)
        {
            TaskerLog.debug("Tasker", "ni");
            if(statePrefs.contains("dscl"))
                restoreAutobackup();
            else
                dataStore.markDirty();
            dataStore.removeEmptyProfiles();
            setFlagTrue(FLAG_NEED_RESTART);
        }
        else
        {
			dataStore.fromBundle("Tasker/A", savedInstanceState.getBundle("ssd"));
            dataStore.markDirty();

			flags = savedInstanceState.getInt("ssf", 0);

			// A saved profile id that no longer exists leaves editProfile null; the warning is
			// logged only for an id other than -1.
			if(savedInstanceState.containsKey("sspid"))
			{
				int pid = savedInstanceState.getInt("sspid", -1);
				if(dataStore.profileExists(pid))
					editProfile = dataStore.getProfileById(pid);
				else
				{
					editProfile = null;
					if(pid != -1)
						TaskerLog.warn("Tasker", "null editing profile pid " + pid);
				}
			}

			editTaskType = savedInstanceState.getInt("sset", 0);
			pendingProfileName = savedInstanceState.getString("sspn");
        }

        // Tabs are loaded before repairTabData so that profiles pointing at inactive or
        // out-of-range tabs can go to tab 0. Passing false skips the warnings and the tab order
        // check.
        loadViewState();
        repairTabData(false);
		updateTitle();

		int sdk = TaskerUtils.getSdkVersion();
		logDeviceInfo(sdk);

		setContentView(R.layout.tasker);
		enabledToggle = (ToggleButton)findViewById(R.id.button_enabled);

		// Platform gate. Without the build flag, SDK 3 or lower is refused; with it, only SDK 3
		// and 4 are accepted. A version name containing "b" stops working 518400000 ms (six days)
		// after its version date.
		if(!TaskerUtils.isBuildFlagSet() && sdk <= 3)
 			disableAndFinish(getString(R.string.err_not_donut));
		else
		if(TaskerUtils.isBuildFlagSet() && sdk != 3 && sdk != 4)
 			disableAndFinish(getString(R.string.err_not_cupcake));
		else
		if(VERSION_NAME.contains("b") && nowt - lvd > 518400000L)
			disableAndFinish("This beta-version has expired, please update");
		else
		{
			// The rest of setup runs only if the activity was not disabled: sync the active marks
			// with the monitor, refresh the store, then bind the views.
			syncTaskActiveState();
            dataStore.refreshActive();
			bindViews();
            setVisibilityOfNoProfilesHint();

			// popup allows at most one popup per start. The disclaimer comes first, then a
			// leftover log, then each tip in turn; a true result from countTip stops the later
			// ones.
			boolean popup;
			if(!statePrefs.contains("dscl"))
			{
				showDialogSafely(DIALOG_DISCLAIMER);
				popup = true;
			}
			else
				popup = false;

			// A non-empty log file is shown once, then cleared and copied to the debug log.
			String tlt = TaskerLog.readLogFile();
			if(tlt.length() > 0)
			{
				TaskerUtils.showMessageDialog(this, getString(R.string.logdialog_title), tlt);
                TaskerLog.clearLog();
                TaskerLog.debug("Tasker", "LOG: " + tlt);
                popup = true;
			}

            if(!popup)
                if(!TipCounter.hasShown(this, R.string.tip_one_ten_changes))
                {
                    // This tip is considered only when a time (1) or location (3) context exists,
                    // and it is disabled right after so it is weighed only once.
                    if(dataStore.hasProfileContext(1) || dataStore.hasProfileContext(3))
                        popup = TipCounter.countTip(this, 1, R.string.tip_one_ten_changes, 1);
                    TipCounter.disableTip(this, R.string.tip_one_ten_changes);
                }
            if(!popup)
                popup = TipCounter.countTip(this, 0, R.string.tip_click_title_bar, 2);
            if(!popup)
                popup = TipCounter.countTip(this, 0, R.string.tip_menu_help, 2);

            if(!popup)
                popup = TipCounter.countTip(this, 0, R.string.tip_support, 5);

            if(!popup)
                if(dataStore.countProfiles() > 4)
                    TipCounter.countTip(this, 0, R.string.tip_views, 1);
        }
	}

	/**
	 * FLAG_IN_SUBACTIVITY tells onUserLeaveHint whether a dialog or sub-activity was just opened,
	 * in which case it must not save and finish, or whether the user is leaving the screen.
	 */
	private void setLastAction(String s, boolean inSubactivity) { lastAction = s; setFlag(FLAG_IN_SUBACTIVITY, inSubactivity); }


	/**
	 * With a validation date stored, only the optional passcode check on start ("lae") runs, and
	 * only in builds without the flag. Otherwise it counts whole days since installation for a
	 * 7-day trial, restores a licence key from prefs if none is held, and decides between checking
	 * the licence and showing the licence screen.
	 */
	private void checkLicenseOnStart()
	{
		if(licenseFileExists())
		{
            if(!TaskerUtils.isBuildFlagSet())
            {
                if(!isRestrictedMode())
                    noOp(false);
                if(prefs.getBoolean("lae", false))
                    showDialogSafely(DIALOG_PRO_CHECK_CODE);
            }
		}
		else
		{
			// trial period
			int diff = (int)((System.currentTimeMillis() - statePrefs.getLong(PrefKeys.INSTALL_DATE, -1L)) / 86400000L);
			int left = 7 - diff;

			boolean haslicence = Licence.hasKey(statePrefs) || TaskerUtils.isBuildFlagSet();
			if(!haslicence)
			{
				Licence.restoreLicence(prefs, statePrefs);
				haslicence = Licence.hasKey(statePrefs);
			}

			// From day 7 on, a backup is written to the user backup file ("prmRF") at most once
			// per process.
			if(diff >= 7 && !restoreAttempted && writeBackupTo(prefs.getString("prmRF", "userbackup.xml")))
				restoreAttempted = true;

			// Example: with a key, days 0 to 2 run Licence.checkLicence and from day 3 the licence
			// screen appears. Without a key, days 0 to 3 pass silently and from day 4 the licence
			// screen appears.
			if(left > 0 && (!haslicence || left > 4) && (haslicence || left > 3))
			{
				if(haslicence)
					Licence.checkLicence(this);
			}
			else
				showLicence();
		}
	}

	/**
	 * True when a validation date is stored. It also turns wake lock use back on after initPrefs
	 * turned it off.
	 */
	private boolean licenseFileExists()
	{
		boolean r = statePrefs.contains(PrefKeys.VALIDATION_DATE);
        TimedWakeLock.setWakeLockEnabled(true);
        return r;
	}

	private boolean isRestrictedMode()
	{
		return false;
	}


	/**
	 * Stores "enabled" as false as well as clearing the toggle, so later starts see monitoring
	 * switched off. finish is called directly, so finishAndMonitor does not run.
	 */
	private void disableAndFinish(String message)
	{
		enabledToggle.setChecked(false);
		TaskerUtils.showMessage(this, message);
		putPref("enabled", false);
        finish();
	}

	/**
	 * Maps each id to a dialog class; the content is filled in onPrepareDialog. Text box dialogs
	 * return early with only the dismiss listener, so cancelling one goes straight to onDismiss
	 * without FLAG_IGNORE_DISMISS being set.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		TaskerLog.debug("Tasker", "onCreateDialog " + id);
		Dialog d;

		switch(id)
		{
		case DIALOG_CLEAR_DATA:
        case DIALOG_DELETE_PROFILE:
		case DIALOG_DELETE_CONTEXT:
		case DIALOG_DELETE_TASK:
		case DIALOG_RESTORE:
		case DIALOG_BACKUP:
			d = new ConfirmDialog(this); break;
		case DIALOG_HELP:
		case DIALOG_ABOUT:
		case DIALOG_LICENCES:
		case DIALOG_SUPPORT:
		case DIALOG_OVERVIEW:
			// Mode 1 is used only for the disclaimer; onDismiss checks the mode to record that the
			// disclaimer was accepted.
			d = new HtmlDialog(this, 0); break;
		case DIALOG_DISCLAIMER:
			d = new HtmlDialog(this, 1); break;
		case DIALOG_TIME: d = new TimeSelectDialog(this); break;
		case DIALOG_DAY: d = new DaySelectDialog(this); break;
		case DIALOG_APP_SELECT:
        case DIALOG_TAB_APP_SELECT:
			d = new AppSelectDialog(this); break;
		case DIALOG_CONTEXT_SELECT: d = new RadioDialog(this, R.string.context_select_dialog_title_first); break;
		case DIALOG_TASK_OPTIONS: d = new RadioDialog(this, R.string.dt_task_options); break;
		case DIALOG_TASK_NAME:
		case DIALOG_CONTEXT_NAME:
		case DIALOG_CANCEL:
		case DIALOG_PROFILE_NAME:
		case DIALOG_NEW_PROFILE_NAME:
			d = new TextBoxDialog(this);
			d.setOnDismissListener(this);
			return d;
		case DIALOG_IMPORT: d = new FileSelectDialog(this); break;
		case DIALOG_PROFILE_EXPORT: d = new RadioDialog(this, R.string.dialog_title_profile_export_options); break;
		case DIALOG_TAB_OPTIONS: d = new RadioDialog(this, R.string.dt_tab_options); break;
		case DIALOG_TAB_ICON: d = new RadioDialog(this, R.string.iconselect_title); break;
        case DIALOG_TAB_CONFIG: d = new BuiltinIconSelectDialog(this); break;
        case DIALOG_TAB_ICON_SELECT: d = new IconSelectDialog(this); break;
		case DIALOG_TAB_SORT: d = new RadioDialog(this, R.string.dt_sort_select); break;
        case DIALOG_PRO_GET_CODE:
        case DIALOG_PRO_CHECK_CODE:
        	d = new PasscodeDialog(this); break;
		case DIALOG_PROFILE_OPTIONS: d = new RadioDialog(this, R.string.dt_profile_options); break;
		case DIALOG_CONTEXT_OPTIONS: d = new RadioDialog(this, R.string.dt_context_options); break;
		case DIALOG_PROFILE_PROPERTIES: d = new ProfilePropertiesDialog(this); break;
		// An unknown id gives null, and the listener setup below is skipped.
		default: d = null; break;
		}

		if(d != null)
		{
			d.setOnDismissListener(this);
			d.setOnCancelListener(this);
		}

		TaskerLog.debug("Tasker", "onCreateDialog done");
		return d;
	}


    /**
     * Every dialog opens through here, so none opens after finish or while paused, and lastAction
     * with FLAG_IN_SUBACTIVITY records that a dialog is up.
     */
    private void showDialogSafely(int id)
    {
		if(canStartActivity("dialog " + id))
        {
            setLastAction("showDialogWrapper " + id, true);
            showDialog(id);
        }
    }

	/**
	 * Runs before every showing and fills the dialog from the current fields, mainly editProfile
	 * and editTaskType.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		TaskerLog.debug("Tasker", "onPrepareDialog " + id);
		switch(id)
		{
		case DIALOG_CLEAR_DATA:
			((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_clear_data);
			break;
		case DIALOG_HELP: ((HtmlDialog)d).loadPage(R.string.asset_file_userguide_activity_summary); break;
		case DIALOG_ABOUT: ((HtmlDialog)d).loadPage(R.string.asset_file_about); break;
		case DIALOG_LICENCES: ((HtmlDialog)d).loadPage(R.string.asset_file_licences); break;
		case DIALOG_DISCLAIMER: ((HtmlDialog)d).loadPage(R.string.asset_file_disclaimer); break;
		case DIALOG_DELETE_PROFILE:
			((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_delete_profile);
			break;
		// Editors get the profile's existing context of that type to edit, or null when a new
		// profile is being set up.
		case DIALOG_TIME:
			((TimeSelectDialog)d).loadSpec(editProfile == null ? null : (TimeContext)editProfile.findContextType(1));
			break;
		case DIALOG_DAY:
			((DaySelectDialog)d).setSchedule(editProfile == null ? null : (DayContext)editProfile.findContextType(2));
			break;
		case DIALOG_APP_SELECT:
			((AppSelectDialog)d).setup(false, false, true, editProfile == null ? null : (AppContext)editProfile.findContextType(0));
			break;
		// Offers the context types the profile lacks, up to 7 entries. Type 5 is skipped once type
		// 4 has been offered, so only one state entry appears. Example: a new profile is offered
		// 0, 1, 2, 3, 4 and 6; a profile holding types 1 and 4 is offered 0, 2, 3, 5 and 6.
		case DIALOG_CONTEXT_SELECT:
		{
			String[] stContextNames = new String[7];
			int nstContextNames = 0;
			boolean stateAdded = false;
			for(int i = 0; i < 7; i++)
				if((editProfile == null || !editProfile.hasContextType(i)) && (!stateAdded || i != 5))
				{
					if(i == 4)
						stateAdded = true;
					stContextNames[nstContextNames++] = TaskerContext.subcontextName(resources, i);
				}

			// Copies into an array of exactly the collected size for the dialog.
			String[] tcn = new String[nstContextNames];
			while(--nstContextNames >= 0)
				tcn[nstContextNames] = stContextNames[nstContextNames];

			// Icons are found by matching each name back to its type; a name with no match keeps
			// icon id 0.
			int[] imgIds = new int[tcn.length];
			for(int i = 0; i < imgIds.length; i++)
				for(int j = 0; j < 7; j++)
					if(TaskerContext.subcontextName(resources, j).equals(tcn[i]))
					{
						imgIds[i] = TaskerContext.iconForType(j);
						break;
					}

			RadioDialog rd = (RadioDialog)d;
			rd.setItemsWithIds(tcn, imgIds);
			// The title and help differ for a profile's first context and for additional ones.
			boolean df = editProfile == null || editProfile.getContextCount() == 0;
			rd.setTitle(df ? R.string.context_select_dialog_title_first : R.string.context_select_dialog_title_additional);
			rd.setHelpAction(df ? R.string.dh_context_select_first : R.string.dh_context_select);
			break;
		}
		case DIALOG_TASK_OPTIONS:
		{
			RadioDialog rd = (RadioDialog)d;
           	if(editProfile == null)
           	{
        		TaskerUtils.showError(this, "opd: editing profile null");
        		break;
           	}
            List<String> labels = new ArrayList<String>();
            List<Integer> images = new ArrayList<Integer>();
            buildTaskMenu(editProfile, editTaskType, labels, images);
        	rd.setItemsWithIds(labels, images);
        	// Help depends on the slot: enter for slot 0, and for the exit slot a separate text
        	// for instant profiles.
        	rd.setHelpAction(editTaskType == 0 ? R.string.dh_task_options_enter : (editProfile.isInstant() ? R.string.dh_task_options_exit_instant : R.string.dh_task_options_exit));
			break;
		}
		case DIALOG_TASK_NAME:
		{
            TextBoxDialog tbd = (TextBoxDialog)d;
            Task task = dataStore.getMacroForContext(editProfile, editTaskType);
			// Prefills the current task name only if the task has one, so an unnamed task opens
			// with an empty box.
			tbd.setup(R.string.dialog_title_task_name, R.string.button_label_ok, R.string.button_label_cancel, -1, task.hasName() ? task.getNameOrId() : null).setCapWordsInput();
			break;
		}
		case DIALOG_CONTEXT_NAME:
		{
			TaskerContext sc = editProfile.findContextType(editTaskType);
			((TextBoxDialog)d).setup(R.string.dialog_title_context_name, R.string.button_label_ok, R.string.button_label_cancel, -1, sc.hasContextName() ? sc.getContextName() : null).setCapWordsInput();
			break;
		}
		// The leave confirmation reuses TextBoxDialog with its text shown. In onDismiss, the
		// negative button (save) writes the autobackup; any other result exits without saving.
		case DIALOG_CANCEL:
			((TextBoxDialog)d).setup(R.string.confirm_dialog_cancel_title, R.string.confirm_dialog_cancel_exit, R.string.confirm_dialog_cancel_save, -1, getString(R.string.confirm_dialog_cancel)).showText().setCapWordsInput();
			break;
		case DIALOG_DELETE_CONTEXT:
			((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_delete_context);
			break;
		case DIALOG_DELETE_TASK:
			((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_delete_task);
			break;
		case DIALOG_PROFILE_NAME:
			((TextBoxDialog)d).setup(R.string.dialog_title_profile_name, R.string.button_label_ok, R.string.button_label_cancel, -1, editProfile.hasName() ? editProfile.getName() : null).setCapWordsInput();
			break;
        // Creates the profiles directory if needed and points the file picker at it relative to
        // external storage, showing files with the "prfe" extension (default ".prf.xml").
        case DIALOG_IMPORT:
        {
            File dir = TaskerUtils.getMountedStorage();
            if(dir != null)
            {
                File profilesDir = TaskerUtils.getProfilesDir(prefs);
                if(!profilesDir.isDirectory())
                    profilesDir.mkdirs();
                if(dir != null)
                    ((FileSelectDialog)d).setup(0, true, prefs.getBoolean("sHapt", true), false, TaskerUtils.stripExternalStoragePath(profilesDir.toString()), prefs.getString("prfe", ".prf.xml"));
            }
			break;
        }
		case DIALOG_SUPPORT: ((HtmlDialog)d).loadPage(R.string.asset_file_support); break;
		case DIALOG_NEW_PROFILE_NAME:
			((TextBoxDialog)d).setup(R.string.dialog_title_new_profile, R.string.button_label_ok, R.string.button_label_cancel, -1, null).setHintId(R.string.new_profile_name_hint).setCapWordsInput();
			break;
		case DIALOG_PROFILE_EXPORT:
            ((RadioDialog)d).setItems(resources.getStringArray(R.array.profile_export_options));
        	break;
	    case DIALOG_TAB_OPTIONS:
	    {
            RadioDialog rd = (RadioDialog)d;
            List<String> labels = new ArrayList<String>();
            List<Integer> images = new ArrayList<Integer>();
            buildTabMenu(labels, images);
            rd.setItemsWithIds(labels, images);
            break;
	    }
        case DIALOG_TAB_ICON:
            ((RadioDialog)d).setItems(TaskerUtils.getIconTypes(this, prefs, true));
            break;
        case DIALOG_TAB_CONFIG:
			break;
        case DIALOG_TAB_ICON_SELECT:
            // An empty path reports an internal error and leaves the dialog without a directory.
            if(TextUtils.isEmpty(pendingIconPath))
                TaskerUtils.showError(this, "internal error 16, please try again");
            else
                ((IconSelectDialog)d).showDirectory(new File(pendingIconPath));
            break;
        case DIALOG_TAB_APP_SELECT:
            ((AppSelectDialog)d).setup(true, false, false, null);
            break;
		case DIALOG_TAB_SORT:
		{
            RadioDialog rs = (RadioDialog)d;
            rs.setItems(resources.getStringArray(R.array.profile_list_sort));
            rs.setHelpAction(R.string.dh_sort_select);
            break;
		}
		case DIALOG_OVERVIEW: ((HtmlDialog)d).loadPage(R.string.asset_file_overview); break;
        case DIALOG_RESTORE:
            ((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_restore_data);
			break;
        case DIALOG_BACKUP:
            ((ConfirmDialog)d).setMessageId(R.string.confirm_dialog_backup_data);
			break;
        // Both passcode ids share one class and load the stored code. The start check is marked
        // cancelled up front, so cancelling it triggers onCancel's finish and a successful unlock
        // shows no toast.
        case DIALOG_PRO_GET_CODE:
        case DIALOG_PRO_CHECK_CODE:
		{
            PasscodeDialog pcd = (PasscodeDialog)d;
            pcd.setPasscode(prefs.getString("lcD", ""));
            if(id == DIALOG_PRO_CHECK_CODE)
                pcd.setCancelled();
            break;
		}
		case DIALOG_PROFILE_OPTIONS:
		{
			RadioDialog rd = (RadioDialog)d;
			if(editProfile == null)
			{
	        	TaskerUtils.showError(this, "opf: editing profile null");
	        	break;
			}
            List<String> labels = new ArrayList<String>();
            List<Integer> images = new ArrayList<Integer>();
            buildProfileMenu(editProfile, labels, images);
            rd.setItemsWithIds(labels, images);
            rd.setHelpAction(R.string.dh_profile_options);
			break;
		}
		case DIALOG_CONTEXT_OPTIONS:
		{
			RadioDialog rd = (RadioDialog)d;
			if(editProfile == null)
			{
	        	TaskerUtils.showError(this, "opf: editing profile null");
	        	break;
			}
            List<String> labels = new ArrayList<String>();
            List<Integer> images = new ArrayList<Integer>();
            buildContextMenu(editProfile, editTaskType, labels, images);
            rd.setItemsWithIds(labels, images);
            rd.setHelpAction(R.string.dt_context_options);
			break;
		}
		case DIALOG_PROFILE_PROPERTIES:
			((ProfilePropertiesDialog)d).loadProfile(editProfile);
			break;
		default:
			TaskerLog.warn("Tasker", "onPrepareDialog: bad dialog id: " + id);
			break;
		}

		// dialog keeps the prepared instance for onConfigurationChanged; onDismiss clears it.
		TaskerUtils.setDimBackground(d.getWindow());
		dialog = d;
		TaskerLog.debug("Tasker", "onPrepareDialog done");
	}

	/**
	 * Dispatches by the clicked view. The tab frames are checked last, and the first matching
	 * frame returns.
	 */
	@Override
	public void onClick(View view)
	{
		if(macroEditButton.equals(view))
		{
			// The task list editor asks for the lock code only when hasMacroInActiveProfile
			// reports true.
			if(!dataStore.hasMacroInActiveProfile() || checkLicense())
				startMacroEdit(null, -1);
		}
		else
		if(enabledToggle.equals(view))
		{
			// Turning monitoring off stops both services and any media at once. If the licence
			// check fails, the toggle, which the widget had already flipped, is flipped back.
			if(checkLicense())
			{
				boolean newe = enabledToggle.isChecked();
                if(!newe)
                {
                    TaskerUtils.stopServiceIfRunning(this, MonitorService.class);
					TaskerUtils.stopServiceIfRunning(this, ExecuteService.class);
					ExecuteService.stopAllMedia(this);
                }
                putPref("enabled", newe);
			}
			else
				enabledToggle.setChecked(!enabledToggle.isChecked());

			// Any click that leaves the toggle on requests a monitor restart on exit.
			if(enabledToggle.isChecked())
				setFlagTrue(FLAG_NEED_RESTART);
		}
		else
		if(doneButton.equals(view))
			handleBackAction(false);
		else
        if(cancelButton.equals(view))
            handleBackPress();
        else
		if(newButton.equals(view))
		{
			// A new profile starts with editProfile cleared, so applyContext will create it. The
			// name dialog comes first when "apn" is on. Context view skips type selection and uses
			// the context type being shown.
			pendingProfileName = null;
			editProfile = null;
			if(prefs.getBoolean("apn", true))
				showDialogSafely(DIALOG_NEW_PROFILE_NAME);
			else
			if(viewMode == VIEW_MODE_CONTEXT_TABS)
				showProfileDialog(null, contextTabIndex);
			else
				showDialogSafely(DIALOG_CONTEXT_SELECT);
		}
		else
		{
			for(int i = 0; i < tabFrames.length; i++)
				if(tabFrames[i].equals(view))
				{
					if(viewMode == VIEW_MODE_CUSTOM_TABS)
					{
						// Tab view switches the listed tab; context view maps the frame through
						// tabModes, so frame 5 shows context type 6.
						currentTab = i;
						profileAdapter.setShowDetails(currentTab, -1, getListMode(), true);
					}
					else
					{
						contextTabIndex = tabModes[i];
						profileAdapter.setShowDetails(-1, contextTabIndex, getListMode(), true);
					}
					updateToggleAndButtons(false);
					setVisibilityOfNoProfilesHint();

					tabFrames[i].requestFocus();
					return;
				}
		}
	}


	/**
	 * Switches the view, redraws the tab bar, refilters the adapter with the new sort mode, then
	 * updates the hint and the title.
	 */
	private void setViewMode(int vm)
    {
        viewMode = vm;
        updateToggleAndButtons(false);
        switch (vm)
        {
            case VIEW_MODE_ALL:
                profileAdapter.setShowDetails(99, -1, getListMode(), true);
                break;
            case VIEW_MODE_CUSTOM_TABS:
                profileAdapter.setShowDetails(currentTab, -1, getListMode(), true);
                TipCounter.countTip(this, 0, R.string.tip_tab_config, 1);
                break;
            case VIEW_MODE_CONTEXT_TABS:
                profileAdapter.setShowDetails(-1, contextTabIndex, getListMode(), true);
                break;
            default:
                break;
        }
		setVisibilityOfNoProfilesHint();
		updateTitle();
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves dirty data and finishes before the platform's own back handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			handleBackAction(true);
		return super.onKeyDown(keyCode, event);
	}


	private void openSettings() { startActivityForResultSafely(new Intent(this, Settings.class), CODE_PREFS_REQ); }

	/**
	 * Opens MacroEdit with the whole store bundled in "taskd"; onActivityResult replaces this
	 * store with the edited copy. Without a profile it starts at the task id stored under "lTsk".
	 * With a profile it sets "mx" and opens the task in slot taskType. For profiles with an event
	 * context (type 6), "amt" is always 0.
	 */
	private void startMacroEdit(TaskerProfile p, int taskType)
	{
		Intent i = new Intent(this, MacroEdit.class);

		int mid;
		editTaskType = taskType;
		editProfile = p;
		if(p == null)
			mid = statePrefs.getInt("lTsk", -1);
		else
		{
			i.putExtra("mx", true);
			mid = p.getMid(taskType);
		}

        i.putExtra("amt", p != null && p.hasContextType(6) ? 0 : taskType);
		i.putExtra("tid", mid);
		i.putExtra("taskd", dataStore.toBundle(0).getBundleData());
		if(editProfile == null)
			TaskerLog.debug("Tasker", "null edit profile");
		else
			TaskerLog.debug("Tasker", "edit profile " + editProfile.getId());
		TaskerLog.debug("Tasker", "start task edit type " + editTaskType);

		startActivityForResultSafely(i, CODE_TASK_REQ);
	}


	/**
	 * Unlike startActivityForResultSafely, this does not set lastAction; callers set it first.
	 */
	private void startActivitySafely(Intent i)
	{
		if(canStartActivity("activity"))
			TaskerUtils.startActivityWrapper(this, i);
	}

    private void startActivityForResultSafely(Intent i, int req)
    {
        if(canStartActivity("subactivity " + req))
        {
            setLastAction("startActivityResult", true);
            startActivityForResult(i, req);
        }
    }

	/**
	 * Refuses while finishing or not running and logs which request was dropped.
	 */
	private boolean canStartActivity(String name)
	{
		boolean ok = false;
		if(isFinishing())
			TaskerLog.debug("Tasker", "not starting " + name + ", main activity is finished");
		else
		if(!running)
			TaskerLog.debug("Tasker", "not starting " + name + ", main activity not running");
		else
			ok = true;

		return ok;
	}


    /**
     * Opens the editor for one context type: dialogs for app (0), time (1) and day (2), and
     * sub-activities for location (3), state (4 and 5 share StateEdit) and event (6). Any other
     * type falls back to the type picker.
     */
    private void showProfileDialog(TaskerProfile profile, int initType)
    {
        editProfile = profile;

        switch(initType)
        {
        case 0: showDialogSafely(DIALOG_APP_SELECT); break;
        case 1: showDialogSafely(DIALOG_TIME); break;
        case 2: showDialogSafely(DIALOG_DAY); break;
        case 3: startLocationEdit(profile); break;
        case 4:
        case 5:
        	startStateEdit(profile != null ? (TaskerStateContext)profile.findContextType(initType) : null);
            break;
        case 6: startEventEdit(profile != null ? (EventContext)profile.findContextType(initType) : null); break;
        default: showDialogSafely(DIALOG_CONTEXT_SELECT); break;
        }
    }


	private void startStateEdit(TaskerStateContext sc)
	{
		Intent i = new Intent(this, StateEdit.class);
		// The existing context, if any, is packed into "scntxt", and the edited one returns under
		// the same key.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(sc != null)
			i.putExtra("scntxt", sc.toBundle(0).getBundleData());
		startActivityForResultSafely(i, CODE_STATE_REQ);
	}


	private void startEventEdit(EventContext sc)
	{
		Intent i = new Intent(this, EventEdit.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(sc != null)
			i.putExtra("scntxt", sc.toBundle(0).getBundleData());
		startActivityForResultSafely(i, CODE_EVENT_REQ);
	}

	/**
	 * Besides the edited location, it passes the location contexts of all other profiles in the
	 * list for type 3 as XML strings in "olcntxt". The extra is left out when there are none.
	 */
	private void startLocationEdit(TaskerProfile p)
	{
        LocationContext sc = p == null ? null : (LocationContext)p.findContextType(3);
		int currentPid = p == null ? -1 : p.getId();
		Intent i = new Intent(this, LocSelect.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// locations of the other profiles, for display
		List locProfiles = dataStore.sortProfilesBy(null, 3);
		ArrayList<String> olc = new ArrayList<String>();
		for(int i2 = 0; i2 < locProfiles.size(); i2++)
		{
			TaskerProfile ep = (TaskerProfile)locProfiles.get(i2);
			LocationContext loc = (LocationContext)ep.findContextType(3);
			// The profile being edited is skipped, so its own location is not repeated in the
			// extra.
			if(currentPid != ep.getId())
			{
				String s = loc.toBundle(0).toXmlString();
				if(s == null)
                    TaskerLog.error("Tasker", "failed to pack loc context");
				else
					olc.add(s);
			}
		}
		if(olc.size() > 0)
			i.putStringArrayListExtra("olcntxt", olc);

		if(sc != null)
			i.putExtra("scntxt", sc.toBundle(0).getBundleData());
		startActivityForResultSafely(i, CODE_LOCATION_REQ);
	}

    /**
     * Shows a tip when a profile has both day and time contexts and its start minute is later than
     * its end minute, for example 1320 to 360.
     */
    private void maybeShowDayTip(TaskerProfile p)
    {
        if(p != null && p.hasContextType(2) && p.hasContextType(1))
        {
            TimeContext tc = (TimeContext)p.findContextType(1);
        	if(tc.hasFrom() && tc.hasTo() && tc.getFromAllMinutes("checkDayAndTimeTip") > tc.getToAllMinutes())
        		TipCounter.countTip(this, 1, R.string.tip_day_and_time_contexts, 1);
        }
    }


	/**
	 * Imports into the current tab in tab view, otherwise into tab 0. errorId -1 means success;
	 * any other value names the string resource of the error.
	 */
	private void importProfile(File file)
	{
        int fg = viewMode == VIEW_MODE_CUSTOM_TABS ? currentTab : 0;
        ProfileImportResult importResult = dataStore.importProfile(file, fg);
		if(importResult.errorId == -1)
		{
            refreshList(true);
            scrollToProfile(importResult.profile);
            if(!TipCounter.countTip(this, 1, R.string.tip_import, 1))
                TaskerUtils.showToastRes(this, R.string.button_label_ok);
		}
		else
			TaskerUtils.showError(this, "import: " + file.getName() + ": " + getString(importResult.errorId));
	}


	/**
	 * running is set again, since the result can arrive before onResume. Results are applied only
	 * for RESULT_OK. A cancelled task editor removes a profile that still has no task, and result
	 * code 2 closes this activity.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent i)
	{
        running = true;
		TaskerLog.debug("Tasker", "oar: req " + req + " res: " + res);
		setLastAction("onActivityResult", false);
		if(res == Activity.RESULT_OK)
		{
			switch(req)
	    	{
			case CODE_TASK_REQ:
			{
				TaskerLog.debug("Tasker", "task edit");
				// The task editor returns the whole store, which replaces this one. editProfile is
				// looked up again by id because the old object belonged to the cleared store, and
				// then the returned task id goes into the edited slot.
				Bundle b = i.getExtras();
				Bundle pb = b.getBundle("taskdr");

                int pid;
                if(editProfile == null)
                    pid = -1;
                else
                    pid = editProfile.getId();
				dataStore.clearAll(false);
				dataStore.fromBundle("Tasker/B", pb);
				if(pid != -1)
				{
					// Only when a profile was being edited; the plain task list editor
					// (editProfile null) changes tasks only.
					int mid = b.getInt("taskidr");
					editProfile = dataStore.getProfileById(pid);
					editProfile.setMid(editTaskType, mid);
                    TipCounter.countTip(this, 0, R.string.tip_profile_list_long_press, 2);
				}

                refreshList(true);
				TaskerLog.debug("Tasker", "done");
	        	break;
			}
            case CODE_HELP_REQ:
            case CODE_LICENCE_REQ:
                break;
            case CODE_PREFS_REQ:
                handleResultFlags(Settings.getChangeFlags());
            	break;
	    	case CODE_EVENT_REQ:
	    	{
	    		Bundle cb = i.getBundleExtra("scntxt");
	    		applyContext(new EventContext(new PackedObject(cb)));
	    		break;
	    	}
	    	case CODE_LOCATION_REQ:
	    	{
	    		Bundle cb = i.getBundleExtra("scntxt");
	    		applyContext(new LocationContext(new PackedObject(cb)));
	    		break;
	    	}
	    	case CODE_STATE_REQ:
	    	{
	    		Bundle cb = i.getBundleExtra("scntxt");
                TaskerStateContext tc = new TaskerStateContext(new PackedObject(cb));
                // The state editor returns a state context; type 5 is set back when the second
                // state slot was the one edited.
                if(editTaskType == 5)
                    tc.setType(5);
	    		applyContext(tc);
	    		break;
	    	}
	    	default:
	    		TaskerLog.warn("Tasker", "onActivityResult: bad request code: " + req);
	    		break;
	    	}
		}
		else
		if(res == Activity.RESULT_CANCELED)
		{
			switch(req)
	    	{
	    	case CODE_TASK_REQ:
				// a new profile without any task is dropped again
				if(editProfile != null && editProfile.countMids() == 0)
					deleteProfileAt(editProfile.getId());
	    		break;
	    	default:
	    		break;
	    	}
		}
		else
		if(res == 2)
			finish();
	}


	/**
	 * Puts a context from an editor into editProfile, creating and adding a new profile when none
	 * is being edited. Then a named context is synced with others of that name. A new location
	 * without a name asks for one, and a profile without tasks goes on to the task editor for its
	 * enter slot.
	 */
	private void applyContext(TaskerContext sc)
	{
		boolean nye;

		if(editProfile == null)
		{
			editProfile = dataStore.newProfile();
			if(!TextUtils.isEmpty(pendingProfileName))
				editProfile.setName(pendingProfileName);
			// new profile in custom tab mode goes to the current tab
			if(viewMode == VIEW_MODE_CUSTOM_TABS)
				editProfile.setTab(currentTab);
			nye = true;
		}
		else
			nye = false;

		// The pending name is used up even when an existing profile was edited.
		pendingProfileName = null;

		editProfile.putContext(sc);

		if(nye)
		{
			if(getProfileLimit() >= 2)
				getDefaultTab();

			dataStore.addProfile(editProfile);

			// Settings of 5 or more mark the new profile clear-pending.
			if(getProfileLimit() >= 5)
				editProfile.setClearPendingFlag(true);

			scrollToProfile(editProfile);
		}
		if(sc.hasContextName())
			dataStore.syncContext(sc);
		// An unnamed location asks for a name first, and that dialog's dismissal starts the task
		// editor if the profile still has no task.
		if(sc.getType() == 3 && !sc.hasContextName())
		{
			editTaskType = 3;
			recreateDialog(DIALOG_CONTEXT_NAME);
		}
		else
		if(editProfile.countMids() == 0)
			startMacroEdit(editProfile, 0);

		refreshList(true);
	}

	/**
	 * Searches the adapter by id, because the profile's position depends on the current filter and
	 * sort; nothing scrolls if the profile is not listed.
	 */
	private void scrollToProfile(TaskerProfile p)
	{
		int id = p.getId();
		for(int i = 0; i < profileAdapter.getCount(); i++)
		{
			TaskerProfile item = (TaskerProfile)profileAdapter.getItem(i);
			if(item != null && item.getId() == id)
			{
				TaskerUtils.scrollToPosition(profileList, i);
				break;
			}
		}
	}

    /**
     * Removing the managed dialog first makes onCreateDialog build a new instance instead of
     * reusing the cached one.
     */
    private void recreateDialog(int id)
    {
        removeDialog(id);
        showDialogSafely(id);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		TaskerLog.debug("Tasker", "onConfigChanged");
		super.onConfigurationChanged(newConfig);

		// The open dialog is asked to lay itself out again. The checks compare exact classes, so
		// only these four dialog types respond.
		if(dialog != null)
		{
			if(dialog.getClass() == ProfilePropertiesDialog.class)
				((ProfilePropertiesDialog)dialog).refreshLayout();
			else
			if(dialog.getClass() == DaySelectDialog.class)
                ((DaySelectDialog)dialog).recreateViews();
			else
			if(dialog.getClass() == TimeSelectDialog.class)
				((TimeSelectDialog)dialog).reloadViews();
			else
			if(dialog.getClass() == AppSelectDialog.class)
				((AppSelectDialog)dialog).recreateViews();
		}

		TaskerLog.debug("Tasker", "onConfigChanged done");
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and rebuilt every time it opens. The import item is added to the
		// data submenu, after the "more" submenu is created.
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		SubMenu sm;
		sm = menu.addSubMenu(0, MENU_VIEW, 0, R.string.submenu_label_view).setIcon(android.R.drawable.ic_search_category_default);
		String[] viewNames = resources.getStringArray(R.array.profile_list_view_names);
		sm.add(0, MENU_VIEW_ALL, 0, viewNames[0]);
		sm.add(0, MENU_VIEW_CUSTOM, 0, viewNames[1]);
		sm.add(0, MENU_VIEW_CONTEXTS, 0, viewNames[2]);

        menu.add(0, MENU_DOWNLOAD_PROFILE, 0, R.string.menu_label_download_profile).setIcon(android.R.drawable.ic_menu_view);

        menu.add(0, MENU_PREFS, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);

		SubMenu dataMenu = menu.addSubMenu(0, MENU_DATA, 0, R.string.submenu_label_data).setIcon(android.R.drawable.ic_menu_save);
		dataMenu.add(0, MENU_CLEAR_DATA, 0, R.string.menu_clear_data);
		dataMenu.add(0, MENU_BACKUP_DATA, 0, R.string.menu_backup);
		dataMenu.add(0, MENU_RESTORE_DATA, 0, R.string.menu_restore);

 		sm = menu.addSubMenu(0, MENU_HELP, 0, R.string.submenu_label_info).setIcon(android.R.drawable.ic_menu_info_details);
		sm.add(0, MENU_HELP_SUMMARY, 0, R.string.menu_help_summary_list);
		sm.add(0, MENU_USERGUIDE, 0, R.string.menu_label_userguide);
        sm.add(0, MENU_SUPPORT, 0, R.string.menu_label_support);
		sm.add(0, MENU_ABOUT, 0, R.string.menu_about);
		sm.add(0, MENU_RELEASE_NOTES, 0, R.string.menu_label_release_notes);
        sm.add(0, MENU_DEVICE_ID, 0, R.string.menu_label_device_id);
		sm.add(0, MENU_LICENCES, 0, R.string.menu_licences);

	    sm = menu.addSubMenu(0, MENU_MORE, 0, R.string.submenu_label_more).setIcon(android.R.drawable.ic_menu_more);
        dataMenu.add(0, MENU_IMPORT, 0, R.string.menu_label_import_profile).setIcon(android.R.drawable.ic_menu_upload);
		sm.add(0, MENU_LICENCE_INFO, 0, R.string.menu_label_licence_info);

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // vk assembles the name of a state preference key; restore is refused unless that key
        // exists or the build flag is set.
        StringBuilder vk = new StringBuilder();
        vk.append("v").append("dd");
		switch(item.getItemId())
		{
		case MENU_CLEAR_DATA: if(checkLicense()) showDialogSafely(DIALOG_CLEAR_DATA); break;
		case MENU_ABOUT: showDialogSafely(DIALOG_ABOUT); break;
        case MENU_USERGUIDE:
            setLastAction("startHelpActivity", true);
            TaskerUtils.startUserGuide(this, 2);
            break;
		case MENU_HELP_SUMMARY: showDialogSafely(DIALOG_HELP); break;
		// Settings and clear data need the lock code when one is set; the view items do not.
		case MENU_PREFS: if(checkLicense()) openSettings(); break;
		case MENU_VIEW_ALL: setViewMode(VIEW_MODE_ALL); break;
		case MENU_VIEW_CONTEXTS: setViewMode(VIEW_MODE_CONTEXT_TABS); break;
		case MENU_BACKUP_DATA: showDialogSafely(DIALOG_BACKUP); break;
		case MENU_RESTORE_DATA:
			if(!statePrefs.contains(vk.toString()) && !TaskerUtils.isBuildFlagSet())
			{
				TaskerUtils.showErrorRes(this, R.string.no_restore_before_validation);
				break;
			}
			if(checkLicense())
				showDialogSafely(DIALOG_RESTORE);
			break;
		case MENU_IMPORT:
            // Import needs mounted external storage, and reports an error without opening the
            // picker.
            if(TaskerUtils.getMountedStorage() == null)
            {
		        TaskerUtils.showErrorRes(this, R.string.err_no_sd);
		        break;
            }
            showDialogSafely(DIALOG_IMPORT);
            break;
        case MENU_DOWNLOAD_PROFILE:
            setLastAction("downloadProfile", true);
            startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/profiles.html")));
            break;
		case MENU_LICENCES: showDialogSafely(DIALOG_LICENCES); break;
	    case MENU_LICENCE_INFO: showLicence(); break;
		case MENU_DEVICE_ID:
			// Shows the device id from Licence together with the SDK level and build fields in a
			// plain message dialog.
			TaskerUtils.showMessageDialog(this, getString(R.string.menu_label_device_id), "\nID:\t" + Licence.getDeviceId(this, "0000000") + "\n\nSDK:\t" + TaskerUtils.getSdkVersion() + "\nRelease:\t" + Build.VERSION.RELEASE + "\nDisplay:\t" + Build.DISPLAY + "\n\nModel:\t" + Build.MODEL + "\nBrand:\t" + Build.BRAND + "\nDevice:\t" + Build.DEVICE + "\nProduct:\t" + Build.PRODUCT + "\n");
			break;
        case MENU_SUPPORT: showDialogSafely(DIALOG_SUPPORT); break;
        case MENU_RELEASE_NOTES:
			setLastAction("releaseNotes", true);
			startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/changes.html")));
			break;
		case MENU_VIEW_CUSTOM: setViewMode(VIEW_MODE_CUSTOM_TABS); break;
        // Unknown ids return false so the platform can handle them.
        default: return false;
		}

		return true;
	}

	@Override
    protected void onRestart()
    {
    	TaskerLog.debug("Tasker", "onRestart");
		super.onRestart();
		TaskerLog.debug("Tasker", "onRestart done");
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		TaskerLog.debug("Tasker", "onRestire");
		super.onRestoreInstanceState(state);
		TaskerLog.debug("Tasker", "onRestire done");
	}


	/**
	 * Stops the handlers, marks the activity not running, and saves the view state that
	 * loadViewState reads. Tabs are not saved here; saveTabs stores them when they change.
	 */
	@Override
	protected void onPause()
	{
		TaskerLog.debug("Tasker", "onpause");
		running = false;

		if(resumeHandler != null)
            resumeHandler.removeMessages(0);
		cancelPoll();

		SharedPreferences.Editor e = statePrefs.edit();
		e.putInt("stu", currentTab);
		e.putInt("stSRt", contextTabIndex);
		e.putInt("tmb", viewMode);
		e.commit();

		TaskerLog.debug("Tasker", "onpausedone");
		super.onPause();
	}

	/**
	 * Shows the import tip when the last action was a profile download visit, the profiles
	 * directory exists and the disclaimer has been accepted; then schedules the 3-second poll.
	 */
	@Override
	protected void onResume()
	{
		TaskerLog.debug("Tasker", "onresume");
		running = true;
        super.onResume();
		File d = TaskerUtils.getProfilesDir(prefs);
		if(d != null && d.exists() && statePrefs.contains("dscl") && lastAction.equals("downloadProfile"))
			TipCounter.countTip(this, 0, R.string.tip_import_downloaded_profiles, 1);

        schedulePoll();
        TaskerLog.debug("Tasker", "onresume done");
	}

	@Override
	protected void onStart()
	{
		running = true;
		TaskerLog.debug("Tasker", "onStart");
		super.onStart();
		TaskerLog.debug("Tasker", "onStart done");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Licence.destroyChecker();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// When the user leaves, for example with Home, while no dialog or sub-activity is open,
		// the screen saves and finishes as if back were pressed.
		if(!getFlag(FLAG_IN_SUBACTIVITY))
			handleBackAction(true);
		super.onUserLeaveHint();
	}

	/**
	 * Long click on a tab frame: tab view opens the options for that tab; context view shows a
	 * refusal. Tab frames are consumed either way, and other views return false.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		for(int i = 0; i < tabFrames.length; i++)
		{
			if(tabFrames[i].equals(view))
			{
				if(viewMode == VIEW_MODE_CUSTOM_TABS)
				{
					activeTab = i;
					showDialogSafely(DIALOG_TAB_OPTIONS);
				}
				else
				if(viewMode == VIEW_MODE_CONTEXT_TABS)
					TaskerUtils.showToast(this, "Sorry, context tabs can't be customized.");
				return true;
			}
		}
		return false;
	}


	// ---------------------- Profile Menu ----------------------

	private void buildProfileMenu(TaskerProfile p, List<String> labels, List<Integer> images)
	{
		// Labels and icons are built in parallel lists that must stay the same length. Entry 3 or
		// 4 is chosen by whether the profile already has a name.
		String[] menuItems = resources.getStringArray(R.array.profile_list_profile_options);
		labels.add(menuItems[0]);	// clone
		images.add(R.drawable.zzg_clone);

		labels.add(menuItems[1]);	// delete
		images.add(android.R.drawable.ic_delete);

		labels.add(menuItems[2]);	// export
        images.add(R.drawable.zze_export);

		if(p.hasName())
			labels.add(menuItems[4]);
		else
			labels.add(menuItems[3]);
        images.add(R.drawable.zzf_name);

		labels.add(menuItems[5]);
        images.add(R.drawable.icon_task_properties_small);
	}

	/**
	 * Matches the chosen label text back against the same string array, so the labels have to be
	 * distinct for the right action to run.
	 */
	private void handleProfileChoice(String choice)
	{
		String[] menuItems = resources.getStringArray(R.array.profile_list_profile_options);
		if(choice.equals(menuItems[0]))
		{
			// Clone: with settings of 4 or more the original is marked clear-pending first. The
			// copy is marked clear-pending only at 6 or more.
			if(getProfileLimit() >= 4)
				editProfile.enableClearPending();
			TaskerProfile copy = dataStore.copyProfile(editProfile, true);
			copy.setClearPendingFlag(getProfileLimit() >= 6);
			refreshList(true);
			scrollToProfile(copy);
		}
		else
		if(choice.equals(menuItems[5]))
			showDialogSafely(DIALOG_PROFILE_PROPERTIES);
		else
		if(choice.equals(menuItems[1]))
			requestDeleteProfile(editProfile.getId());
		else
		if(choice.equals(menuItems[2]))
			showDialogSafely(DIALOG_PROFILE_EXPORT);
		else
		if(choice.equals(menuItems[3]) || choice.equals(menuItems[4]))
			recreateDialog(DIALOG_PROFILE_NAME);
		else
			TaskerLog.warn("Tasker", "unhandled choice: " + choice);
	}

	/**
	 * commit writes the value before returning.
	 */
	private void putPref(String name, boolean val) { statePrefs.edit().putBoolean(name, val).commit(); }

	/**
	 * With "lPEna" on (the default) it asks first. The confirm dialog's dismissal deletes
	 * editProfile rather than the id passed here, so callers point editProfile at the same
	 * profile.
	 */
	private void requestDeleteProfile(int id)
	{
		if(prefs.getBoolean("lPEna", true))
			showDialogSafely(DIALOG_DELETE_PROFILE);
		else
			deleteProfileAt(id);
	}

	private void deleteProfileAt(int id)
	{
		dataStore.deleteProfile(id);
		TaskerUtils.showToastRes(this, R.string.message_deleted);
		refreshList(true);
	}


	//----------------------------- Context Menu ------------------------

	private void buildContextMenu(TaskerProfile p, int contextType, List<String> labels, List<Integer> images)
	{
		// Add context is offered only while the profile has fewer than 4 contexts. The delete and
		// edit entries are hidden when a click or long click setting already performs them.
		String[] menuItems = resources.getStringArray(R.array.profile_list_context_options);
		if(p.size() < 4)
		{
			labels.add(menuItems[0]);
            images.add(R.drawable.icon_plus_small);
		}
		labels.add(menuItems[1]);
        images.add(R.drawable.zzg_clone);

        int ca = prefs.getInt("cAa", 3);
        int la = prefs.getInt("cAl", 1);
        if(ca != 1 && la != 1)
        {
            labels.add(menuItems[2]);
            images.add(android.R.drawable.ic_delete);
        }
        if(ca != 2 && la != 2)
        {
            images.add(R.drawable.zzi_edit);
            labels.add(menuItems[3]);
        }

		if(p.findContextType(contextType).hasContextName())
			labels.add(menuItems[5]);
		else
			labels.add(menuItems[4]);
        images.add(R.drawable.zzf_name);
	}

	/**
	 * Clone creates a copy of the profile that keeps this context and has no name, then opens the
	 * task editor on its enter slot. Delete goes through tryContextEdit; the list refreshes only
	 * when something changed here.
	 */
	private void handleContextChoice(String choice)
	{
		boolean i;
		String[] menuItems = resources.getStringArray(R.array.profile_list_context_options);

		if(choice.equals(menuItems[0]))
		{
			showDialogSafely(DIALOG_CONTEXT_SELECT);
			i = false;
		}
		else
		if(choice.equals(menuItems[3]))
		{
			showProfileDialog(editProfile, editTaskType);
			i = false;
		}
		else
		if(choice.equals(menuItems[5]) || choice.equals(menuItems[4]))
		{
			recreateDialog(DIALOG_CONTEXT_NAME);
			i = false;
		}
		else
		if(choice.equals(menuItems[1]))
		{
			TaskerProfile copy = dataStore.copyKeepingContext(editProfile, editTaskType);
			copy.setName(null);
			startMacroEdit(copy, 0);
			i = true;
		}
		else
			i = choice.equals(menuItems[2]) && tryContextEdit();

		if(i)
			refreshList(true);
	}


	/**
	 * A name is required because it becomes the file name. An existing file of that name is
	 * deleted first, then the one-profile store is written with format argument 2.
	 */
	private void exportProfile(TaskerProfile p)
	{
		if(!p.hasName())
			TaskerUtils.showTitledToast(this, R.string.sorry, R.string.err_export_need_name);
		else
		{
			TaskerData ds2 = buildDataStore(p);

			String name = TaskerUtils.sanitizeFileName(p.getName()) + prefs.getString("prfe", ".prf.xml");
			File dir = TaskerUtils.getProfilesDir(prefs);
			File ds = new File(dir, name);
			if(ds.exists())
				ds.delete();

			if(ds2.exportToSd(TaskerUtils.stripExternalStoragePath(dir.toString()), name, 2))
				TaskerUtils.showToast(this, "Wrote " + ds);
			else
				TaskerUtils.showErrorRes(this, R.string.warn_write_datafile);
		}
	}


	// a data store holding only the given profile and its tasks
	private TaskerData buildDataStore(TaskerProfile p)
	{
		// Slots 0 and 1 are checked, so the store holds at most the enter and exit tasks plus the
		// profile itself.
		TaskerData ds = new TaskerData(this);
		for(int j = 0; j < 2; j++)
			if(p.hasMid(j))
                ds.addMacro(dataStore.getMacroById(p.getMid(j)));

		ds.addProfile(p);
		return ds;
	}

	/**
	 * Central result handler for all managed dialogs. It finds the dialog by exact class, and for
	 * shared classes by title or message id, then applies the outcome using editProfile,
	 * editTaskType and activeTab. After onCancel has set FLAG_IGNORE_DISMISS, one dismissal is
	 * skipped and the flag cleared.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
        TaskerLog.debug("Tasker", "onDismiss");

		dialog = null;
		setLastAction("onDismiss", false);

		if(getFlag(FLAG_IGNORE_DISMISS))
            setFlagFalse(FLAG_IGNORE_DISMISS);
        else
        if(dialogInterface.getClass() == TextBoxDialog.class)
        {
            TextBoxDialog d = (TextBoxDialog)dialogInterface;
            // Text box dialogs are told apart by the title they were set up with in
            // onPrepareDialog.
            int previousDialogId = d.getTitleId();
            int button = d.getResult();
            TaskerLog.debug("Tasker", "onDismiss, TextBoxDialog, ID " + previousDialogId + " button " + button);

            if(previousDialogId == R.string.dialog_title_new_profile)
            {
                if(button == DialogInterface.BUTTON_POSITIVE)
                {
                    pendingProfileName = d.getInputText();
    				if(viewMode == VIEW_MODE_CONTEXT_TABS)
                        showProfileDialog(null, contextTabIndex);
                    else
                        showDialogSafely(DIALOG_CONTEXT_SELECT);
                }
            }
            else
            if(previousDialogId == R.string.dialog_title_profile_name)
            {
                if(button == DialogInterface.BUTTON_POSITIVE)
                {
                    String input = d.getInputText();
                    // renameProfile returns how many actions refer to the profile name. With an
                    // empty new name they keep the old name, which triggers the warning.
                    int c = dataStore.renameProfile(editProfile, input);

					if(c > 0)
					{
						if(input.length() == 0)
							TaskerUtils.showWarning(this, "you still have " + c + " action(s) referring to the old profile name");
						else
							TaskerUtils.showToast(this, "Changed " + c + " action(s) referring to this profile");
					}
                    refreshList(true);
                }
            }
            else
            if(previousDialogId == R.string.dialog_title_context_name)
            {
                if(button == DialogInterface.BUTTON_POSITIVE)
                {
                    String input = d.getInputText();
                    TaskerContext sc = editProfile.findContextType(editTaskType);
                    // An empty name removes the context's name. A name already used by a context
                    // of the same type is refused.
                    if(TextUtils.isEmpty(input))
                    {
                        sc.setContextName(null);
                        refreshList(true);
                    }
                    else
                    if(dataStore.hasContextOfType(input, editTaskType))
                        TaskerUtils.showErrorRes(this, R.string.warn_context_already_exists);
                    else
                    {
                        sc.setContextName(input);
                        refreshList(true);
                    }
                }
                // Runs whatever button was pressed, so a new location profile continues to the
                // task editor even if naming is skipped.
                if(editProfile.countMids() == 0)
                    startMacroEdit(editProfile, 0);
            }
            else
            if(previousDialogId == R.string.dialog_title_task_name)
            {
                if(button == DialogInterface.BUTTON_POSITIVE)
                {
                    String input = d.getInputText();
                    Task task = dataStore.getMacroForContext(editProfile, editTaskType);

                    // An empty task name changes nothing, and a name already in use as an alias is
                    // refused.
                    if(!TextUtils.isEmpty(input))
                    {
                        if(dataStore.hasAlias(input))
                            TaskerUtils.showErrorRes(this, R.string.macroedit_warn_macro_already_exists);
                        else
                        {
                            int c = dataStore.renameTask(task, input);

                            if(c > 0)
                            	TaskerUtils.showToast(this, "Changed " + c + " action(s) referring to the old task name");

                            refreshList(true);
                        }
                    }
                }
            }
            else
            if(previousDialogId == R.string.confirm_dialog_cancel_title)
            {
                // Negative is the save button of the leave dialog. Every outcome ends in
                // finishAndMonitor.
                if(button == DialogInterface.BUTTON_NEGATIVE)
                    writeAutobackup(false);
                else
                if(!getFlag(FLAG_SETTINGS_VISITED))
                    setFlagFalse(FLAG_NEED_RESTART);
                finishAndMonitor();
            }
        }
        else
        if(dialogInterface.getClass() == FileSelectDialog.class)
        {
            FileSelectDialog fsd = (FileSelectDialog)dialogInterface;
            File dir = TaskerUtils.getMountedStorage();
            if(dir != null)
            {
				// The picked path is relative to external storage; a directory selection is
				// reported instead of imported.
				File in = new File(dir, fsd.getSelectedPath());
                if(in.isFile())
            	    importProfile(in);
                else
            	    TaskerUtils.showError(this, "please select a file");
            }
        }
        else
		if(dialogInterface.getClass() == ProfilePropertiesDialog.class)
		{
            ((ProfilePropertiesDialog)dialogInterface).saveProfile(editProfile);
            refreshList(true);
            // Discarded after saving, so the next opening loads the profile into a new dialog.
            removeDialog(DIALOG_PROFILE_PROPERTIES);
            if(editProfile.isLocked() && prefs.getString("lcD", "").length() == 0)
                TipCounter.countTip(this, 0, R.string.tip_need_lock_code, 1);
		}
    	else
    	if(dialogInterface.getClass() == RadioDialog.class)
    	{
        	RadioDialog rd = (RadioDialog)dialogInterface;
        	int previousDialogId = rd.getTitle();
            int pos = rd.getSelected();
            String t = rd.getSelectedItem();
            // -1 means nothing was selected, and nothing happens.
            if(pos != -1)
            {
                if(previousDialogId == R.string.iconselect_title)
                {
                    // Icon source: position 0 picks an app icon, 1 a built-in icon, the download
                    // entry opens a web page, and any other entry names a subdirectory of the icon
                    // directory.
                    if(pos == 0)
                        showDialogSafely(DIALOG_TAB_APP_SELECT);
                    else
                    if(pos == 1)
                        showDialogSafely(DIALOG_TAB_CONFIG);
                    else
                    if(t.equals(getString(R.string.icon_download_item)))
                        startActivitySafely(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.app.example/icons.html")));
                    else
                    {
                        File d = TaskerUtils.getIconDirectory(prefs);
                        if(d != null)
                        {
                            pendingIconPath = new File(d, t).toString();
                            if(!pendingIconPath.equals(""))
                                showDialogSafely(DIALOG_TAB_ICON_SELECT);
                        }
                    }
                }
                else
                if(previousDialogId == R.string.context_select_dialog_title_first || previousDialogId == R.string.context_select_dialog_title_additional)
                {
                    // The label is turned back into a type. A second state pick on a profile that
                    // already has type 4 becomes type 5.
                    editTaskType = TaskerContext.typeFromName(resources, t);
                    if(editProfile != null && editTaskType == 4 && editProfile.hasContextType(4))
                        editTaskType = 5;
                    showProfileDialog(editProfile, editTaskType);
                }
                else
                if(previousDialogId == R.string.dt_sort_select)
                {
                    // The position is the sort mode index; it is saved at once and the list is
                    // re-sorted.
                    tabInfos[currentTab].setSortMode(pos);
                    TabInfo.saveTabs(statePrefs, tabInfos);
                    profileAdapter.setShowDetails(currentTab, -1, getListMode(), true);
                }
                else
                if(previousDialogId == R.string.dialog_title_profile_export_options)
                {
                    // Positions 0 and 1 copy a text description, with 1 appending to the current
                    // clipboard text. Position 2 copies the one-profile store as XML. Position 3
                    // and above write a file.
                    if(pos < 3)
                    {
                        ClipboardManager cb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        if(cb == null)
                            TaskerUtils.showErrorRes(this, R.string.err_no_clipboard_manager);
                        else
                        {
                            boolean append = pos == 1;
							String msg;
							if(pos < 2)
								msg = dataStore.describeProfile(editProfile, resources);
							else
							{
								TaskerData ds = buildDataStore(editProfile);
								if(ds != null)
									msg = ds.toXmlString(2);
								else
									msg = null;
							}
							if(msg == null)
								TaskerUtils.showError(this, "failed to get export text");
							else
							if(append)
							{
								CharSequence prev = cb.getText();
								cb.setText(prev == null ? msg : prev + "\n" + msg);
							}
							else
								cb.setText(msg);
                        }
                    }
                    else
                        exportProfile(editProfile);
                }
                else
                if(previousDialogId == R.string.dt_context_options)
                {
                    // Each options menu is discarded before its choice is handled, so the next
                    // opening creates a new dialog.
                    removeDialog(DIALOG_CONTEXT_OPTIONS);
                    handleContextChoice(t);
                }
                else
                if(previousDialogId == R.string.dt_tab_options)
                {
                    removeDialog(DIALOG_TAB_OPTIONS);
                    handleTabChoice(t);
                }
                else
                if(previousDialogId == R.string.dt_profile_options)
                {
                    removeDialog(DIALOG_PROFILE_OPTIONS);
                    handleProfileChoice(t);
                }
                else
                if(previousDialogId == R.string.dt_task_options)
                {
                    removeDialog(DIALOG_TASK_OPTIONS);
                    handleTaskChoice(t);
                }
            }
	    }
        else
        if(dialogInterface.getClass() == BuiltinIconSelectDialog.class)
        {
            int c = ((BuiltinIconSelectDialog)dialogInterface).getSelectedIcon();
            if(c != -1)
            {
                // The new icon is stored in the long-clicked tab and saved together with the
                // redrawn tab bar.
                tabInfos[activeTab].getIcon().setResource(c);
                saveTabs();
            }
        }
        else
		if(dialogInterface.getClass() == IconSelectDialog.class)
		{
			File f = ((IconSelectDialog)dialogInterface).getSelectedFile();
			if(f != null)
            {
                tabInfos[activeTab].getIcon().setFile(f.toString());
                saveTabs();
            }
		}
		else
	    if(dialogInterface.getClass() == PasscodeDialog.class)
	    {
            PasscodeDialog d2 = (PasscodeDialog)dialogInterface;
            // An unlock sets FLAG_UNLOCKED for the rest of the session; a toast appears only for
            // the on-demand check.
            if(d2.isUnlocked())
            {
                if(!d2.isCancelled())
                    TaskerUtils.showToastRes(this, R.string.msg_unlock_code_passed);
                setFlagTrue(FLAG_UNLOCKED);
            }
	    }
        else
		if(dialogInterface.getClass() == HtmlDialog.class)
		{
            if(((HtmlDialog)dialogInterface).getMode() == 1)
            {
                // Closing the disclaimer records acceptance under "dscl", which onCreate and
                // onResume check, then shows the overview.
                putPref("dscl", true);
				showDialogSafely(DIALOG_OVERVIEW);
            }
		}
		else
	    if(dialogInterface.getClass() == ConfirmDialog.class)
	    {
			int previousDialogId = ((ConfirmDialog)dialogInterface).getMessageId();

            // Clear data deletes the autobackup file, resets the store, writes a fresh autobackup
            // with fatal set, and refreshes without marking the store dirty.
            if(previousDialogId == R.string.confirm_dialog_clear_data)
            {
            	deleteFile(prefs.getString("prRF", "autobackup.xml"));
                dataStore.reset();
                writeAutobackup(true);
                refreshList(false);
            }
            else
            if(previousDialogId == R.string.confirm_dialog_delete_profile)
                deleteProfileAt(editProfile.getId());
            else
            if(previousDialogId == R.string.confirm_dialog_backup_data)
            {
                if(writeBackupTo(prefs.getString("prmRF", "userbackup.xml")))
                    TaskerUtils.showToastRes(this, R.string.message_profiles_backed_up);
            }
            else
            if(previousDialogId == R.string.confirm_dialog_restore_data)
            {
                // A restore from the user backup file refreshes the list only on success.
                if(restoreBackup(prefs.getString("prmRF", "userbackup.xml"), true))
                    refreshList(false);
            }
            else
            if(previousDialogId == R.string.confirm_dialog_delete_context)
            {
                editProfile.removeContextType(editTaskType);
                editProfile.upgradeStates();
                refreshList(true);
            }
            else
            if(previousDialogId == R.string.confirm_dialog_delete_task)
            {
                dataStore.removeContext(editProfile, editTaskType);
                refreshList(true);
            }
	    }
		else
		if(dialogInterface.getClass() == AppSelectDialog.class)
		{
			AppSelectDialog asd = (AppSelectDialog)dialogInterface;
			AppContext ac = asd.getSelection();
			if(ac != null)
			{
                // isCloseOnPick separates picking an app as a tab icon from picking an app context
                // for a profile.
                if(asd.isCloseOnPick())
                {
                    tabInfos[activeTab].getIcon().setComponent(ac.getFirstPackageName(), ac.getFirstClassName());
                    saveTabs();
                }
                else
				    applyContext(ac);
			}
			// Removed so the next opening is built and set up again from scratch.
			removeDialog(DIALOG_APP_SELECT);
		}
		else
		if(dialogInterface.getClass() == TimeSelectDialog.class)
		{
			// A null spec means nothing was chosen; the dialog is discarded either way.
			TimeContext sc = ((TimeSelectDialog)dialogInterface).getSpec();
			if(sc != null)
            {
				applyContext(sc);
                maybeShowDayTip(editProfile);
            }
			removeDialog(DIALOG_TIME);
		}
		else
		if(dialogInterface.getClass() == DaySelectDialog.class)
		{
			DayContext sc = ((DaySelectDialog)dialogInterface).getSchedule();
			if(sc != null)
            {
				applyContext(sc);
                maybeShowDayTip(editProfile);
            }
			removeDialog(DIALOG_DAY);
		}
		else
			TaskerLog.warn("Tasker", "onDismiss: unrecognized dialog class");

		TaskerLog.debug("Tasker", "onDismiss done");
	}


	/**
	 * Lists only the actions valid for the profile's slots: add enter or exit for an empty slot
	 * (one shared label for instant profiles), delete and edit unless a click does them, move to
	 * the other slot for non-instant profiles with a free slot, and name or rename.
	 */
	private void buildTaskMenu(TaskerProfile p, int taskType, List<String> labels, List<Integer> images)
	{
		String[] menuItems = resources.getStringArray(R.array.profile_list_task_options);
		boolean hasEnter = p.hasMid(0);
		boolean hasExit = p.hasMid(1);
        int ca = prefs.getInt("cAa", 3);
        int la = prefs.getInt("cAl", 1);
		boolean instant = p.isInstant();

		if(!hasEnter)
		{
			if(instant)
				labels.add(menuItems[0]);
			else
				labels.add(menuItems[1]);
			images.add(R.drawable.context_enter);
		}
		if(!hasExit)
		{
			if(instant)
				labels.add(menuItems[0]);
			else
				labels.add(menuItems[2]);
			images.add(R.drawable.context_exit);
		}
        if(ca != 1 && la != 1)
        {
            labels.add(menuItems[3]);
            images.add(android.R.drawable.ic_delete);
        }
        if(ca != 2 && la != 2)
        {
            labels.add(menuItems[4]);
            images.add(R.drawable.zzi_edit);
        }
		if(!instant)
		{
			if(!hasEnter)
			{
				labels.add(menuItems[5]);
				images.add(R.drawable.icon_refresh_small);
			}
			if(!hasExit)
			{
				labels.add(menuItems[6]);
				images.add(R.drawable.icon_refresh_small);
			}
		}
		if(dataStore.getMacroForContext(p, taskType).hasName())
			labels.add(menuItems[8]);
		else
			labels.add(menuItems[7]);
        images.add(R.drawable.zzf_name);
	}

    /**
     * Entry 3 (delete) is checked first. Entry 0 is the instant-profile add and opens the slot
     * other than editTaskType; entries 1 and 2 open slots 0 and 1.
     */
    private void handleTaskChoice(String menuItem)
	{
		boolean i;
		String[] menuItems = resources.getStringArray(R.array.profile_list_task_options);

		if(menuItem.equals(menuItems[3]))
            i = tryTaskEdit();
		else
		if(menuItem.equals(menuItems[0]))
		{
            if(editTaskType == 0)
                editTaskType = 1;
            else
                editTaskType = 0;
            startMacroEdit(editProfile, editTaskType);
            i = false;
		}
		else
		if(menuItem.equals(menuItems[4]))
		{
			startMacroEdit(editProfile, editTaskType);
			i = false;
		}
		else
		if(menuItem.equals(menuItems[2]))
		{
        	startMacroEdit(editProfile, 1);
        	i = false;
		}
		else
		if(menuItem.equals(menuItems[6]) || menuItem.equals(menuItems[5]))
		{
			// move the task to the other slot
            int dt = editTaskType == 0 ? 1 : 0;
            int aid = editProfile.getMid(editTaskType);
            editProfile.setMid(editTaskType, -1);
            editProfile.setMid(dt, aid);
			i = true;
		}
		else
		if(menuItem.equals(menuItems[1]))
		{
            startMacroEdit(editProfile, 0);
            i = false;
		}
		else
		{
			// Naming reopens a new text box; unknown labels are ignored.
			if(menuItem.equals(menuItems[8]) || menuItem.equals(menuItems[7]))
				recreateDialog(DIALOG_TASK_NAME);
			i = false;
		}

		if(i)
			refreshList(true);
	}


	/**
	 * Add is offered while fewer than six tabs are active; delete and move need at least two. Left
	 * is hidden on the first tab, and right on the last of countTabs.
	 */
	private void buildTabMenu(List<String> labels, List<Integer> images)
	{
		String[] menuItems = resources.getStringArray(R.array.profile_list_tab_options);

		int at = countActiveTabs();
		if(at < tabInfos.length)
		{
			labels.add(menuItems[0]);
            images.add(R.drawable.icon_plus_small);
		}
       	if(at > 1)
		{
			labels.add(menuItems[1]);
            images.add(android.R.drawable.ic_delete);
		}

        labels.add(menuItems[2]);
        images.add(R.drawable.zzh_icon_icon);
        labels.add(menuItems[3]);
        images.add(R.drawable.macro_handle_exe);

		if(at > 1)
		{
        	if(activeTab > 0)
			{
				labels.add(menuItems[4]);
                images.add(R.drawable.zzl_left);
			}
        	if(activeTab < TabInfo.countTabs(tabInfos) - 1)
			{
				labels.add(menuItems[5]);
                images.add(R.drawable.zzk_right);
			}
		}
	}

	/**
	 * Add activates the slot at index countTabs and fades it in. Delete and move either animate,
	 * with the work passed to a listener, or run at once and save here.
	 */
	private void handleTabChoice(String choice)
	{
		boolean f;
		String[] menuItems = resources.getStringArray(R.array.profile_list_tab_options);
		if(choice.equals(menuItems[0]))
		{
			int nt = TabInfo.countTabs(tabInfos);
			tabInfos[nt].reset();
            tabInfos[nt].setActive(true);
			saveTabs();
            if(isAnimationEnabled())
			    AnimationHelper.startAnimation(this, tabFrames[nt], R.anim.fadein, 0L, 300L);
            f = false;
		}
		else
		if(choice.equals(menuItems[1]))
		{
            if(isAnimationEnabled())
            {
                AnimationHelper.startAnimation(this, tabFrames[activeTab], R.anim.fadeout, 0L, 300L, new TabDeleteAnimationListener(this));
                f = false;
            }
            else
            {
                removeTab();
                f = true;
            }
		}
		else
		if(choice.equals(menuItems[4]) || choice.equals(menuItems[5]))
		{
            // Example with three tabs and activeTab 1: left gives 0 and right gives 2.
            int newTab = TabInfo.countTabs(tabInfos);
            if(choice.equals(menuItems[4]))
            {
                if(activeTab != 0)
                    newTab = activeTab - 1;
            }
            else
            if(activeTab == newTab)
                newTab = 0;
            else
                newTab = activeTab + 1;

            // With animation, the listener receives newTab and nothing is saved here.
            if(isAnimationEnabled())
            {
                AnimationHelper.startAnimation(this, tabFrames[newTab], R.anim.fadeout, 0L, 300L, new TabMoveAnimationListener(this, newTab));
                f = false;
            }
            else
            {
                moveTab(newTab);
                f = true;
            }
		}
		else
		{
			// Icon and sort choices open their dialogs; tabs are saved right away and again when
			// those dialogs finish.
			if(choice.equals(menuItems[2]))
				showDialogSafely(DIALOG_TAB_ICON);
			else
			if(choice.equals(menuItems[3]))
				showDialogSafely(DIALOG_TAB_SORT);
			f = true;
		}

		if(f)
			saveTabs();
	}


	/**
	 * Cancelling the disclaimer, or a passcode dialog marked cancelled, closes the activity.
	 * FLAG_IGNORE_DISMISS makes the onDismiss that follows the cancel skip its result handling.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		TaskerLog.debug("Tasker", "dcancel");
    	if(dialogInterface.getClass() == HtmlDialog.class)
    	{
    		if(((HtmlDialog)dialogInterface).getLoadedPage() == R.string.asset_file_disclaimer)
    			finish();
    	}
		else
	    if(dialogInterface.getClass() == PasscodeDialog.class && ((PasscodeDialog)dialogInterface).isCancelled())
	    	finish();
		setFlagTrue(FLAG_IGNORE_DISMISS);
	}


    /**
     * Before writing, tab data is repaired and the store's integrity checked, with a warning if
     * repairs were needed. verifyServer then writes the "prRF" file, and fatal is passed on to it.
     */
    public void writeAutobackup(boolean fatal)
    {
        repairTabData(true);
		if(!dataStore.checkIntegrity(true))
			TaskerUtils.showWarningRes(this, R.string.warn_data_repair);
		if(!dataStore.verifyServer(this, prefs.getString("prRF", "autobackup.xml"), fatal))
            TaskerUtils.showWarningRes(this, R.string.warn_write_datafile);
    }


	// moves profiles with a missing or hidden tab to tab 0
	private void repairTabData(boolean quiet)
	{
		// hacked collects whether any repair happened, so the user sees a single warning.
		boolean hacked = false;
		for(Integer id: (Set<Integer>) dataStore.getProfileIds())
		{
			TaskerProfile p = dataStore.getProfileById(id);
			int t = p.getTab();
			// The value from getTab is used as a tab index; anything outside 0..5, or an
			// inactive tab, sends the profile to tab 0.
			if(t >= 0 && t < tabInfos.length)
			{
				if(!tabInfos[t].isActive())
				{
					p.setTab(0);
					dataStore.setupProfileTab(p, 0);
					// Only in quiet mode are repairs logged and counted toward the warning; the
					// profile is moved and the store marked dirty either way.
					if(quiet)
					{
						TaskerLog.warn("Tasker", "profile " + p.getDisplayName() + " was in an invisible tab, moved to 0");
						hacked = true;
					}
					dataStore.markDirty();
				}
			}
			else
			{
				p.setTab(0);
				dataStore.setupProfileTab(p, 0);
				if(quiet)
				{
					TaskerLog.warn("Tasker", "profile " + p.getDisplayName() + " was in a bad tab index: " + t);
					hacked = true;
				}
				dataStore.markDirty();
			}
		}
		// The tab order check runs only in quiet mode and only for active tabs.
		if(quiet)
			for(int i = 0; i < tabInfos.length; i++)
                if(tabInfos[i].isActive() && !dataStore.checkTabOrder(i))
                    hacked = true;

		if(hacked)
			TaskerUtils.showWarning(this, "corrected some corrupt profile tab data");
	}


	/**
	 * Without mounted storage it returns false with no message. Otherwise it repairs and checks
	 * the store, then exports it to the "sdR" directory with format argument 4.
	 */
	public boolean writeBackupTo(String name)
	{
		boolean ok = false;
		if(TaskerUtils.getMountedStorage() != null)
		{
			repairTabData(true);
			if(!dataStore.checkIntegrity(true))
				TaskerUtils.showWarningRes(this, R.string.warn_data_repair);

			if(dataStore.exportToSd(prefs.getString("sdR", "Tasker"), name, 4))
				ok = true;
			else
				TaskerUtils.showWarningRes(this, R.string.warn_write_backup_datafile);
		}
		return ok;
	}


	/**
	 * The keys match those read in onCreate; sspid and sspn are written only when set, so their
	 * absence means nothing was pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
        out.putBundle("ssd", dataStore.toBundle(0).getBundleData());
        out.putInt("ssf", flags);
		if(editProfile != null)
	        out.putInt("sspid", editProfile.getId());
		if(pendingProfileName != null)
			out.putString("sspn", pendingProfileName);
		out.putInt("sset", editTaskType);
	}

    /**
     * Bits from Settings: 4 reloads log settings, 8 rebuilds the adapter, 1 refreshes the list,
     * and 2 stops the monitor so it restarts on exit. Example: 6 reloads the log settings and
     * stops the monitor. Every call marks Settings as visited.
     */
    private void handleResultFlags(int resultFlags)
    {
        if((resultFlags & 4) > 0)
            TaskerLog.loadPreferences(prefs);
        if((resultFlags & 8) > 0)
            setupProfileList();
        if((resultFlags & 1) > 0)
            refreshList(false);
        if((resultFlags & 2) > 0)
        {
            TaskerUtils.stopServiceIfRunning(this, MonitorService.class);
            setFlagTrue(FLAG_NEED_RESTART);
        }
        setFlagTrue(FLAG_SETTINGS_VISITED);
    }


    private void cancelPoll() { if(taskerHandler.hasMessages(MSG_POLL)) taskerHandler.removeMessages(MSG_POLL); }
    /**
     * Queues a poll 3000 ms ahead only when none is pending, so repeated calls from onResume or
     * scheduleRefresh never stack up.
     */
    private void schedulePoll() { if(!taskerHandler.hasMessages(MSG_POLL)) taskerHandler.sendEmptyMessageDelayed(MSG_POLL, 3000L); }

}

/*
 * Shows a dialog for ExecuteService, built from intent extras. An "aci" bundle gives a single
 * action, shown as a passcode entry, a lock screen, or a popup or confirm screen. A "mcro" bundle
 * gives a task whose actions are listed as a menu or an icon grid. onCreate builds the UI, takes a
 * wake lock and may disable the keyguard. Clicks, keys, leaving the screen and the timeout timer
 * all end in signalAndFinish, which restores state and reports the static resultCode to
 * ExecuteService. The static activeInstance, guarded by instanceLock, lets outside code reach the
 * live dialog through dispatchResult.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import unnamed.Action;
import unnamed.ItemClickCallback;
import unnamed.KeyguardUtil;
import unnamed.MacroMenuAdapter;
import unnamed.PackedObject;
import unnamed.ProxyDialogTask;
import unnamed.ShowKeyboardTask;
import unnamed.StreamCrypt;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.WakeLockManager;

public class ProxyDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// result reported to ExecuteService when the dialog finishes
	private static int resultCode;

	/**
	 * Process-wide set of lock passcodes, added when a lock action with its store flag set is
	 * unlocked; every access is synchronized on the set itself.
	 */
	private static Set dismissedKeys = new HashSet();
    /**
     * Set in onStart and cleared in signalAndFinish, both under instanceLock; while it is null,
     * dispatchResult does nothing, so results that arrive after the dialog has closed are dropped.
     */
    private static ProxyDialog activeInstance = null;
    private static Object instanceLock = new Object();

    /**
     * True only while this dialog holds the keyguard disabled, so that signalAndFinish knows it
     * must enable it again.
     */
    private boolean keyguardDisabled = false;
    /**
     * Set once a menu click is waiting for keyguard dismissal; while set, signalAndFinish leaves
     * the keyguard disabled.
     */
    private boolean itemClickPending = false;
    /**
     * Copied from bool arg 3 of a lock action; when true, a correct passcode is added to
     * dismissedKeys.
     */
    private boolean storePasscode = false;
	private Button okButton, cancelButton;
	private Task pendingTask = null;
	private Action currentAction = null;
	/**
	 * Bit 1 makes leaving a lock screen through the home key report 0 instead of the lock's
	 * default of 2.
	 */
	private int flags;

	// views
	private ListView listView;
	private GridView gridView;
	private EditText passcodeText;
	private TaskerData taskerData = null;
	private ImageView [] iconViews = null;
	private Button [] taskButtons = null;
	/**
	 * The two tasks of a confirm popup, at the same indices as iconViews or taskButtons; a slot
	 * stays null when its name is empty or unknown.
	 */
	private Task [] tasks = null;
	private TextView popupText = null;
	private View rootView = null;
	private SharedPreferences prefs;

	/**
	 * Null while the passcode action waits for its first entry; holds that first entry while the
	 * confirmation is typed.
	 */
	private String firstPasscode = null;
	/**
	 * Set by onUserLeaveHint so that onPause can tell a user-initiated leave from other pauses.
	 */
	private boolean userLeftHint = false;


	/**
	 * Static accessor that gives code outside this class the passcode field of a given dialog.
	 */
	public static EditText getPasscodeText(ProxyDialog dialog) {
		return dialog.passcodeText;
	}

	public static void clearDismissedKeys() {
		synchronized(dismissedKeys) {
			dismissedKeys.clear();
		}
	}

	// -1 means timeout, anything else is the index of the chosen menu action
	public static void dispatchResult(int reason) {
		// Holding instanceLock keeps this from overlapping signalAndFinish; the call runs on the
		// caller's thread, not the UI thread.
		synchronized(instanceLock) {
			if(activeInstance != null) {
				if(reason == -1) {
					activeInstance.signalAndFinish();
				} else {
					activeInstance.runMacroAction(reason);
				}
			}
		}
	}

	public static void dispatchMacroAction(ProxyDialog dialog, int index) {
		dialog.runMacroAction(index);
	}

	/**
	 * Runs only the action at the given index of pendingTask, then finishes; pendingTask is set
	 * only by showMacroMenu, so this applies to menu dialogs only.
	 */
	private void runMacroAction(int index) { 
		ExecuteService.runMacro(this, new Action[] { pendingTask.getAction(index) }, false);
		signalAndFinish();
	}

	private void runTaskDirect(Task t) { 
		// Priority comes from the "wtp" preference, default 8, and is set before the task starts.
		t.setPriority(prefs.getInt("wtp", 8));
		ExecuteService.startTask(this, t, false);
		signalAndFinish();
	}


	/**
	 * A locked keyguard is disabled and remembered so that signalAndFinish can restore it; the
	 * wake lock is tagged "ProxyDialog", the same tag signalAndFinish releases.
	 */
	private void acquireWakeLock(boolean firePartial) {
		if(KeyguardUtil.isKeyguardLocked(this)) {
    		KeyguardUtil.setKeyguardEnabled(this, false);
    		keyguardDisabled = true;
    	}

    	WakeLockManager.acquireWarn(this, "ProxyDialog", firePartial);
	}


	public static void addDismissed(String key) {
		synchronized(dismissedKeys) {
			dismissedKeys.add(key);
		}
	}

	public static void finishDialog(ProxyDialog pd) {
		pd.signalAndFinish();
	}

	/**
	 * Sets currentAction first so that isLockAction and isPasswordAction work; returns false for
	 * an unknown code, and onCreate then finishes at once.
	 */
	private boolean showActionUi(Action a) {
		boolean result = false;
		currentAction = a;
		int code = a.getCode();

		switch(code) {
			// Passcode action: firstPasscode is reset before updateTitle so the first prompt,
			// naming the key from string arg 0, is shown.
			case 436:
				setContentView(R.layout.proxypass);
				passcodeText = (EditText)findViewById(R.id.passcode_text);
				firstPasscode = null;
				updateTitle();
				passcodeText.requestFocus();
				
				okButton = (Button)findViewById(R.id.button_ok);
				okButton.setOnClickListener(this);

				cancelButton = (Button)findViewById(R.id.button_cancel);
				cancelButton.setOnClickListener(this);

				result = true;
				break;
			case 15:
				// A lock screen reports 2 unless OK, cancel or leaving changes it; requestFeature
				// must run before setContentView.
				resultCode = 2;
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.proxylock);
				passcodeText = (EditText)findViewById(R.id.passcode_text);
				passcodeText.requestFocus();
				
				// Bool arg 2 stretches the window to fill the screen.
				boolean fullScreen = a.getBoolArg(2).asBoolean();
				if(fullScreen) {
					getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				}
        		
		    	Drawable background = TaskerUtils.loadBackgroundDrawable(
		    			this,
		    			a.getStringArg(4).asString(),
		    			getWindow().getAttributes().width,
		    			getWindow().getAttributes().height);
		    	
		    	// Full screen puts the image on the window, or black when none loaded; otherwise
		    	// the image goes only on the root layout, if it loaded.
		    	if(fullScreen) {
			    	if(background == null) 
				    	getWindow().setBackgroundDrawableResource(R.drawable.black);
				    else
				    	getWindow().setBackgroundDrawable(background);
		    	} else if(background != null)
				    findViewById(R.id.root_layout).setBackgroundDrawable(background);

				okButton = (Button)findViewById(R.id.button_ok);
				okButton.setOnClickListener(this);

				cancelButton = (Button)findViewById(R.id.button_cancel);
				cancelButton.setOnClickListener(this);
				
				// Bool arg 1 controls the cancel button; onKeyDown checks this visibility to
				// decide whether back cancels.
				cancelButton.setVisibility(a.getBoolArg(1).asBoolean() ? View.VISIBLE : View.INVISIBLE);
				storePasscode = a.getBoolArg(3).asBoolean();

				// show the keyboard after a short delay
				final int K_DELAY = 500;
				// The keyboard is requested 500 ms later through a task posted on the passcode
				// view.
				passcodeText.postDelayed(new ShowKeyboardTask(this), K_DELAY);
				result = true;
				break;
			case 550: 
			case 560:
			// Code 550 is a popup whose args are title 0, text 1 and timeout seconds 2; 560
			// (icons) and 565 (buttons) use arg 0 for text and args 1 and 2 for task names; all
			// use arg 3 centred, arg 4 text size and arg 5 image path.
			case 565: {

				String title = code == 550 ? 
						TaskerVariables.getVariableValue(this, a.getStringArg(0).asString()) : "";
				
				String mainText = TaskerVariables.getVariableValue(this, a.getStringArg(code == 
													550 ? 1 : 0).asString());
				
				String imagePath = TaskerVariables.getVariableValue(this, a.getStringArg(5).asString());
				boolean centred = a.getBoolArg(3).asBoolean();

				long delaySeconds = 0;
				if(code == 550) {
					int v = a.getNumberArg(2).resolve(this);
					// A resolved value of Integer.MAX_VALUE is treated as 0, meaning no timeout.
					delaySeconds = v == Integer.MAX_VALUE ? 0 : v;
				}

				// Must come before setContentView, since requestFeature cannot be called after
				// content is set.
				if(title.length() > 0)
					setTitle(title);
				else
					getWindow().requestFeature(Window.FEATURE_NO_TITLE);

				setContentView(code == 550 ? R.layout.proxypopup : R.layout.proxypopupconfirm);
				rootView = (View)findViewById(R.id.root_layout);

				boolean backgroundImage = false;
				// The image path is relative to mounted storage and read scaled to the display
				// size; if memory runs out, this is logged and the popup appears without the
				// image.
				if(imagePath.length() > 0) {
					File mounted = TaskerUtils.getMountedStorage();
					if(mounted != null) {
						String backImage = new File(mounted,imagePath).toString();
						Bitmap bm;
						try {
							Display display = getWindowManager().getDefaultDisplay(); 
							bm = TaskerUtils.readSdBitmap(backImage, display.getWidth(), display.getHeight());
							if(bm != null) {
								rootView.setBackgroundDrawable(new BitmapDrawable(bm));
			 					backgroundImage = true;
							}
						} catch(OutOfMemoryError oom) {
							TaskerLog.error("ProxyDialog", "out of memory loading image "+backImage);
						}
					}
				}

				if(code != 550 && title.length() > 0)
					rootView.setPadding(10,0,10,0);

				if(code == 560 || code == 565) {
					
					loadTaskerData();
					if(taskerData != null) {
						// Always two slots; string arg i+1 names task i.
						tasks = new Task[2];
						if(code == 560) {
							iconViews = new ImageView[] { 
									(ImageView)findViewById(R.id.icon1),
									(ImageView)findViewById(R.id.icon2) };
						} else {
							taskButtons = new Button[] {
									(Button)findViewById(R.id.button_task_one),
									(Button)findViewById(R.id.button_task_two) };
						}

						// Example: arg 1 "A" exists and arg 2 is empty, so tasks[0] is A and slot
						// 0 is shown, while tasks[1] stays null and slot 1 is GONE.
						for(int i=0; i<2; i++) {
							String taskName = a.getStringArg(i+1).asString();
							
							String name = null;
							Drawable icon = null;
							if(taskName.length() > 0) {
								Task t = taskerData.getMacroByName(taskName);
								tasks[i] = t;
								if(t != null) {
									if(iconViews != null) {
										try {
											// Icons load only for 560; if loading throws, an error
											// is shown and icon stays null, so the slot is hidden.
											icon = t.getIcon().getDrawable(getPackageManager(), getResources(), true);
										} catch(Exception e) {
											TaskerUtils.showError(this, "failed to load icon, see log");
										}
									} else {
										// name is set only for the button variant and only when
										// the task exists, so an unknown task hides its button.
										name = taskName;
									}
								} else {
									TaskerLog.warn("ProxyDialog", "unknown task: "+taskName);
								}
							}

							if(taskButtons != null) {
								if(name != null) {
									taskButtons[i].setText(taskName);
									taskButtons[i].setOnClickListener(this);
									taskButtons[i].setVisibility(View.VISIBLE);
								} else {
									taskButtons[i].setVisibility(View.GONE);
								}
							}

							if(iconViews != null) {
								if(icon != null) {
									iconViews[i].setImageDrawable(icon);
									iconViews[i].setOnClickListener(this);
									iconViews[i].setVisibility(View.VISIBLE);
								} else {
									iconViews[i].setVisibility(View.GONE);
								}
							}
						}
					}
				}
				// Dropped after every popup, so the next loadTaskerData reads the file again.
				taskerData = null; // allow memory to be freed
				
				popupText = (TextView)findViewById(R.id.popup_text);
				// Empty text is made INVISIBLE and still takes its space; visible text dismisses
				// the dialog when tapped.
				if(!TextUtils.isEmpty(mainText)) {
					popupText.setGravity(centred ? Gravity.CENTER : Gravity.LEFT);
					popupText.setText(mainText);
					popupText.setVisibility(View.VISIBLE);
					popupText.setOnClickListener(this);

					int textSize = a.getNumberArg(4).resolve(this);
					// 0 falls back to 18; setTextSize(float) treats the value as scaled pixels.
					if(textSize == 0) textSize = 18;
					popupText.setTextSize(textSize);
				} else {
					popupText.setVisibility(View.INVISIBLE);
				}

				if(backgroundImage) {
					popupText.setTextColor(Color.WHITE);
				}
				
				// Seconds become milliseconds, for example 5 becomes a 5000 ms one-shot timer;
				// signalAndFinish cancels it if the dialog closes first.
				if(delaySeconds > 0) {			
					scheduleTimeout(delaySeconds * 1000);
				}

				result = true;
				break;
				}
			default:
				TaskerLog.error("ProxyDialog", "bad action code: "+code);
				break;
		} // switch action
		return result;
	}

	// returns true if ui shown ok
	private boolean showMacroMenu(Task t)
	{
		// Kept so that runMacroAction can later look up the chosen action by menu position.
		pendingTask = t;
		MacroMenuAdapter adapter = new MacroMenuAdapter(this, t);
		boolean result = false;

		// never show titles
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Only handle type 1 is supported; any other type returns false and the dialog finishes.
		switch(t.getHandleType()) {
			case 1: {
				if(adapter.isIconMode()) {
					setContentView(R.layout.proxymenuicons);
					gridView = (GridView)findViewById(R.id.root_layout);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(this);
					int nIcons = adapter.getCount();
					// Example: 7 icons gives rows 1 + 7/5 = 2 and cols 7/2 = 3; 3 icons gives 1
					// row of 3 columns.
					int rows = 1 + nIcons / 5;
					int cols = nIcons / rows;
					gridView.setNumColumns(cols);
				} else {
					setContentView(R.layout.proxymenu);
					listView = (ListView)findViewById(R.id.root_layout);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(this);
				}
				
    			TaskerUtils.setBackgroundFromFile(this, findViewById(R.id.root_layout), t.getBackTarget());
				result = true;
				break;
				}
			default:
				TaskerLog.error("ProxyDialog", "onCreateMacro: bad handle type: "+t.getHandleType());
		}
		return result;
	}

	public static boolean isDismissed(String key) {
		boolean result = false;
		synchronized(dismissedKeys) {
			result = dismissedKeys.contains(key);
		}
		return result;
	}

	/**
	 * Reports 1; a lock action also starts the home intent before finishing.
	 */
	private void onCancel() {
		resultCode = 1;
		if(isLockAction()) {
			startActivity(TaskerUtils.homeIntent());
		}
		signalAndFinish();
	}

	@Override
	protected void onUserLeaveHint() {
	 	TaskerLog.debug("ProxyDialog", "onUserLeaveHint");
	 	userLeftHint = true;
	 	super.onUserLeaveHint();
	}


	 @Override
	 public void onStart() {
		 TaskerLog.debug("ProxyDialog", "onstart");
		 super.onStart();
		 // A new dialog replaces any earlier registered instance.
		 synchronized(instanceLock) {
		 	 TaskerLog.debug("ProxyDialog", "instartsync");
			 activeInstance = this;
		 }
	}

	@Override
	public void onResume() {
		TaskerLog.debug("ProxyDialog", "onresume");
        super.onResume();
	}
	
	@Override 
	public void onPause() {
		TaskerLog.debug("ProxyDialog", "onPause(): fin: "+isFinishing()+" ulh: "+userLeftHint+" result: "+resultCode);
    	
    	// here, we monitor home key, by finishing on pause if appropriate
    	if(isFinishing() || userLeftHint) {
    		
		   	// Lock: the keyboard is hidden, and with flag bit 1 a home-key leave reports 0;
		   	// passcode action: a home-key leave reports 1.
		   	if(isLockAction()) {
		   		TaskerUtils.showKeyboard(this, passcodeText, false);

		   		if(userLeftHint && (flags & 1) > 0) {
		   			resultCode = 0;
		   		}
		   	} else if(isPasswordAction()) {
		   		if(userLeftHint)
		   			resultCode = 1;
		   	}

    		signalAndFinish();
    	}
    	super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		TaskerLog.debug("ProxyDialog", "oncreate");

		// resultCode is static, so it must be reset for each new dialog; the default is 0.
		resultCode = 0;
		prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", 0);
	   	
        Bundle arg = getIntent().getExtras();

        flags = arg.getInt("flags", 0);
	   	
        boolean ok = true;
		// An action bundle takes precedence over a task bundle when both are present.
		if(arg.containsKey("aci")) {
			Action a = new Action(new PackedObject(arg.getBundle("aci")));
			if(showActionUi(a)) {
				// Lock and passcode actions pass false to acquireWakeLock; popups and menus pass
				// true.
				acquireWakeLock((a.getCode() == 15 || a.getCode() == 436) ? false : true);
			} else {
				ok = false;
			}
		} else if(arg.containsKey("mcro")) {
			Task t = new Task(new PackedObject(arg.getBundle("mcro")));
			if(showMacroMenu(t)) {
				acquireWakeLock(true);
			} else {
				ok = false;
			}
		} else {
			ok = false;
			TaskerLog.error("ProxyDialog", "called without arg");
		}

		// Even on failure, signalAndFinish runs, so ExecuteService still gets a result.
		if(!ok) 
			signalAndFinish();
		TaskerLog.debug("ProxyDialog", "oncreate finished");
	}

	private boolean isLockAction() {
		return currentAction != null && currentAction.getCode() == 15;
	}

	private boolean isPasswordAction() {
		return currentAction != null && currentAction.getCode() == 436;
	}

	@Override
	public void onClick(View v) {

		// The clicked view is matched by identity against each known view, checked in this order.
		if(okButton != null && okButton.equals(v)) {
			if(isLockAction()) {
				// Trimmed input is compared with string arg 0; a match reports 0, a mismatch shows
				// a toast and clears the field, leaving the dialog open.
				String entered = TaskerUtils.getTrimmedText(passcodeText);
				String real = currentAction.getStringArg(0).asString();
				if(entered.equals(real)) {
					resultCode = 0;
					if(storePasscode) {
						addDismissed(real);
					}
					signalAndFinish();
				} else {
					TaskerUtils.showToastRes(this, R.string.proxylock_bad_code);
					passcodeText.getText().clear();
				}
			} else if(isPasswordAction()) {
				String entered = TaskerUtils.getTrimmedText(passcodeText);

				// With bool arg 1 false there is no confirmation: for example entering "abc" sets
				// firstPasscode to "abc", which equals the entry, so the key is set at once.
				if(!currentAction.getBoolArg(1).asBoolean()) 
					firstPasscode = entered;

				// Confirmation path: the first entry is kept, the title switches to the confirm
				// prompt and the field is cleared for the second entry.
				if(firstPasscode == null) {
					firstPasscode = entered;
					updateTitle();
					passcodeText.setText("");
				} else {
					if(firstPasscode.equals(entered)) {
						// The key is named by string arg 0, with the cipher from the "kcph"
						// preference and the iteration count from "kit", default 1001.
						StreamCrypt.ensureKey(
								currentAction.getStringArg(0).asString(), 
								entered,
								prefs.getString("kcph", "PBEWithMD5And128BitAES-CBC-OpenSSL"),
								prefs.getInt("kit", 1001));
						signalAndFinish();
					} else {
						TaskerUtils.showError(this, "Passwords don't match, try again.");
						// A mismatch starts over from the first entry.
						firstPasscode = null;
						updateTitle();
						passcodeText.getText().clear();
					}
				}
			} else {
				// PROXY
				signalAndFinish();
			}
		} else if(popupText != null && v.equals(popupText)) {
			signalAndFinish();
		} else if(cancelButton != null && cancelButton.equals(v)) {
			onCancel();
		} else if(iconViews != null) {
			// A visible icon or button always has a non-null task, because slots without a task
			// are hidden.
			for(int i=0; i<2; i++) {
				if(iconViews[i].equals(v)) {
					runTaskDirect(tasks[i]);
					break;
				}
			}
		} else if(taskButtons != null) {
			for(int i=0; i<2; i++) {
				if(taskButtons[i].equals(v)) {
					runTaskDirect(tasks[i]);
					break;
				}
			}
		}
	}

	/**
	 * Reads only when nothing is cached, from the file named by the "prRF" preference; on failure
	 * taskerData stays null and the confirm popup shows no task slots.
	 */
	private void loadTaskerData() {
		if(taskerData == null) {
			taskerData = new TaskerData(this);
			if(!taskerData.readDevice(this,prefs.getString("prRF", "autobackup.xml"))) {
				TaskerLog.warn("ProxyDialog", "failed to read profile data");
				taskerData = null;
			}
		}
	}


	/**
	 * Before the first entry the prompt names the key from string arg 0; after it, the confirm
	 * prompt is shown.
	 */
	private void updateTitle() {
		String title = (firstPasscode == null) ?
				getString(R.string.proxydialog_key_prompt) + " " + currentAction.getStringArg(0).asString() :
					getString(R.string.proxydialog_key_prompt_confirm);
		setTitle(title);
	}


	/**
	 * One-shot timer running ProxyDialogTask after delay ms.
	 */
	public void scheduleTimeout(long delay) {
		timer = new Timer();
		timer.schedule(new ProxyDialogTask(this), delay);
	}


	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Only menu dialogs react; if this dialog disabled the keyguard, the action waits for
		// keyguard dismissal through a callback holding the position.
		if(listView != null || gridView != null) {
			// they're both here via the adapter
			if(keyguardDisabled) {
				itemClickPending = true;
				KeyguardUtil.dismissKeyguard(this, new ItemClickCallback(this, position));
			} else {
				runMacroAction(position);
			}
		}
	}


    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Lock screen: camera and call keys are swallowed, and back cancels only when the cancel
		// button is visible, otherwise it is consumed; passcode action: any key sets result 1
		// before default handling.
		if(isLockAction()) {
	    	if(keyCode == KeyEvent.KEYCODE_CAMERA) return true;
	    	if(keyCode == KeyEvent.KEYCODE_CALL) return true;
	    	if(keyCode == KeyEvent.KEYCODE_BACK) {
	    		if(cancelButton.getVisibility() == View.VISIBLE) {
	 	    		cancelButton.setPressed(true);
	 	    		onCancel();
	    		}
	    		return true;
	    	}
		} else if(isPasswordAction()) {
			resultCode = 1;
		}
    	return super.onKeyDown(keyCode, event);
	}


    /**
     * Set by scheduleTimeout; cleared under instanceLock in signalAndFinish.
     */
    private Timer timer;

	/**
	 * Every exit path ends here, under instanceLock. Order: cancel the timer, restore the keyguard
	 * unless a menu click is pending, finish, report resultCode, release the wake lock only if it
	 * is held, then clear activeInstance.
	 */
	private void signalAndFinish() {

		TaskerLog.debug("ProxyDialog", "signalAndFinish, result: "+resultCode);
		synchronized(instanceLock) {
		 	TaskerLog.debug("ProxyDialog", "insync");
			if(timer != null) {
				timer.cancel();
				timer = null;
			}

			if(keyguardDisabled && !itemClickPending) {
				KeyguardUtil.setKeyguardEnabled(this, true);
				keyguardDisabled = false;
			}

			finish();

			ExecuteService.signalProxyExit(this, resultCode);

			if(WakeLockManager.isHeld("ProxyDialog")) {
				WakeLockManager.release(this, "ProxyDialog");
			}
			activeInstance = null;
		}
	}
}

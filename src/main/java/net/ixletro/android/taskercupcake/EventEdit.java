/*
 * Edits one event. The user picks an event code from a selection dialog, then fills the
 * per-argument rows (text boxes, spinners or an app icon) that setUIFromEvent builds from
 * EventContext and EventSpecs. Done or Back validates the rows, copies them into currentEvent and
 * returns it packed under the "scntxt" extra. currentEvent is the state every UI method reads: it
 * arrives in the launching intent, survives restarts under "tevt", and stays null until a code is
 * chosen. pendingDialogId carries the target row from a contact or app pick to its result. For
 * code 3000, hardware keys also drive an accelerometer gesture recording into argument 1.
 */
package net.ixletro.android.taskercupcake;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventCodeSelectDialog;
import unnamed.AppContext;
import unnamed.AppSelectDialog;
import unnamed.ComponentArg;
import unnamed.ContactPicker;
import unnamed.EventContext;
import unnamed.EventSpecs;
import unnamed.IntActionArg;
import unnamed.PackedObject;
import unnamed.TaskerActivity;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.TextBoxDialog;
import unnamed.TipCounter;

/**
 * Implements SensorEventListener so the activity itself receives accelerometer readings while a
 * gesture is recorded. The SeekBar callbacks near the end are empty overrides.
 */
public class EventEdit extends TaskerActivity implements SensorEventListener {
	
	// UI controls
	private LinearLayout priLayout, abortLayout;
	private CheckBox abortCheckBox;
	private Spinner prioritySpinner;
	private Button gesturePrefsButton;

	// for gesture capture
	private float accelX, accelY, accelZ;
	// accel(erometer) values
	private List xValues, yValues, zValues;

	// the current event being edited 
	private EventContext currentEvent;

	// gesture recording state, self explanatory
	private static int STATE_IDLE		= 0;
	/**
	 * STATE_IDLE means the listener is registered but no sample has been taken yet.
	 * STATE_RECORDING starts with the first nonzero reading. STATE_STOPPED means the listener is
	 * unregistered.
	 */
	private static int STATE_RECORDING 	= 2;
	private static int STATE_STOPPED   	= 3;
	// gesture recording state
	private int recordState = STATE_STOPPED;

	
	// true until the first onResume
	private boolean firstResume = true;


	
	/**
	 * Handles a row's pick button. Contact-style params ("p", "sms") open the contact picker. The
	 * gesture param only shows a hint, because recording is driven by hardware keys, not by this
	 * button.
	 */
	private void chooseValue(int argIndex) {
		TaskerLog.debug("EventEdit", "GOT CHOOSE");

		editTexts[argIndex].requestFocus();

		int eventCode = currentEvent.getCode();

		String paramName = EventSpecs.getEventParamName(eventCode, argIndex);

		// pendingDialogId tells onActivityResult and onDismiss which row the picked contact goes
		// into.
		if (paramName.equals("p") || paramName.equals("sms")) {

			ContactPicker.showPicker(this, true);
			pendingDialogId = argIndex;
		} else if (paramName.equals("acc")) {
			TaskerUtils.showMessageRes(this, R.string.hint_gesture_record);
		}
	}


	/**
	 * Appends the values last stored by onSensorChanged as one sample, vibrating briefly as
	 * feedback, so the three lists always grow together.
	 */
	private void recordSample() {

		TaskerUtils.vibrate(this, 50);


		this.xValues.add(accelX);
		this.yValues.add(accelY);
		this.zValues.add(accelZ);
	}

	
	/**
	 * Opens a row's variable dialog: dialog 3 for the first argument of codes 3050 and 3060,
	 * dialog 4 for anything else. Neither id is built in this class's onCreateDialog switch, so
	 * both come from the base class.
	 */
	private void showRowDialog(int argIndex) {
		editTexts[argIndex].requestFocus();
		int type = currentEvent.getCode();
		if((type == 3050 || type == 3060) && argIndex == 0) {
			showDialog(3);
		} else {
			showDialog(4);
		}
	}


	/**
	 * Starts or stops accelerometer capture. Starting uses the fastest delay. Only a successful
	 * registration replaces the sample lists with empty ones and moves to STATE_IDLE, where
	 * onSensorChanged begins recording. Stopping sets STATE_STOPPED and unregisters.
	 */
	private void setSensorListening(boolean listenUp) {
		SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

		if(sensorManager == null) {
			TaskerUtils.showErrorRes(this, R.string.err_no_sensor_manager);
		} else {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			if(sensor == null) {
				TaskerUtils.showErrorRes(this, R.string.err_no_accelerometer);
			} else {
				if(listenUp) {
					boolean sensorOK = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
					if(sensorOK) {
						this.xValues = new ArrayList();
						this.yValues = new ArrayList();
						this.zValues = new ArrayList();
						this.recordState = STATE_IDLE;
					} else {
						TaskerUtils.showError(this, "no accelerometer sensor, or couldn't enable it");
					}
				} else {
					this.recordState = STATE_STOPPED;
					sensorManager.unregisterListener(this);
				}
			} 
		}
	}
	

	/**
	 * Code 3000 requires every argument; otherwise only a parameter named "f" is required. This
	 * drives both the "optional" hint and the empty-value check in validateEvent.
	 */
	private boolean isArgRequired(int eventCode, int argIndex) {

		if(eventCode == 3000) return true;
		
		String paramName = EventSpecs.getEventParamName(eventCode, argIndex);

		return paramName.equals("f");
	}
	
	
	// set up UI for a context (just the args for the first param if given >= 0)
	private void setUIFromEvent(int firstArgIndex) {

		int eventCode = currentEvent.getCode();

		nameView.setText(currentEvent.getEventName());

		// priority and abort

		int priLayoutViewMode = View.GONE;
		int abortLayoutViewMode = View.GONE;

		// Priority is offered only for hidden events, and the abort box only for hidden events
		// that are also sticky; otherwise both rows stay hidden.
		if(EventSpecs.isEventHidden(eventCode)) {
			priLayoutViewMode = View.VISIBLE;
			prioritySpinner.setSelection(currentEvent.getPriority(), true);

			if(EventSpecs.isEventSticky(eventCode)) {

				abortLayoutViewMode = View.VISIBLE;
				abortCheckBox.setChecked(currentEvent.isAbort());
			}
		}

		priLayout.setVisibility(priLayoutViewMode);
		abortLayout.setVisibility(abortLayoutViewMode);

		// The gesture settings button belongs only to code 3000.
		gesturePrefsButton.setVisibility(eventCode == 3000 ? View.VISIBLE : View.GONE);

		int paramsToDo, argIndex;

		// -1 rebuilds every argument row; a row index rebuilds just that row, as after an app pick
		// in onDismiss.
		if(firstArgIndex == -1) {
			paramsToDo = currentEvent.getArgCount();
			argIndex = 0;
		} else {
			paramsToDo = 1;
			argIndex = firstArgIndex;
		}
		

		// The bound is argCount for a full rebuild and firstArgIndex + 1 otherwise. For example,
		// firstArgIndex 2 gives paramsToDo 1 and bound 3, so only row 2 is touched.
		for( ; argIndex < paramsToDo + (firstArgIndex == -1 ? 0 : firstArgIndex); argIndex++) {

			// view visibility
			
			int argLabelViewMode   = View.GONE;
			int editBoxViewMode    = View.GONE;
			int spinnerViewMode    = View.GONE;
			int iconViewMode       = View.GONE;
			int appNameViewMode    = View.GONE;
			int pickButtonViewMode = View.GONE;
						
			if(argIndex < currentEvent.getArgCount()) {
				
				argLabelViewMode   = View.VISIBLE;
				labelViews[argIndex].setText(currentEvent.getArgLabel(argIndex));

				// set up arg view

				int argType = currentEvent.getArgType(argIndex);
				switch(argType) {
					case 0: { // integer arg
						int optionsArrayRes = EventSpecs.getOptionsArrayRes(eventCode, argIndex);
						IntActionArg ia = currentEvent.getIntArg(argIndex);
						// An integer arg with an options array is shown as a spinner whose
						// position is the value. Otherwise it gets a numeric box capped at 10
						// characters, left empty when the stored value is not a literal.
						if(optionsArrayRes != -1) {
							initSpinner(argIndex, optionsArrayRes, ia.getValue());
							spinnerViewMode = View.VISIBLE;
							argLabelViewMode = View.VISIBLE;
						} else {
							editTexts[argIndex].setLines(1);
							editTexts[argIndex].setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
							if(ia.isLiteral())
								editTexts[argIndex].setText(ia.toDisplayString());
							else
								editTexts[argIndex].setText("");
							editTexts[argIndex].setInputType(InputType.TYPE_CLASS_NUMBER);
							editBoxViewMode = View.VISIBLE;
							argLabelViewMode = View.VISIBLE;
						}
						break;
					} case 1: { // string arg

						String paramName = EventSpecs.getEventParamName(eventCode, argIndex);

						String value = currentEvent.getStringArg(argIndex).getValue();

						int inputType;

						if(paramName.equals("p")) {

							inputType = InputType.TYPE_CLASS_TEXT;
						} else if(paramName.equals("sms")) {

							inputType = InputType.TYPE_CLASS_TEXT;
						} else if(paramName.equals("var")) {

							// Variable names are typed in capital letters; the final else
							// capitalises words.
							inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT;
						} else if(paramName.equals("f")) {

							inputType = InputType.TYPE_CLASS_TEXT;

						} else if(paramName.equals("t")) {

							inputType = InputType.TYPE_CLASS_TEXT;
						} else {
							inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
						}

						int lines = 2;

						// The gesture parameter is display-only, filled by finishRecording. So its
						// box is not focusable and is seven lines tall.
						if(paramName.equals("acc")) {
							editTexts[argIndex].setFocusable(false);

							// stop sensor-driven rotation while recording
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							editTexts[argIndex].setHint(R.string.hint_gesture_record);
							lines = 7;
						} else {
							editTexts[argIndex].setFocusable(true);

							if(paramName.equals("p") || paramName.equals("sms"))
								pickButtonViewMode = View.VISIBLE;
							
							boolean optional = !isArgRequired(eventCode, argIndex);

							editTexts[argIndex].setHint(optional ? getString(R.string.word_optional) : "");
							// An empty variable-name box is prefilled with "%".
							if(paramName.equals("var") && value.length() == 0) {
								value = "%";
							}
						}

						if(lines > 1)
							inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

						editTexts[argIndex].setInputType(inputType);
						editTexts[argIndex].setLines(lines);

						editTexts[argIndex].setText(value);

						editBoxViewMode = View.VISIBLE;
						argLabelViewMode = View.VISIBLE;
						break;
					} case 2: { // component arg

						Drawable icon = null;

						ComponentArg compArg = currentEvent.getComponentArg(argIndex);

						// Code 2000 defaults an unset component to this package's Tasker activity,
						// labelled with the app name.
						if(eventCode == 2000) {
							if(!compArg.isSet()) {
								compArg.setClassName(Tasker.class.getName());
								compArg.setLabel(resources.getString(R.string.app_name));
								compArg.setPackageName(this.getPackageName());
							}
						}

						if(compArg.isSet()) {
							appNameViewMode = View.VISIBLE;
							textViews[argIndex].setText(compArg.getLabel());

							icon = compArg.getIcon(getPackageManager());
						}

						// Without a loadable icon, the placeholder drawable is shown.
						if(icon == null)
							iconViews[argIndex].setImageResource(R.drawable.zzh_icon_icon);
						else
							iconViews[argIndex].setImageDrawable(icon);

						iconViewMode = View.VISIBLE;
						argLabelViewMode = View.VISIBLE;
						break;
					} default : {
						TaskerLog.error("EventEdit", "setUIFromEvent: bad arg type");
					}
				}
			} 
			
			chooseTextButtons[argIndex].setVisibility(pickButtonViewMode);
			
			labelViews[argIndex].setVisibility(argLabelViewMode);

			editTexts[argIndex].setVisibility(editBoxViewMode);

			// The variable button follows the edit box, so it appears only on rows that show a
			// text box.
			varButtons[argIndex].setVisibility(editBoxViewMode);

			iconViews[argIndex].setVisibility(iconViewMode);

			textViews[argIndex].setVisibility(appNameViewMode);
			spinners[argIndex].setVisibility(spinnerViewMode);
			
			argLayouts[argIndex].setVisibility(View.VISIBLE);
		} 
		
		// hide rows beyond event arg count

		if(firstArgIndex == -1) {
			// argIndex continues where the row loop stopped and hides the unused rows up to the
			// fourth. For an event with 2 args, rows 2 and 3 are hidden.
			for( ; argIndex < 4; argIndex++) {
				argLayouts[argIndex].setVisibility(View.GONE);
			}
		}


		updateHelpVisibility();
	}

	
	/**
	 * Returns true only when the activity is finishing with the event. A validation failure
	 * returns false after its error message. Events that need the accessibility service also
	 * return false, with the activity left open behind dialog 50.
	 */
	private boolean trySaveEvent() {
		boolean result = false;
		if(validateEvent()) {
			
			readEventFromUI();

			// if accessibility service required...
			if(!EventSpecs.needsAccessManager(currentEvent.getCode())) {
				finishWithResult();
				result = true;
			} else {
				showDialog(50);
			}
		} 
		return result;
	}


	/**
	 * Packs currentEvent under "scntxt", the same key onCreate reads from its launching intent.
	 */
	private void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("scntxt", currentEvent.toBundle(0).getBundleData());
		setResult(RESULT_OK, i);
		finish();
	}


	/**
	 * INVISIBLE rather than GONE keeps the button's space when the event has no help resource.
	 */
	private void updateHelpVisibility() {
		int helpRes = EventSpecs.getEventHelpRes(currentEvent.getCode());
		helpButton.setVisibility(helpRes == -1 ? View.INVISIBLE : View.VISIBLE);
	}


	/**
	 * Copies the widgets into currentEvent and relies on validateEvent having accepted the
	 * numbers. Integer args take the spinner position or the typed number, and an empty box is
	 * stored as 0.
	 */
	private void readEventFromUI() {

		currentEvent.setPriority(prioritySpinner.getSelectedItemPosition());
		currentEvent.setAbort(abortCheckBox.isChecked());


		// arg values
		int eventCode = currentEvent.getCode();

		for(int argIndex = 0; argIndex < currentEvent.getArgCount(); argIndex++) {

			String argEditTextString = TaskerUtils.getTrimmedText((TextView) editTexts[argIndex]); 

			switch(currentEvent.getArgType(argIndex)) {
				case 0: {
					int vi = 0;
					if(EventSpecs.getOptionsArrayRes(eventCode, argIndex) != -1) {
						vi = spinners[argIndex].getSelectedItemPosition();
					} else {
						if(argEditTextString.length() != 0) {
							vi = new Integer(argEditTextString).intValue();
						}
					}
					currentEvent.setIntArg(argIndex, vi);
					break;
				} case 1: {
					currentEvent.setStringArg(argIndex, argEditTextString);
					break;
				} case 2: {
					ComponentArg compArg = currentEvent.getComponentArg(argIndex);
					if(!compArg.isSet()) {
						// An unset component is stored with empty package and class names and "*"
						// as its label.
						currentEvent.setComponentArg(argIndex, "", "", "*");
					}
					break;
				} default : {
					TaskerLog.error("EventEdit", "edit: setEventFromUI: bad arg type");
				}
			}
		}
	}


	/**
	 * Stops at the first bad row and shows an error starting with that row's label. It then
	 * returns false, and the activity stays open.
	 */
	private boolean validateEvent() {
		int eventCode = currentEvent.getCode();
		for(int argIndex = 0; argIndex < currentEvent.getArgCount(); argIndex++) {

			// String args are checked for emptiness. Typed int args must hold a valid int.
			// Component args always pass.
			switch(currentEvent.getArgType(argIndex)) {
				case 0: {
					if(EventSpecs.getOptionsArrayRes(eventCode, argIndex) == -1) {
						String text = TaskerUtils.getTrimmedText((TextView) editTexts[argIndex]);
						if(text.length() != 0) {
							try {
								Integer.parseInt(text);
							} catch(NumberFormatException e) {
								TaskerUtils.showError(this, TaskerUtils.getTrimmedText(labelViews[argIndex]) + ": invalid number");
								return false;
							}
						}
					}
					break;
				}
				case 1: {

					String text = TaskerUtils.getTrimmedText((TextView) editTexts[argIndex]); 

					if(isArgRequired(eventCode, argIndex) && text.length() == 0) {
						TaskerUtils.showError(this, TaskerUtils.getTrimmedText(labelViews[argIndex]) + ": value required");
						return false;
					}

					break;
				} default : {
				}
			}
		}

		// built in var named? where not appropriate
		String varName = TaskerUtils.getTrimmedText((TextView) editTexts[0]);
		// The first box's text is checked only for these two codes. 3050 rejects names that
		// TaskerVariables.isVariableName accepts unless isMonitorVariable also does; 3060 rejects
		// every such name.
		if(eventCode == 3050) {
			if(TaskerVariables.isVariableName(varName) && !TaskerVariables.isMonitorVariable(varName)) {
				TaskerUtils.showErrorRes(this, R.string.seedit_err_builtin_var_not_dynamic);
				return false;
			} 
		} else if(eventCode == 3060)
			if(TaskerVariables.isVariableName(varName)) {
				TaskerUtils.showErrorRes(this, R.string.seedit_err_builtin_var);
				return false;
			} 
		return true;
	}
	

	/**
	 * Stops the sensor, then turns the samples into "x, y, z" lines joined by ",\n", each value
	 * passed through TaskerUtils.formatFloat with 2. Any sample after the first whose three axis
	 * changes all stay below the "accMR" preference (default 3.5) ends the scan and rejects the
	 * gesture. For example, (0, 9.8, 0.5) then (1.0, 9.0, 0.2) differ by 1.0, 0.8 and 0.3, so they
	 * count as too close.
	 */
	public void finishRecording() {
		TaskerUtils.vibrate(this, 50);

		setSensorListening(false);

		final int MAX_CHARS = 1024;

		float maxDelta;
		float dx=0f, dy=0f, dz=0f; 

		// previous sample
		float x0 = dx, y0 = dy, z0 = dz;

		StringBuilder sb = new StringBuilder(1024);
		
		boolean tooClose = false;

		int i = 0;
		maxDelta = prefs.getFloat("accMR", 3.5f);

		for(i=0; i < this.xValues.size(); i++) {

			float x = ((Float)xValues.get(i)).floatValue();
			float y = ((Float)yValues.get(i)).floatValue();
			float z = ((Float)zValues.get(i)).floatValue();

			dx = Math.abs(x - x0);
			dy = Math.abs(y - y0);
			dz = Math.abs(z - z0);

			if(i != 0 && dx < maxDelta && dy < maxDelta && dz < maxDelta) {
				tooClose = true;
				break;
			}

			if (i > 0) {
				sb.append(",\n");
			}
			sb
			.append(TaskerUtils.formatFloat(((Float) this.xValues.get(i)).floatValue(), 2))
			.append(", ")
			.append(TaskerUtils.formatFloat(((Float) this.yValues.get(i)).floatValue(), 2))
			.append(", ")
			.append(TaskerUtils.formatFloat(((Float) this.zValues.get(i)).floatValue(), 2));

			x0 = x; y0 = y; z0 = z;
		}

		// Output over 1024 characters is refused. On success, i equals the sample count, and the
		// text goes into argument 1 in both currentEvent and its box.
		if(tooClose)
			TaskerUtils.showError(this, "points too close, maybe decrease match radius ?");
		else if(sb.length() > MAX_CHARS)
			TaskerUtils.showError(this, "gesture too long");
		else {

			TaskerUtils.showToast(this, "Recorded " + i + " points.");

			currentEvent.setStringArg(1, sb.toString());
			editTexts[1].setText(sb.toString());
		}

		// The lists are dropped in every outcome; the next start allocates new ones in
		// setSensorListening.
		this.xValues = null;
		this.yValues = null;
		this.zValues = null;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}


	/**
	 * Contact picks are written into the row that chooseValue saved in pendingDialogId. Other
	 * request codes go only to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		if(ContactPicker.isContactPickRequest(requestCode)) { 
			TaskerLog.debug("EventEdit", "EDITING: " + pendingDialogId);
			if(!ContactPicker.onActivityResult(requestCode, resultCode, returnedIntent, getContentResolver(), editTexts[pendingDialogId], 2, false))
				TaskerUtils.showWarning(this, "sorry, couldn't access contact data");
		}
	}

	
	/**
	 * Tapping the event name reopens the code picker, Cancel returns RESULT_CANCELED, and Done
	 * goes through trySaveEvent. Any other view is matched against the per-row buttons across six
	 * row slots.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(nameView)) { // pick another event
			showDialog(0);
		} else if(cancelButton.equals(v)) {
			setResult(RESULT_CANCELED, null);
			finish();
		} else if(gesturePrefsButton.equals(v)) { // open gesture settings
			Intent intent = new Intent(this, Settings.class);
			intent.putExtra("tno", 2);
			startActivity(intent);
		} else if(helpButton.equals(v)) {
			TaskerUtils.showMessageDialog(this, currentEvent.getEventName(),
					resources.getString(EventSpecs.getEventHelpRes(currentEvent.getCode())));
		} else if(doneButton.equals(v)) {
			trySaveEvent();
		} else { // test for row button
			for(int i=0; i < 6; i++) {
				if(v == chooseTextButtons[i])
					chooseValue(i);
				else if(v == varButtons[i]) {
					showRowDialog(i);
				} else if(v == iconViews[i]) {// nothing happens here
				}
			}
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreateLayout(savedInstanceState, R.layout.eventedit);

		priLayout    = (LinearLayout)findViewById(R.id.pri_layout); 
		abortLayout  = (LinearLayout)findViewById(R.id.abort_layout); 

		super.bindViews(4, 3663);

		this.abortCheckBox = (CheckBox)this.findViewById(R.id.abort_checkbox);

		this.prioritySpinner = (Spinner)this.findViewById(R.id.priority_spinner);


		gesturePrefsButton = (Button)this.findViewById(R.id.button_gesture_prefs);
		gesturePrefsButton.setOnClickListener(this);


		Bundle savedState = null;
		
		// A fresh launch edits the event passed in "scntxt", while a restart uses the copy
		// onSaveInstanceState wrote under "tevt".
		if(savedInstanceState == null) {
			savedState 		= this.getIntent().getBundleExtra("scntxt");
		} else {
			savedState	= savedInstanceState.getBundle("tevt");
		}

		// With no event on a fresh launch, the code picker opens at once with
		// setWindowOption(false); onDismiss switches it to true once a code is chosen.
		if(savedState == null) {
			if(savedInstanceState == null) {
				showDialog(0);
				setWindowOption(false);
			} else
				setWindowOption(true);
		} else {
			currentEvent = new EventContext(new PackedObject(savedState));
			setUIFromEvent(-1);

			setWindowOption(true);
		}
		
		// The instantaneous-events tip is counted only when the deprecated-tip call returns false,
		// so a category 999 event can suppress it.
		boolean showInstantaneousTip = true;

		// show deprecation tip if required
		if(currentEvent != null && 
				EventSpecs.getEventCategory(currentEvent.getCode()) == 999)
			showInstantaneousTip = !TipCounter.countTip(this, 1, R.string.tip_event_deprecated, 1);

		// show 'events are instantaneous' tip if required
		if(showInstantaneousTip)
			TipCounter.countTip(this, 0, R.string.tip_event_instantaneous, 2);

	} // onCreate()
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance to build the dialog. attachDialogListeners runs even when
		// the result is null.
		Dialog dialog = super.onCreateDialog(id);

		if(dialog == null) {
			switch(id) {
			case 0 :
			{
				// When the user is changing an existing event, its code is preselected.
				dialog = new EventCodeSelectDialog(this);

				if(currentEvent != null)
					((EventCodeSelectDialog)dialog).setSelectedCode(currentEvent.getCode());
				break;
			}
			// Dialog 50 is the accessibility prompt that trySaveEvent opens and onPrepareDialog
			// fills in.
			case 50:
				dialog = new TextBoxDialog(this);
				break;

			default:
				dialog = null;
			}
		}
		attachDialogListeners(dialog);

		return dialog;
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.addMenuItems(menu, R.string.eventedit_menu_help);

	}

	
	/**
	 * Each dismissal is tested in order: cancellation, contact picker, base-class variable
	 * selection, then the event and app pickers. Cancelling with no event chosen yet closes the
	 * activity, since there is nothing to edit.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		TaskerLog.debug("EventEdit", "ONDISMISS");
		
		if(this.cancelled) {
			this.cancelled = false;
			if(currentEvent == null) { 
				setResult(RESULT_CANCELED, null);
				finish();
			} 
		} else if(ContactPicker.isContactDialog(dialog))
			ContactPicker.onPickerOption(this, dialog, editTexts[pendingDialogId]);
		else if(super.onVariableSelected(dialog, currentEvent)) {
			// base class has handled it
		}
		else if(dialog.getClass() == EventCodeSelectDialog.class) {
			EventCodeSelectDialog ad = (EventCodeSelectDialog)dialog;
			int newCode = ad.getSelectedCode();
			if(newCode != -1) {
				setWindowOption(true);
				if(currentEvent == null) 
					currentEvent = new EventContext(newCode);
				else 
					currentEvent.reset(newCode);
				// set up UI from new context
				if(currentEvent.getArgCount() == 0 && EventSpecs.getEventHelpRes(newCode) == -1 &&
						!EventSpecs.isEventHidden(newCode)) {
					finishWithResult();
				} else {
					setUIFromEvent(-1);
				}
			} 
		} else if(dialog.getClass() == AppSelectDialog.class) {
			TaskerLog.debug("EventEdit", "APPSLEECT");
			AppSelectDialog as = (AppSelectDialog)dialog;
			AppContext app = as.getSelection();
			if(app != null) {
				TaskerLog.debug("EventEdit", "NOTNULL " + app.getFirstPackageName());

				// The app goes into the row named by pendingDialogId, and only that row is
				// rebuilt.
				currentEvent.setComponentArg(pendingDialogId, app.getFirstPackageName(), app.getFirstClassName(),
						app.getFirstLabel());
				setUIFromEvent(pendingDialogId);
			}
		}
	}

	/**
	 * Back acts like Done. If saving fails, the key is consumed so the activity stays; otherwise
	 * the call falls through to the base handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			TaskerLog.debug("EventEdit", "BACK!");

			// accept if OK with event

			if(!trySaveEvent())
				return true;
			else
				doneButton.setPressed(true);
		} else if(currentEvent.getCode() == 3000 &&
							(
								keyCode == KeyEvent.KEYCODE_CAMERA ||
								keyCode == KeyEvent.KEYCODE_CALL  ||
								keyCode == KeyEvent.KEYCODE_SEARCH || 
								keyCode == KeyEvent.KEYCODE_MENU || 
								keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
								keyCode == KeyEvent.KEYCODE_VOLUME_UP
							)
							) {
			// return true if we handled and don't want parent util
			if(event.getRepeatCount() == 0) {
				// Each fresh press while recording adds one sample point.
				if(recordState == STATE_RECORDING)
					recordSample();
			} else if(event.getRepeatCount() == 1) {
				// The first repeat of a held key toggles capture: from STATE_STOPPED it starts
				// listening, otherwise it ends and stores the recording. So: hold a key to arm,
				// press once per point, and hold again to finish.
				if(recordState == STATE_STOPPED)
					setSensorListening(true);
				else
					finishRecording();
			}
			// For code 3000 these keys are consumed, so the system does not act on them, for
			// example by changing the volume while recording.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

	/**
	 * Releases the accelerometer when the activity leaves the foreground; a recording in progress
	 * is dropped, not stored.
	 */
	@Override
	protected void onPause() {
		if(recordState != STATE_STOPPED)
			setSensorListening(false);

		super.onPause();
	}

    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
		
		// The base class and ContactPicker get the first claim on each id; only ids they leave
		// unhandled reach the switch.
		if(!super.applyDialogSetup(id, dialog, R.string.asset_file_userguide_activity_eventedit) && !ContactPicker.prepareDialog(resources, id, dialog))
			switch(id) {
			case 0 : {
				EventCodeSelectDialog ad = (EventCodeSelectDialog)dialog;
				if(currentEvent == null)
					ad.showList(true);
				else {
					
					// Changing an existing event passes its category to showPage instead of
					// showing the full list.
					ad.showPage(false, EventSpecs.getEventCategory(currentEvent.getCode()));
				}
					
				break;
			}
			case 50 : {
				TextBoxDialog td = (TextBoxDialog)dialog;
				td.setup(R.string.dialog_title_need_accessibility, R.string.button_label_ok, R.string.button_label_no,
						-1, currentEvent.getCode() == 2000 ? 
								getString(R.string.dialog_text_need_accessibility_click)  :
								getString(R.string.dialog_text_need_accessibility));
				td.showText();
				break;
			}
			default :
				TaskerLog.error("EventEdit", "onPrepareDialog: bad dialog id: " + id);
			}
    }
 
 	@Override
 	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
 	}
 	
 	/**
 	 * setWindowOption(true) is reapplied on every resume except the first, because onCreate
 	 * already set it for that one.
 	 */
 	@Override
 	protected void onResume() {
 		super.onResume();

 		if(!firstResume)
 			setWindowOption(true);
 		firstResume = false;
 	}


 	/**
 	 * Saves currentEvent under "tevt" for onCreate to read back; nothing is saved while no code
 	 * has been chosen.
 	 */
 	@Override
 	protected void onSaveInstanceState(Bundle outState) {
 		
 		super.onSaveInstanceState(outState);

        if(currentEvent != null) {
        	outState.putBundle("tevt", currentEvent.toBundle(0).getBundleData());
        }
    }

	/**
	 * Keeps the latest accelerometer reading for recordSample. In STATE_IDLE, the first reading
	 * with all three axes nonzero becomes the first sample and switches to STATE_RECORDING.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

	     accelX = event.values[0];
	     accelY = event.values[1];
	     accelZ = event.values[2];
	     
	     if(this.recordState == STATE_IDLE 
	    		 && accelX != 0f && accelY != 0f && accelZ != 0f) {
	    	 TaskerUtils.showToast(this, "Recording.");
	    	 recordSample();
	    	 this.recordState = STATE_RECORDING;
	     }
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

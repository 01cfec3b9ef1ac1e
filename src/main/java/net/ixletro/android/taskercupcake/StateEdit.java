/*
 * Edits one state condition of a TaskerStateContext through up to six argument rows, and returns
 * it to the caller as a bundle under "scntxt". onCreate loads the state from the launching intent
 * or from saved instance state, or asks for one with the state selection dialog. setUIFromAction
 * then fills each row with a spinner, seek bar, text field or check box. Picker dialogs write into
 * the row stored in pendingDialogId, and onDismiss routes each RadioDialog choice by its title.
 * Done or Back runs validateUIValues and then saveUIValues before returnResult. For cell rows, a
 * toggle starts a phone-state listener whose handler calls the static entry points to record the
 * current cell into the parallel cellKeys and cellValues lists.
 */
package net.ixletro.android.taskercupcake;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.ActionBoolArg;
import unnamed.BluetoothUtils;
import unnamed.CalendarMonitor;
import unnamed.ContactPicker;
import unnamed.IntActionArg;
import unnamed.PackedObject;
import unnamed.PhoneStateListenerFactory;
import unnamed.RadioDialog;
import unnamed.StateCatalog;
import unnamed.StateEditHandler;
import unnamed.StateEditItemSelectListener;
import unnamed.StateSelectDialog;
import unnamed.TaskerActivity;
import unnamed.TaskerLog;
import unnamed.TaskerStateContext;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.TimedWakeLock;
import unnamed.TipCounter;
import unnamed.WakeLockManager;

public class StateEdit extends TaskerActivity {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so each
	 * must stay distinct from the ids the base class and ContactPicker handle.
	 */
	private static final int DIALOG_STATE_SELECT = 0;
	private static final int DIALOG_EDIT_CONDITION_VAR = 3;
	private static final int DIALOG_EDIT_FIELD = 4;
	private static final int DIALOG_CALENDAR_LOCATION = 54;
	private static final int DIALOG_CALENDAR_TITLE = 55;
	private static final int DIALOG_CALENDAR = 56;
	private static final int DIALOG_WIFI_MAC = 57;
	private static final int DIALOG_WIFI_SSID = 58;
	private static final int DIALOG_BT_DEVICE_NAME = 59;
	private static final int DIALOG_BT_DEVICE_ADDRESS = 60;
	private static final int DIALOG_CELL_RECENT = 61;

	private static final String LOG_TAG = "StateEdit";
	
	/**
	 * The state being edited; stays null until one is loaded in onCreate or picked in the
	 * selection dialog, and onDismiss finishes the activity if a cancel happens while it is still
	 * null.
	 */
	private TaskerStateContext state;
	private PhoneStateListenerCommon phoneStateListener = null;
	/**
	 * Lets onResume skip its first call, which follows onCreate.
	 */
	private boolean firstResume = true;

	private CheckBox invertCheckBox;
	private ToggleButton grabButton;
	private ImageButton recentButton;
	
	/**
	 * Parallel lists kept at equal length: the key at index i is paired with the Integer count at
	 * the same index, and writeCellsToText walks both by that index.
	 */
	private List cellKeys = new ArrayList(), cellValues = new ArrayList();
	/**
	 * Count stored with each cell recorded by storeCurrentCell.
	 */
	private int pendingValue = 0;
	/**
	 * Key of the most recently recorded cell; writeCellsToText marks its line with " <".
	 */
	private String lastCellKey = "";

	private List recentCellIds;
	/**
	 * Snapshot of Wi-Fi scan results shared by pickValue, onPrepareDialog and onDismiss, so a
	 * chosen index maps to the same entry that was listed.
	 */
	private List scanResults;

	/**
	 * Static entry points that give code holding a StateEdit reference access to its private state
	 * and methods; setPendingValue returns the value it stored.
	 */
	public static int setPendingValue(StateEdit edit, int value){
		edit.pendingValue = value;
		return value;
	}

	public static void refreshConditionRow(StateEdit edit){
		edit.updateConditionRow();
	}

	public static void recordCurrentCell(StateEdit edit){
		edit.storeAndRefreshCells();
	}

	private void returnResult(){
		Intent resultIntent = new Intent();
		// Uses the same "scntxt" key that onCreate reads from the launching intent, so the caller
		// can pass the result straight back in for a later edit.
		resultIntent.putExtra("scntxt", state.toBundle(0).getBundleData());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * pendingDialogId is set only when a dialog or picker actually opens, because the dismiss and
	 * result handlers write into editTexts[pendingDialogId]. An empty source list gets a message
	 * instead of an empty dialog. The calendar lists are filtered by the spec currently typed in
	 * row 4.
	 */
	private void pickValue(int tag){
		editTexts[tag].requestFocus();
		// The catalog string for this row selects the value source; names not matched below do
		// nothing.
		String strName = StateCatalog.getStateString(state.getCode(), tag);
		if (strName.equals("cloc")){
			List locations = CalendarMonitor.getEventLocations(
				getContentResolver(), getCalendarSpecText());
			if (locations.size() > 0){
				showDialog(DIALOG_CALENDAR_LOCATION);
				pendingDialogId = tag;
			}else
				TaskerUtils.showWarningRes(this, R.string.warn_no_calendar_locs);
		}else if (strName.equals("mac")){
			scanResults = getScanResults();
			if (scanResults.size() > 0){
				showDialog(DIALOG_WIFI_MAC);
				pendingDialogId = tag;
			}else
				TaskerUtils.showToastRes(this, R.string.message_no_wifi_scan_results);
		}else if (strName.equals("btn")){
			if (BluetoothUtils.getBondedDevices().size() > 0){
				showDialog(DIALOG_BT_DEVICE_NAME);
				pendingDialogId = tag;
			}else
				TaskerUtils.showToastRes(this, R.string.message_no_bonded_bt_devices);
		}else if (strName.equals("bta")){
			if (BluetoothUtils.getBondedDevices().size() > 0){
				showDialog(DIALOG_BT_DEVICE_ADDRESS);
				pendingDialogId = tag;
			}else
				TaskerUtils.showToastRes(this, R.string.message_no_bonded_bt_devices);
		}else if (strName.equals("ssid")){
			scanResults = getScanResults();
			if (scanResults.size() > 0){
				showDialog(DIALOG_WIFI_SSID);
				pendingDialogId = tag;
			}else
				TaskerUtils.showToastRes(this, R.string.message_no_wifi_scan_results);
		}else if (strName.equals("p")){
			// The contact picker opens without an emptiness check, and onActivityResult or
			// onDismiss later fills the row held in pendingDialogId.
			ContactPicker.showPicker(this, true);
			pendingDialogId = tag;
		}else if (strName.equals("ctit")){
			List titles = CalendarMonitor.getEventTitles(getContentResolver(), getCalendarSpecText());
			if (titles.size() > 0){
				showDialog(DIALOG_CALENDAR_TITLE);
				pendingDialogId = tag;
			}else
				TaskerUtils.showWarningRes(this, R.string.warn_no_calendar_tits);
		}else if (strName.equals("ccal")){
			Map cals = CalendarMonitor.getCalendarNameMap(getContentResolver(), -1, true, false);
			if (cals.size() > 0){
				showDialog(DIALOG_CALENDAR);
				pendingDialogId = tag;
			}else
				TaskerUtils.showWarningRes(this, R.string.warn_no_calendars);
		}
	}

	/**
	 * Linear search keeps keys unique and their order stable: with keys [A, B], putValue("B", 3)
	 * overwrites index 1, while putValue("C", 0) appends a new pair at the end.
	 */
	private void putValue(String key, int value){
		for (int i=0; i<cellKeys.size(); i++){
			if (((String)cellKeys.get(i)).equals(key)){
				cellValues.set(i, value);
				return;
			}
		}
		cellKeys.add(key);
		cellValues.add(value);
	}

	private void updateConditionRow(){
		if (state.getCode() == 165){ // var condition
			// Row 2 holds the comparison value, so it is hidden whenever the operator chosen in
			// spinner 1 takes no operand.
			TaskerUtils.setVisible(argLayouts[2], !TaskerUtils.isUnaryOp(spinners[1].getSelectedItemPosition()));
		}
	}

	/**
	 * Rebuilds the key list from the text in row 0 and resets every count to 0, so counts shown in
	 * the text are not carried into a new monitoring run.
	 */
	private void loadCellKeys(){
		cellKeys.clear();
		cellValues.clear();
		TaskerStateContext.parseCellIds(TaskerUtils.getTrimmedText(editTexts[0]),
							 cellKeys);
		for (int i=0; i<cellKeys.size(); i++)
			cellValues.add(0);
	}

	private void showFieldDialog(int tag){
		editTexts[tag].requestFocus();
		// Row 0 of the variable condition opens its own dialog; every other row uses the generic
		// field dialog.
		if ((state.getCode() == 165) && (tag == 0))
			showDialog(DIALOG_EDIT_CONDITION_VAR);
		else
			showDialog(DIALOG_EDIT_FIELD);
	}

	private void setMonitoring(boolean monitor){
		TelephonyManager tm = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		// Without a telephony manager it shows an error and returns, leaving the listener and wake
		// lock untouched.
		if (tm == null){
			TaskerUtils.showErrorRes(this, R.string.err_no_telephony_manager);
			return;
		}

		if (monitor){
			// A second start while a listener exists only logs a warning, so the listener is
			// registered at most once.
			if (phoneStateListener == null){
				phoneStateListener = PhoneStateListenerFactory.createListener();
				if (phoneStateListener == null){
					TaskerUtils.showError(this, "internal error, couldn't get phone state listener");
				}else{
					loadCellKeys();
					// Row 0 is locked while monitoring, because writeCellsToText rewrites its text
					// on each recorded cell.
					editTexts[0].setEnabled(false);
					phoneStateListener.setHandler(new StateEditHandler(this));
					// Listens for the listener's own signal-strength events plus cell-location
					// changes, then requests an immediate location update so a first cell arrives
					// without waiting for a move.
					int events = phoneStateListener.getSignalStrengthFilter() |
							PhoneStateListener.LISTEN_CELL_LOCATION;
					tm.listen(phoneStateListener, events);
					CellLocation.requestLocationUpdate();
					WakeLockManager.acquireScreenDim(this, LOG_TAG, false, false);
				}
			}else
					TaskerLog.warn(LOG_TAG, "phone state monitor already started");
		}else{
			// Stopping when nothing runs does nothing. Otherwise it unregisters with LISTEN_NONE,
			// drops the listener so a later start makes a new one, and releases the wake lock
			// taken under the same tag.
			if (phoneStateListener != null){
				editTexts[0].setEnabled(true);
				tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				phoneStateListener = null;
				WakeLockManager.release(this, LOG_TAG);
			}
		}
	}

	private void updateButtonVisibility(){
		int resID = StateCatalog.getHelpRes(state.getCode());
		// INVISIBLE rather than GONE, so the button keeps its space in the layout.
		helpButton.setVisibility(resID == -1 ? View.INVISIBLE : View.VISIBLE);
	}

	private void setUIFromAction(int tag){
		int code = state.getCode();
		nameView.setText(StateCatalog.getLabel(code));

		invertCheckBox.setChecked(state.isInverted());

		int start = 0;
		int end = 0;
		// A tag of -1 refreshes every argument row; any other tag refreshes only that one row.
		if (tag == -1){
			start = 0;
			end = state.getArgCount();
		}else{
			start = tag;
			end = tag+1;
		}

		// Ends as the editor of the last int-edit or text row handled, so only that field gets
		// Done instead of Next; a multi-line text row sets it back to null.
		TextView lastEditor = null;  // gets the 'done' IME action

		int i;
		for (i=start; i<end; i++){
			int labelVis = View.GONE;
			int valLabVis = View.GONE;
			int pickVis = View.GONE;
			int editVis = View.GONE;
			int checkVis = View.GONE;
			int spinVis = View.GONE;
			int seekbarVis = View.GONE;
			int incVis = View.GONE;
			boolean optionalMsg = false;

			// A row at or past the arg count keeps every widget at GONE.
			if (i < state.getArgCount()){
				// have an arg corresponding to this row number
				argLayouts[i].setVisibility(View.VISIBLE);
				labelViews[i].setText(state.getArgName(i));
				labelVis = View.VISIBLE;
				int argType = state.getArgType(i);
				switch (argType){
				case 0:{ // int
					int current = 0;
					// A non-literal int value starts spinners and seek bars at 0 and shows an
					// empty edit field.
					if (state.getIntArg(i).isLiteral())
						current = state.getIntArg(i).getValue();
					int options = StateCatalog.getOptionsRes(code, i);
					if (options != -1){
						initSpinner(i, options, current);
						spinVis = View.VISIBLE;
					}else if (StateCatalog.isWithinLimit(code, i)){
						int num = StateCatalog.getStateNumber(
								code, i);
						seekBars[i].setMax(num);
						seekBars[i].setProgress(current);
						valLabVis = seekbarVis = incVis = View.VISIBLE;
						textViews[i].setText(Integer.toString(current));
					}else{
						// regular int edit field
						editTexts[i].setLines(1);
						editTexts[i].setFilters(new InputFilter[]{
							new InputFilter.LengthFilter(20)
						});
						IntActionArg iArg = state.getIntArg(i);
						if (iArg.isLiteral())
							editTexts[i].setText(Integer.toString(iArg.getValue()));
						else
							editTexts[i].setText("");
						editTexts[i].setInputType(InputType.TYPE_CLASS_NUMBER);
						editTexts[i].setImeOptions(
							EditorInfo.IME_ACTION_NEXT);
						lastEditor = editTexts[i];
						// The "optional" hint appears when the catalog flag for this row is clear;
						// validateUIValues then accepts an empty field as 0.
						optionalMsg = !StateCatalog.isStateFlagSet(code, i);
						editVis = View.VISIBLE;
					}
					break;
				}

				case 1:{ // string
					String argName = StateCatalog.getStateString(code, i);
					String val = state.getStringArg(i).getValue();

					boolean okToShow = false;
					
					int extra = InputType.TYPE_CLASS_TEXT;
					
					// These argument names have a picker, handled in pickValue, so the choose
					// button is shown and plain text input is forced.
					if (argName.equals("cloc") || argName.equals("ctit") ||
							argName.equals("ccal") || argName.equals("ssid") || 
							argName.equals("mac") || argName.equals("btn") ||
							argName.equals("bta") || argName.equals("p")){
						okToShow = true;
					}else if (argName.equals("var")){
						extra = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
						// An empty variable field starts with "%", and capital letters are
						// requested for the rest of the name.
						if (val.length() == 0){
							val = "%";
						}
					}

					if (okToShow){
						pickVis = View.VISIBLE;
						extra = InputType.TYPE_CLASS_TEXT;
					}

					// The catalog int gives the line count; more than one line adds the multi-line
					// flag.
					int lines = StateCatalog.getStateInt(code, i);
					int inputType = 0;
					if (lines > 1){
						inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					}

					editTexts[i].setLines(lines);
					editTexts[i].setText(val);
					editTexts[i].setInputType(inputType | extra);
					lastEditor = (lines == 1) ? editTexts[i] : null;
					editTexts[i].setImeOptions(
						EditorInfo.IME_ACTION_NEXT);
					optionalMsg = !StateCatalog.isStateFlag(code, i);
					TaskerUtils.moveCursorToEnd(editTexts[i]);
					editVis = View.VISIBLE;
					break;
				}
				
				case 3:{ // bool
					ActionBoolArg bArg = state.getBoolArg(i);
					boolean on = false;
					if (bArg.isSet())
						on = bArg.isOn();
					checkBoxes[i].setChecked(on);
					checkVis = View.VISIBLE;
					break;
				}
				default:
					TaskerLog.error(LOG_TAG, "setUIFromAction: bad arg type");
					break;
				}
			}

			if (editVis != View.INVISIBLE)
				editTexts[i].setHint(optionalMsg ? getString(R.string.word_optional) : "");
			
			labelViews[i].setVisibility(labelVis);
			textViews[i].setVisibility(valLabVis);
			chooseTextButtons[i].setVisibility(pickVis);
			varButtons[i].setVisibility(editVis);
			editTexts[i].setVisibility(editVis);
			checkBoxes[i].setVisibility(checkVis);
			spinners[i].setVisibility(spinVis);
			seekBars[i].setVisibility(seekbarVis);
			plusButtons[i].setVisibility(incVis);
			argLayouts[i].setVisibility(View.VISIBLE);
		}

		if (lastEditor != null)
			lastEditor.setImeOptions(
				EditorInfo.IME_ACTION_DONE);

		// The layout has 6 rows (bindViews(6, ...)). Rows from the arg count up to 5 are hidden.
		if (tag == -1){
			// hide excess line entries
			for (i=end; i < 6; i++)
				argLayouts[i].setVisibility(View.GONE);
		}

		// The grab and recent buttons appear only for state code 7, the code whose row 0 holds
		// cell ids.
		TaskerUtils.setVisible(grabButton, code == 7); // cell loc
		TaskerUtils.setVisible(recentButton, code == 7);

		updateButtonVisibility();

		// Runs last so the operand row follows the operator spinner that initSpinner has just set.
		updateConditionRow();
	}

	/**
	 * Copies widget values into the state and must run after validateUIValues, since new Integer
	 * throws NumberFormatException on text that validation would have rejected.
	 */
	private void saveUIValues(){
		int code = state.getCode();
		if (TimedWakeLock.isWakeLockEnabled()){
			state.setInverted(invertCheckBox.isChecked());
			for (int i=0; i<state.getArgCount(); i++){
				switch (state.getArgType(i)){
				case 0:{ // int
					int value = 0;
					int options = StateCatalog.getOptionsRes(code, i);
					// Spinner rows store the selected position and seek-bar rows the progress; an
					// empty int field stores 0.
					if (options != -1)
						value = spinners[i].getSelectedItemPosition();
					else if (StateCatalog.isWithinLimit(code, i)){
						value = seekBars[i].getProgress();
					}else{
						String valStr = TaskerUtils.getTrimmedText(editTexts[i]);
						value = (valStr.length() > 0) ? new Integer(valStr).intValue() : 0;
					}
					state.setIntArg(i, value);
					break;
				}

				case 1:{ // string
					String arg = TaskerUtils.getTrimmedText(editTexts[i]);

					// strip spaces around colons
					if (i == 4 && code == 5)
						  arg = arg.replaceAll("\\s*:\\s*", ":");
					else if (code == 7)
						arg = arg.replaceAll(Pattern.quote(" <"), "").trim();
					
					state.setStringArg(i, arg);
					break;
				}

				case 3: // bool
					state.setBoolArg(i, checkBoxes[i].isChecked());
					break;

				default:
					TaskerLog.error(LOG_TAG, "onClick: bad arg type");
					break;
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows a message and returns false, so
	 * nothing is saved and the activity stays open.
	 */
	private boolean validateUIValues(){
		int code = state.getCode();
		
		if (code == 165){ // var condition
			String varName = TaskerUtils.getTrimmedText(editTexts[0]);
			if (varName.length() == 0){
				TaskerUtils.showError(this, "please enter a variable name for the condition");
				return false;
			}else if (!TaskerVariables.isVariableSyntax(varName)){
				TaskerUtils.showErrorRes(this, R.string.err_bad_variable_name);
				return false;
			}else if (TaskerVariables.isVariableName(varName)){
				if (!TaskerVariables.isMonitorVariable(varName)){
					TaskerUtils.showErrorRes(this, R.string.seedit_err_builtin_var_not_dynamic);
					return false;
				}
			}
			
			// Spinner position 0 counts as no operator chosen.
			if (spinners[1].getSelectedItemPosition() == 0){
				TaskerUtils.showErrorRes(this, R.string.err_must_select_operator);
				return false;
			}
		}
		
		if (code == 5){ // calendar entry
			String spec = TaskerUtils.getTrimmedText(editTexts[4]);
			if (!TextUtils.isEmpty(spec)){
				// Each '/'-separated part must give a calendar name and a known source index, and
				// is then matched by path against the calendar names for that source.
				String[] calParts = spec.split(Pattern.quote("/"));
				for (int i=0; i<calParts.length; i++){
					String calPart = calParts[i].trim();
					String calName = CalendarMonitor.getSpecCalendarName(calPart);
					int source = CalendarMonitor.parseSourceIndex(calPart);
					if (calName == null){
						TaskerUtils.showError(this, getString(R.string.err_bad_calendar_spec));
						return false;
					}
					if (source == -1){
						TaskerUtils.showError(this, getString(R.string.err_unknown_calendar_source)+
													" " + calPart);
						return false;
					}
					boolean found = false;
					Map calMap = CalendarMonitor.getCalendarNameMap(getContentResolver(),
																	source, true, false);
					for (Iterator it = calMap.keySet().iterator(); it.hasNext();){
						String name = (String)it.next();						
						if (TaskerUtils.matchesPath(calName, name)){
							found = true;
							break;
						}
					}
					if (!found)
						TaskerUtils.showError(this, getString(R.string.err_unknown_calendar)+" "+calPart);
				}
			}
		}

		// State code 110 needs at least one of the first four check boxes ticked.
		if ((code == 110) && (!checkBoxes[0].isChecked() &&
				!checkBoxes[1].isChecked() &&
				!checkBoxes[2].isChecked() &&
				!checkBoxes[3].isChecked())){
			TaskerUtils.showErrorRes(this, R.string.err_must_make_selection);
			return false;
		}

		for (int i=0; i<state.getArgCount(); i++){
			// The row label plus a space prefixes each error message.
			String argName = TaskerUtils.getTrimmedText(labelViews[i]) + " ";
			EditText editor = editTexts[i];

			switch (state.getArgType(i)){
			case 0: // int
				int value;
				// Seek-bar rows take the bar's progress and still go through the range check
				// below; spinner rows skip validation.
				if (StateCatalog.isWithinLimit(code, i))
					value = seekBars[i].getProgress();
				else if (StateCatalog.getOptionsRes(code, i) != -1)
						break;
				else if (editor.length() == 0){
					if (StateCatalog.isStateFlagSet(code, i)){
						TaskerUtils.showError(this, argName +
							getString(R.string.err_zero_length_num));
						return false;
					}
					value = 0;
				}else{
					String textVal = TaskerUtils.getTrimmedText(editor);
					try {
						value = new Integer(textVal).intValue();
					} catch (NumberFormatException e) {
						TaskerUtils.showError(this, argName +
							getString(R.string.aeedit_err_int_out_of_bounds));
						return false;
					}
				}
				
				// Bounds are inclusive: with low 0 and high 100, a value of 150 fails with the
				// message suffix "(0-100)".
				int high = StateCatalog.getStateNumber(code, i);
				int low = StateCatalog.getStateLimit(code, i);
				if ((value < low) || (value > high)){
					TaskerUtils.showError(this, argName +
						getString(R.string.aeedit_err_int_out_of_bounds) +
						" (" + low + "-" + high + ")");
					return false;
				}
				break;

			case 3: // bool
				break;

			case 1: // string
				// For a unary operator the value row is hidden, so its text is not checked.
				if (code == 165 && TaskerUtils.isUnaryOp(spinners[1].getSelectedItemPosition())){
					// unary operator takes no value
				}else if (editor.length() == 0){
					if (StateCatalog.isStateFlag(code, i)){
						TaskerUtils.showError(this, argName + getString(
								R.string.aeedit_err_zerolengthstring));
						return false;
					}
				} else if (code == 7){
					String str = TaskerUtils.getTrimmedText(editor);
					// A null list makes parseCellIds only report whether the text parses.
					if (!TaskerStateContext.parseCellIds(str, null)){
						TaskerUtils.showError(this, "invalid cell specification");
						return false;
					}
				}
				break;

			default:
				TaskerLog.error(LOG_TAG, "validateUIValues: bad arg type");
				break;
			}
		}

		// For codes 140 and 145 the first bar must be strictly below the second; 3 and 3 are
		// rejected.
		if ((code == 140) || (code == 145)){
			int fromDB = seekBars[0].getProgress();
			int toDB = seekBars[1].getProgress();
			if (fromDB >= toDB){
				TaskerUtils.showErrorRes(this, R.string.err_from_more_than_to);
				return false;
			}
		}        
		
		return true;
	}

	
	/**
	 * Returns true only after the values are saved and the result returned; returnResult also
	 * calls finish.
	 */
	private boolean validateAndSave(){
		boolean okay = false;
		if (validateUIValues()){
			saveUIValues();
			returnResult();
			okay = true;
		}
		return okay;
	}

	/**
	 * Never returns null: a missing Wi-Fi manager or a null result list gives an empty list, so
	 * callers can call size directly.
	 */
	private List getScanResults(){
		WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		List scanResults = null;
		if (wifiMgr == null)
			TaskerLog.warn(LOG_TAG, getString(R.string.err_no_wifi_manager));
		else
			scanResults = wifiMgr.getScanResults();
		if (scanResults == null)
			scanResults = new ArrayList();
		return scanResults;
	}

	/**
	 * Row 4 holds the calendar spec used to filter event locations and titles.
	 */
	private String getCalendarSpecText(){
		return TaskerUtils.getTrimmedText(editTexts[4]);
	}

	private void storeAndRefreshCells(){
		storeCurrentCell();
		writeCellsToText();
	}

	private void writeCellsToText(){
		// Writes one "key / count" line per cell. With keys [A, B], counts [2, 0] and lastCellKey
		// B, the text becomes "A / 2\nB / 0 <".
		StringBuilder csv = new StringBuilder();
		for (int i=0; i<cellKeys.size(); i++){
			String key = (String)cellKeys.get(i);
			int val = (Integer)cellValues.get(i);
			if (i > 0)
				csv.append("\n");
			csv.append(key);
			csv.append(" / ");
			csv.append(val);
			if (key.equals(lastCellKey)){
				csv.append(" <");
			}
		}
		editTexts[0].setText(csv.toString());
	}


	private void storeCurrentCell(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String addr = null;
		CellLocation cellLocation = tm.getCellLocation();
		
		// If the location is null or cannot be turned into an id, nothing is stored and
		// lastCellKey keeps its old value.
		if (cellLocation == null)
			TaskerLog.d(LOG_TAG, "null cur cell location");
		else{
			addr = TaskerUtils.cellLocationString(cellLocation);
			if (addr == null)
				TaskerLog.warn(LOG_TAG, "unknown cell ID");
			else{
				TaskerLog.d(LOG_TAG, "store: "+addr+": "+pendingValue);
				putValue(addr, pendingValue);
				lastCellKey = addr;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		// Writes the contact result into the row that pickValue stored in pendingDialogId.
		if (ContactPicker.isContactPickRequest(requestCode))
			if (!ContactPicker.onActivityResult(requestCode, resultCode, intent, getContentResolver(),
					editTexts[pendingDialogId], 2, false))
				TaskerUtils.showWarning(this, "sorry, couldn't access contact data");
	}

	@Override
	public void onClick(View v) {
		if (nameView.equals(v)){
			showDialog(DIALOG_STATE_SELECT);
			// -1 marks that no row is the target, since the selection dialog changes the whole
			// state.
			pendingDialogId = -1;
		}else if (grabButton.equals(v)){
			setMonitoring(grabButton.isChecked());
		}else if (recentButton.equals(v)){
			// The recent dialog opens only when the list is non-empty; onPrepareDialog fills it
			// from this field.
			recentCellIds = MonitorService.getRecentAppsList();
			if (recentCellIds.size() > 0)
				showDialog(DIALOG_CELL_RECENT);
			else
				TaskerUtils.showToast(this, "No recent cells seen.");
		}else if (cancelButton.equals(v)){
			finish();
		}else if (helpButton.equals(v)){
			int code = state.getCode();
			TaskerUtils.showMessageDialog(this,
					StateCatalog.getLabel(code), resources.getString(StateCatalog.getHelpRes(code)));
		}else if (doneButton.equals(v)){
			validateAndSave();
		}else{
			// The remaining clicks come from per-row buttons, matched by identity against each of
			// the six rows.
			for (int i=0; i<6; i++){
				if (v == plusButtons[i])
					seekBars[i].incrementProgressBy(1);
				else if (v == chooseTextButtons[i])
					pickValue(i);
				else if (v == varButtons[i])
					showFieldDialog(i);
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreateLayout(bundle,
			R.layout.stateedit);

		invertCheckBox = (CheckBox)findViewById(R.id.invert_checkbox);

		bindViews(6, 4075);

		for (int i=0; i<6; i++)
			plusButtons[i].setOnClickListener(this);

		spinners[1].setOnItemSelectedListener(new StateEditItemSelectListener(this));
		
		grabButton = (ToggleButton)findViewById(R.id.button_grab);
		grabButton.setOnClickListener(this);
		
		recentButton = (ImageButton)findViewById(R.id.button_recent);
		recentButton.setOnClickListener(this);

		boolean gotSavedState = false;

		// A fresh launch reads the state from the intent extra "scntxt"; a restore reads what
		// onSaveInstanceState stored under "tst".
		Bundle savedState = (bundle == null) ?
				getIntent().getBundleExtra("scntxt") :
				bundle.getBundle("tst");

		if (savedState == null){
			// With no state on a fresh launch, the user must pick one first; onDismiss finishes
			// the activity if that dialog is cancelled.
			if (bundle == null)
				showDialog(DIALOG_STATE_SELECT);
			else
				gotSavedState = true;
		}else{
			state = new TaskerStateContext(new PackedObject(savedState));
			setUIFromAction(-1);
			gotSavedState = true;
		}
		setWindowOption(gotSavedState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs the base class builds take priority; the rest are built here, and listeners are
		// attached to every dialog returned.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null){
			switch(id){
			case DIALOG_STATE_SELECT:        		
				StateSelectDialog ad = new StateSelectDialog(this);
				if (state != null)
					ad.setSelectedState(state.getCode());
				dialog = ad;
				break;
				
			case DIALOG_CELL_RECENT:
				// All picker dialogs are RadioDialogs told apart only by their title resource,
				// which onDismiss compares to route the choice.
				dialog = new RadioDialog(this, R.string.dt_recent_cell_ids);
				break;
				
			case DIALOG_CALENDAR_LOCATION:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_loc);
				break;

			case DIALOG_CALENDAR_TITLE:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_tit);
				break;

			case DIALOG_WIFI_MAC:
				dialog = new RadioDialog(this, R.string.dialog_title_wifi_mac);
				break;

			case DIALOG_WIFI_SSID:
				dialog = new RadioDialog(this, R.string.dialog_title_wifi_ssid);
				break;

			case DIALOG_BT_DEVICE_NAME:
				dialog = new RadioDialog(this, R.string.dialog_title_bt_name);
				break;

			case DIALOG_BT_DEVICE_ADDRESS:
				dialog = new RadioDialog(this, R.string.dialog_title_bt_address);
				break;
				
			case DIALOG_CALENDAR:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_cal);
				break;
			}
		}
		attachDialogListeners(dialog);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return super.addMenuItems(menu, R.string.eventedit_menu_help);
	}

	@Override
	public void onDismiss(DialogInterface di) {
		Class diClass = di.getClass();

		// The cancelled flag is cleared here so the next dismissal is handled normally.
		if (cancelled){
			cancelled = false;
			if (state == null)
				finish();
			return;
		}
		
		if (ContactPicker.isContactDialog(di)){
			ContactPicker.onPickerOption(this, di, editTexts[pendingDialogId]);
		}else if (!super.onVariableSelected(di, state)){
			if (diClass == StateSelectDialog.class){
				int code = ((StateSelectDialog)di).getSelectedState();
				if (code != -1){
					setWindowOption(true);
					// A new state is built when none exists; otherwise the existing one is reset
					// to the new code, and all rows are rebuilt.
					if (state == null)
						state = new TaskerStateContext(code);
					else
						state.resetCode(code);
					if (code == 5)
						TipCounter.countTip(this, 0, R.string.tip_calendar_entry_values, 1);
					setUIFromAction(-1);
				}
			}else if (diClass == RadioDialog.class){
				RadioDialog rd = (RadioDialog)di;
				int index = rd.getSelected();
				if (index == -1)
					; // user cancelled
				else{
					int resTitle = rd.getTitle();
					String resTitleString = rd.getSelectedItem();
					if (resTitle == R.string.dialog_title_calendar_loc ||
						resTitle == R.string.dialog_title_calendar_tit){
						editTexts[pendingDialogId].setText(resTitleString);
					}else if (resTitle == R.string.dt_recent_cell_ids){
						// The second space-separated token of the chosen item is taken as the cell
						// key and added with a count of 0; for "a b c" the key is "b".
						String[] bits = resTitleString.split(" ");
						String sig = bits[1];
						putValue(sig, 0);
						writeCellsToText();
					}else if (resTitle == R.string.dialog_title_calendar_cal){
						// '/' separates calendars, so it can't appear in a name
						EditText editor = editTexts[pendingDialogId];
						if (editor.length() > 0)
							editor.append("/");
						// Runs of '/' in a calendar name become '+', so the appended name cannot
						// split the spec.
						String calName = resTitleString.replaceAll("/+", "+");
						editor.append(calName);
					}else if (resTitle == R.string.dialog_title_wifi_mac ||
							resTitle == R.string.dialog_title_wifi_ssid){
						// The index refers to the scanResults snapshot from which onPrepareDialog
						// built the items.
						ScanResult scanResult = (ScanResult)scanResults.get(index);
						editTexts[pendingDialogId].setText((resTitle == R.string.dialog_title_wifi_mac) ?
								scanResult.BSSID : scanResult.SSID);
					}else if (resTitle == R.string.dialog_title_bt_address){
						// The dialog lists getBondedDeviceNames(true, true), so picking by index
						// relies on each call returning devices in the same order.
						String[] devAddresses = BluetoothUtils.getBondedDeviceNames(false, true);
						editTexts[pendingDialogId].setText(devAddresses[index]);
					}else if (resTitle == R.string.dialog_title_bt_name){
						String[] devNames = BluetoothUtils.getBondedDeviceNames(true, false);
						editTexts[pendingDialogId].setText(devNames[index]);
					}
				}
			}else
				TaskerLog.error(LOG_TAG, "unknown dialog class dismissed");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// If validation fails, Back is consumed and the activity stays open. Otherwise the
			// done button is shown pressed and the key passes to the base class.
			if (!validateAndSave())
					return true;
			else
				doneButton.setPressed(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Stops the cell monitor and its wake lock when the activity leaves the foreground, and
		// unchecks the toggle to match.
		setMonitoring(false);
		grabButton.setChecked(false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// The base class and the contact picker may fully prepare the dialog, in which case
		// nothing more is done.
		if (super.applyDialogSetup(id, dialog, R.string.asset_file_userguide_activity_stateedit))
			return;

		if (ContactPicker.prepareDialog(resources, id, dialog))
			return;

		String[] items;
		int i;

		switch(id){
		case DIALOG_STATE_SELECT:
			((StateSelectDialog)dialog).bindAdapter();
			break;

		case DIALOG_CELL_RECENT:
			((RadioDialog)dialog).setItems(recentCellIds);
			break;

		case DIALOG_CALENDAR_LOCATION:
			// Calendar lists are fetched again at each showing, so they follow the current spec in
			// row 4.
			List events = CalendarMonitor.getEventLocations(getContentResolver(), getCalendarSpecText());
			((RadioDialog)dialog).setItems(events);
			break;

		case DIALOG_CALENDAR_TITLE:
			((RadioDialog)dialog).setItems(
				CalendarMonitor.getEventTitles(getContentResolver(), getCalendarSpecText()));
			break;

		case DIALOG_CALENDAR:
			((RadioDialog)dialog).setItems(CalendarMonitor.getCalendarNameMap(
					getContentResolver(), -1, true, true).keySet());
			break;

		case DIALOG_WIFI_MAC:
		case DIALOG_WIFI_SSID: {
			items = new String[scanResults.size()];
	    	for (i=0; i<scanResults.size(); i++){
	    		ScanResult sr = (ScanResult)scanResults.get(i);
	    		StringBuilder name = new StringBuilder();
	    		name.append(sr.SSID).append("\n");
	    		name.append("Mac: ").append(sr.BSSID).append("\n");
	    		name.append("Frequency: ").append(sr.frequency).append("\n");
	    		name.append("Cap: ").append(sr.capabilities).append("\n");

	    		// calculateSignalLevel with 10 levels maps the RSSI to a value from 0 to 9.
	    		name.append("Signal: " + WifiManager.calculateSignalLevel(sr.level,10));
	    		items[i] = name.toString();
	    	}
	    	
	    	RadioDialog dia = ((RadioDialog)dialog);
	    	dia.setItems(items);
	    	dia.setDividerSize(4);
	    	break;
		}
		
		case DIALOG_BT_DEVICE_NAME:
		case DIALOG_BT_DEVICE_ADDRESS:
			items = BluetoothUtils.getBondedDeviceNames(true, true);
			((RadioDialog)dialog).setItems(items);
			break;
			
		default:
			TaskerLog.error(LOG_TAG, "onPrepareDialog: bad dialog id: "+id);
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		// Mirrors the bar's progress into the value label of the matching row.
		int i;
		for (i=0; i<6; i++){
			if (seekBar.equals(seekBars[i])){
				int val = seekBar.getProgress();
				textViews[i].setText(Integer.toString(val));
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already called setWindowOption, so only later resumes call it again.
		if (!firstResume)
			setWindowOption(true);
		firstResume = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		// Nothing is saved before a state is chosen, which makes onCreate take its restore path
		// with no state.
		if (state != null)
			bundle.putBundle("tst", state.toBundle(0).getBundleData());
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
}

/*
 * Lets the user pick months and either weekdays or days of the month for a DayContext schedule,
 * using three grids backed by DaySelectAdapter. Index 0 of dayGrids and dayAdapters holds month
 * days and index 1 holds weekdays, and the spinner position chooses which of those two is visible,
 * while the month grid is left alone by the spinner. setSchedule must run after the views exist
 * and before getSchedule or a save, because it creates the adapters. Done or Back close the dialog
 * only when at least one month, weekday or month day is selected.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;

import net.ixletro.android.taskercupcake.R;

public class DaySelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private Context context;
	private GridView monthGrid;
	private GridView[] dayGrids;
	private DaySelectAdapter monthAdapter;
	private DaySelectAdapter[] dayAdapters;
	private DayContext schedule;
	private Spinner viewTypeSpinner;
	private Button buttonAllDays;
	private Button buttonNoDays;
	private Button buttonOddDays;
	private Button buttonDone;
	private Button buttonCancel;
	LayoutInflater inflater;

	public DaySelectDialog(Context c) {
		super(c);
		dayGrids = new GridView[2];
		dayAdapters = new DaySelectAdapter[2];
		context = c;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		inflater = LayoutInflater.from(context);

		initViews();
	}

	/**
	 * Works on the grid the spinner shows, clearing every position first; with odds true it then
	 * selects 1, 3, 5 and so on, otherwise 0, 2, 4.
	 */
	private void selectAlternate(boolean odds) {
		int index = getSelectedViewIndex();
		// clear all days, then select every second one
		for (int i = 0; i < dayAdapters[index].getCount(); i++)
			dayAdapters[index].setDay(i, false);

		int i;
		for (i = (odds ? 1 : 0); i < dayAdapters[index].getCount(); i += 2)
			dayAdapters[index].setDay(i, true);

		dayAdapters[index].notifyDataSetChanged();
	}

	// select or de-select all days in the current grid
	private void setDaysSelected(boolean select) {
		int index = getSelectedViewIndex();
		for (int i = 0; i < dayAdapters[index].getCount(); i++)
			dayAdapters[index].setDay(i, select);
		dayAdapters[index].notifyDataSetChanged();
		return;
	}

	// which set is shown 0 or 1
	private int getSelectedViewIndex() {
		return viewTypeSpinner.getSelectedItemPosition();
	}

	/**
	 * Returns true after dismissing when any of the three sets is non-empty; otherwise it shows an
	 * error and leaves the dialog open, which onKeyDown relies on.
	 */
	private boolean confirmSelection() {
		if (monthAdapter.getSelectedDays().size() > 0 ||
				dayAdapters[1].getSelectedDays().size() > 0 ||
				dayAdapters[0].getSelectedDays().size() > 0) {
			dismiss();
			return true;
		} else {
			TaskerUtils.showErrorRes(context, R.string.dayselect_err_nodata);
			return false;
		}
	}

	public void initViews() {
		setContentView(R.layout.dayselect);

		buttonDone = (Button) findViewById(R.id.button_done);
		buttonDone.setOnClickListener(this);

		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(this);

		buttonNoDays = (Button) findViewById(R.id.button_no_days);
		buttonNoDays.setOnClickListener(this);
		buttonAllDays = (Button) findViewById(R.id.button_all_days);
		buttonAllDays.setOnClickListener(this);
		buttonOddDays = (Button) findViewById(R.id.button_odd_days);
		buttonOddDays.setOnClickListener(this);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			context, R.array.dayselect_array_action_choices_day_view_type, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		viewTypeSpinner = ((Spinner) findViewById(R.id.day_view_type_spinner));
		viewTypeSpinner.setAdapter(adapter);
		viewTypeSpinner.setSelection(0, true);
		viewTypeSpinner.setOnItemSelectedListener(this);

		monthGrid = (GridView) findViewById(R.id.month_grid);
		monthGrid.setOnItemClickListener(this);

		dayGrids[1] = (GridView) findViewById(R.id.week_day_grid);
		dayGrids[1].setOnItemClickListener(this);

		dayGrids[0] = (GridView) findViewById(R.id.month_day_grid);
		dayGrids[0].setOnItemClickListener(this);

		return;
	}

	public void setSchedule(DayContext dc) {
		if (dc == null)
			schedule = new DayContext();
		else
			schedule = dc;

		monthAdapter = new DaySelectAdapter(this, 2, schedule.getMonths());
		monthGrid.setAdapter(monthAdapter);

		dayAdapters[1] = new DaySelectAdapter(this, 1, schedule.getWeekdays());
		dayGrids[1].setAdapter(dayAdapters[1]);

		dayAdapters[0] = new DaySelectAdapter(this, 0, schedule.getMonthDays());
		dayGrids[0].setAdapter(dayAdapters[0]);

		// Opens on the weekday view when the schedule has weekdays, and on month days otherwise.
		viewTypeSpinner.setSelection(schedule.getWeekdays().size() > 0 ? 1 : 0, true);
	}

	/**
	 * Copies the adapters' current selections into the held schedule and returns that same object,
	 * so callers see the edits made in the dialog.
	 */
	public DayContext getSchedule() {
		schedule.setSets(monthAdapter.getSelectedDays(),
				dayAdapters[1].getSelectedDays(),
				dayAdapters[0].getSelectedDays());

		return schedule;
	}

	/**
	 * Saves first because initViews replaces the content view with new grids that have no
	 * adapters; restoring then runs setSchedule, which builds fresh adapters from the saved
	 * selections.
	 */
	public void recreateViews() {
		Bundle bundle = onSaveInstanceState();

		initViews();

		onRestoreInstanceState(bundle);

		return;
	}

	public void onClick(View view) {
		if (buttonCancel.equals(view))
			cancel();
		else if (buttonDone.equals(view))
			confirmSelection();
		else if (buttonAllDays.equals(view))
			setDaysSelected(true);
		else if (buttonNoDays.equals(view))
			setDaysSelected(false);
		else if (buttonOddDays.equals(view))
			selectAlternate(getSelectedViewIndex() == 1);

		return;
	}

	public void onItemClick(AdapterView parent, View v,
			int position,
			long id) {
		// The clicked grid is matched by identity; any other parent is taken to be the month grid.
		if (parent == dayGrids[1]) {
			dayAdapters[1].toggleDay(position);
			dayAdapters[1].notifyDataSetInvalidated();
		} else if (parent == dayGrids[0]) {
			dayAdapters[0].toggleDay(position);
			dayAdapters[0].notifyDataSetInvalidated();
		} else {
			monthAdapter.toggleDay(position);
			monthAdapter.notifyDataSetInvalidated();
		}

		parent.setSelection(position);

		return;
	}

	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		// Position must be 0 or 1, since dayGrids holds two grids; 1 - position is then the grid
		// to hide.
		dayGrids[1 - position].setVisibility(View.INVISIBLE);
		dayGrids[position].setVisibility(View.VISIBLE);
		dayAdapters[position].notifyDataSetChanged();
		return;
	}

	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back with nothing selected is consumed so the dialog stays open; with a selection,
		// confirmSelection has already dismissed the dialog before the key goes on to the
		// superclass.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (!confirmSelection())
				return true;
			else {
				buttonDone.setPressed(true);
			}
		}

		return super.onKeyDown(keycode, event);
	}

	// saving
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Refreshes schedule from the adapters so that the packed copy stored under "sdsc" holds
		// the current selections.
		getSchedule();
		bundle.putBundle("sdsc", schedule.toBundle(0).getBundleData());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		setSchedule(new DayContext(new PackedObject(bundle.getBundle("sdsc"))));
		return;
	}
}

/*
 * Map screen for editing a location context: its point, its radius and whether GPS and/or network
 * positioning is used. A point is set either by long-pressing the map or by grabbing a live fix,
 * and the result is returned in the "scntxt" extra. onCreate loads the context being edited and a
 * list of other saved contexts, which are drawn as extra markers. locData is the shared state that
 * applyFix, saveRadius and saveUiState write into. Grab starts provider updates, and
 * onLocationChanged keeps the most accurate fix until its fix-count rules stop the search.
 * applyLocationFix then centres the map on that fix and picks a radius.
 */
package net.ixletro.android.taskercupcake;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.PackedObject;
import unnamed.TaskerUtils;
import unnamed.GeoPointListener;
import unnamed.GpsRequester;
import unnamed.StreetViewResetter;
import unnamed.LocationContext;
import unnamed.TaskerLog;
import unnamed.Action;
import unnamed.HtmlDialog;
import unnamed.TipCounter;
import unnamed.MapItemOverlay;

public class LocSelect extends MapActivity implements LocationListener,
	View.OnClickListener, AdapterView.OnItemSelectedListener,
		GeoPointListener {
	
	private LocationManager locationManager;
	private Button grabButton, cancelButton, doneButton;
	private Spinner radiusSpinner;
	private Resources res;
    private SharedPreferences prefs = null;
    private SharedPreferences statePrefs = null;
	private ToggleButton gpsToggle, netToggle, satelliteButton, streetButton;

	public MyMapView mapView;

	private Location lastLocation = null;

	/**
	 * Minimum number of non-improving fixes per provider, indexed like fixCounts (0 = gps, 1 =
	 * network); the network minimum of 0 means a network fix can end the search on its own.
	 */
	private static final int [] minFixCountVals = { 3, 0, };
	/**
	 * True only after this screen has switched GPS on through setGpsTaskEnabled, so that stopping
	 * knows to switch it off again.
	 */
	private boolean gpsActive = false;
	/**
	 * Names of the providers currently requested; an empty set means no grab is in progress, and
	 * onClick uses this to decide whether Grab starts or stops.
	 */
	private Set activeProviders = new HashSet();
	private int [] fixCounts = new int [] { 0, 0, };	// gps, net
	
	/**
	 * Other contexts passed in by the caller, drawn as extra markers.
	 */
	private Set savedItems = new HashSet();
	private LocationContext locData = null;

	/**
	 * Replaced by a new instance on each refreshOverlays call.
	 */
	MapItemOverlay overlay;
	
	private static final int menu_loc_dialog = 6;
	private static final int menu_background_data = 5;
	private static final int menu_dlg_loctears = 7;
	private static final int menu_help = 3;
	private static final int menu_dlg_userguide = 4;

	private static final int userguide_dialog_id = 1;
	private static final int loctears_dialog_id = 2;
	
	public static LocationManager getLocationManager(LocSelect parent) {
		return parent.locationManager;
	}

	/**
	 * Converts degrees to microdegrees by truncating casts, e.g. 51.5 becomes 51500000.
	 */
	private GeoPoint toGeoPoint (double latitude, double longitude) {
		return new GeoPoint
			((int) (latitude * 1000000), (int) (longitude * 1000000));
	}
	
	private void initOverlay() {
        Drawable marker=res.getDrawable(R.drawable.contextloc);
        overlay = new MapItemOverlay(locData, marker);
	}

	/**
	 * A null location means no fix arrived, and nothing happens. For example, with radius values
	 * of 100, 200 and 500 and an accuracy of 150 m, 100 fails the 200 floor and 200 is under 300,
	 * so 500 is chosen. The loop stops before the last index, so the largest radius is the
	 * fallback.
	 */
	private void applyLocationFix(Location loc) {
		if (loc != null) {
			TaskerUtils.showMessage(this, 
					"Fix Accuracy: " + loc.getAccuracy() + "m (" + loc.getProvider() + ")");
			applyFix(toGeoPoint(loc.getLatitude(), loc.getLongitude()), true);
			int [] radii = res.getIntArray(R.array.loc_radius_values);
			// first radius of at least 200 and 2x accuracy, else the last one
			int ri;
			for (ri = 0; ri < radii.length - 1; ri++) {
				if (radii[ri] >= 200 && radii[ri] >= loc.getAccuracy() * 2)
					break;
			}
			radiusSpinner.setSelection(ri);
		}
	}
	
    /**
     * removeOverlay must run before refreshOverlays, because refreshOverlays replaces the overlay
     * field; removing afterwards would target the new object and leave the old markers on the map.
     * The map only animates when both coordinates are non-zero.
     */
    private void applyFix(GeoPoint pt, boolean clearOverlay) {
    	try {
	    	locData.setLatitude(((double)(pt.getLatitudeE6())) / 1E6);
	    	locData.setLongitude(((double)(pt.getLongitudeE6())) / 1E6);

	    	if (clearOverlay)
	    		removeOverlay();
	    	refreshOverlays();

	    	OverlayItem item =
	    		new OverlayItem(pt, locData.hasContextName() ? locData.getContextName() : "", "");
	    	overlay.addOverlayItem(item);
	    	addOverlay();

	    	if (locData.getLatitude() != 0 && locData.getLongitude() != 0)
		    	animateMapTo(pt);
    	} catch (Exception e) {
    		TaskerUtils.showError(this, "get fix: " + e.toString());
    	}
    }

	/**
	 * Each string is unpacked through PackedObject; a null list leaves savedItems empty.
	 */
	private void loadSavedItems(List items) {
		if (items != null)
			for (int i = 0; i < items.size(); i++) {
				LocationContext lc = new LocationContext
					(new PackedObject((String) items.get(i)));
				savedItems.add(lc);
			}
	}

	/**
	 * A provider's toggle is hidden when the location manager lacks that provider; onCreate checks
	 * this visibility to decide whether the screen can work at all.
	 */
	private void bindViews() {
		mapView = (MyMapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setLongPressListener(this);

		radiusSpinner = (Spinner) findViewById(R.id.radius_spinner);
		radiusSpinner.setOnItemSelectedListener(this);
		
		gpsToggle = (ToggleButton) findViewById(R.id.button_gps);
		TaskerUtils.setVisible(gpsToggle, locationManager.getAllProviders().contains("gps"));
		netToggle = (ToggleButton) findViewById(R.id.button_net);
		TaskerUtils.setVisible(netToggle, locationManager.getAllProviders().contains("network"));
		grabButton = (Button) findViewById(R.id.button_grab);
		grabButton.setOnClickListener(this);
		satelliteButton = (ToggleButton) findViewById(R.id.button_satellite);
		satelliteButton.setOnClickListener(this);
		streetButton = (ToggleButton) findViewById(R.id.button_street);
		streetButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
	}

	/**
	 * An OutOfMemoryError while animating is reported as a warning instead of ending the activity.
	 */
	private void animateMapTo (GeoPoint pt) {
		try {
			mapView.getController().animateTo(pt);
		} catch (OutOfMemoryError e) {
			TaskerUtils.showWarningRes(this, R.string.oom);
		} catch (Exception e) {
			TaskerUtils.showWarning(this, "animating map: " + e.toString());
		}
	}

	/**
	 * Runs a one-action macro whose boolean argument carries the requested state. gpsActive is set
	 * whatever the macro's outcome.
	 */
	private void setGpsTaskEnabled(boolean enabled) { 
		Action gpsEnableAction = new Action(332);
		gpsEnableAction.setArgBoolean(0, enabled);
		Action [] gpsTask = new Action [] { gpsEnableAction, };
		ExecuteService.runMacro(this, gpsTask, true);
		gpsActive = enabled;
	}
	
	/**
	 * The spinner position indexes loc_radius_values, so the spinner entries must stay in the same
	 * order as that array.
	 */
	private void saveRadius() { 
		int[] rarray = res.getIntArray(R.array.loc_radius_values);
		locData.setRadius(rarray[radiusSpinner.getSelectedItemPosition()]);
	}
	
    /**
     * Saved items whose name matches the edited context are skipped so that it isn't drawn twice.
     * Unnamed items, or any item when locData is unnamed, are always drawn.
     */
    private void refreshOverlays() {
    	initOverlay();
    	
    	for (Iterator itt = savedItems.iterator(); itt.hasNext(); ) {    	
    		LocationContext item = (LocationContext) itt.next();
    		GeoPoint itemPt = toGeoPoint(item.getLatitude(), item.getLongitude());
    		if (!locData.hasContextName() || !item.hasContextName() ||
    			!locData.getContextName().equals(item.getContextName()))
    			overlay.addOverlayItem(new OverlayItem
    				(itemPt, item.hasContextName() ? item.getContextName() : "", ""));
    	}
    }
    
    /**
     * An empty overlay is never added, which keeps removeOverlay's size check consistent with what
     * is on the map.
     */
    private void addOverlay() {
		if (overlay.size() > 0)
			mapView.getOverlays().add(overlay);
	}

    private void removeOverlay() {
		if (overlay.size() > 0)
			mapView.getOverlays().remove(overlay);
	}

	private void returnResult() {
		Intent i = new Intent();
		PackedObject b = locData.toBundle(0);
		i.putExtra("scntxt", b.getBundleData());
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Clearing activeProviders puts Grab back into start mode for the next click.
	 */
	private void stopLocationUpdates() {
		grabButton.setText(R.string.locselect_button_label_grab);

		if(locationManager != null)
			locationManager.removeUpdates(this);
		activeProviders.clear();

		if (gpsActive)
			setGpsTaskEnabled(false);
	}

	/**
	 * Resets lastLocation and both fix counts so a new grab never compares against an old fix.
	 */
	private void startLocationUpdates() {
		if (locationManager == null) {
			TaskerUtils.showErrorRes(this, R.string.err_no_location_manager);
		} else {
			activeProviders.clear();
			lastLocation = null;
			fixCounts[0] = 0;
			fixCounts[1] = 0;

			if (gpsToggle.isChecked()) {
				boolean delayToAllowGpsActivation = false;
				// When the gps provider is off, GPS is switched on through the task. The request
				// is then posted 800 ms later to give it time to activate; gps still counts as
				// active at once.
				if (!locationManager.isProviderEnabled("gps")) {
					delayToAllowGpsActivation = true;
					setGpsTaskEnabled(true);
				}
				Runnable runnable = new GpsRequester(this);
				if (delayToAllowGpsActivation)
					gpsToggle.postDelayed(runnable, 800);
				else
					runnable.run();
				activeProviders.add("gps");
			}
			// Network is only requested when its provider is enabled and the device has
			// connectivity.
			if (netToggle.isChecked() && locationManager.isProviderEnabled("network") && TaskerUtils.hasNetwork(this, -1)) {
				locationManager.requestLocationUpdates("network", 0, 0, this);
				if (!activeProviders.contains("gps"))
					TaskerUtils.showToast(this, "Asking network provider only...");
				activeProviders.add("network");
			}

			// If no provider could be started, the button keeps its Grab label and activeProviders
			// stays empty.
			if (activeProviders.size() == 0)
				TaskerUtils.showError(this, "No location providers enabled and available");
			else
				grabButton.setText(R.string.button_label_stop);
		}		
	}

	private boolean trySaveAndFinish() {
		boolean done = saveUiState(true);
		if (done) returnResult();
		return done;
	}

    @Override
	public void onPointChanged(GeoPoint pt) {
		if (prefs.getBoolean("sHapt", true))
			mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    	applyFix(pt, true);
	}

    /**
     * src only decides where the map animates to; the toggles, radius and marker all come from
     * locData. With zoom true, applyFix runs without clearing the overlay.
     */
    public void updateFromData(LocationContext src, boolean zoom) {
		gpsToggle.setChecked(locData.isUseGps());
		netToggle.setChecked(locData.isUseNetwork());

		radiusSpinner.setSelection(TaskerUtils.indexOfInt
				((int) locData.getRadius(), res.getIntArray(R.array.loc_radius_values)));

		if (src.getLatitude() != 0 || src.getLongitude() != 0)
			animateMapTo(toGeoPoint(src.getLatitude(), src.getLongitude()));

		applyFix(toGeoPoint(locData.getLatitude(), locData.getLongitude()), !zoom);
    }
	
	/**
	 * Copies the toggles and radius into locData and reports whether locData.isEnabled() holds,
	 * showing an error when it does not.
	 */
	public boolean saveUiState(boolean complain) {
		locData.setUseGps(gpsToggle.isChecked());
		locData.setUseNetwork(netToggle.isChecked());
		saveRadius();
		// need at least one provider
		boolean isValid = locData.isEnabled();
		if (!isValid)
			TaskerUtils.showErrorRes(this, R.string.err_no_location_provider);
		
		return isValid;
	}
	
	@Override
	protected boolean isRouteDisplayed() { return false; }

	@Override
	public void onClick(View view) {
		// Grab doubles as Stop: with no active providers it starts updates, otherwise it stops
		// them and applies the best fix so far.
		if (grabButton.equals(view)) {
			if (activeProviders.size() == 0) {
				if (gpsToggle.isChecked() && !TaskerUtils.hasNetwork(this, -1))
					TaskerUtils.showWarningRes(this, R.string.warn_gps_bug_no_network);
				startLocationUpdates();
			} else {
				stopLocationUpdates();
				applyLocationFix(lastLocation);
			}
		} else {
			if (cancelButton.equals(view)) {
				finish();
			} else {
				if (doneButton.equals(view)) {
					trySaveAndFinish();
				} else {
					if (satelliteButton.equals(view)) {
						// Satellite and street view states are persisted under "ssen" and "sven"
						// and restored in onCreate.
						boolean state = satelliteButton.isChecked();
						mapView.setSatellite(state);
				        SharedPreferences.Editor prefsEd = statePrefs.edit();
				        prefsEd.putBoolean("ssen", state).commit();
					} else {
						if (streetButton.equals(view)) {
							boolean state = streetButton.isChecked();
						        SharedPreferences.Editor prefsEd = statePrefs.edit();
						        prefsEd.putBoolean("sven", state).commit();

							mapView.setStreetView(state);
							// When street view is switched on, a StreetViewResetter is scheduled
							// on the map view 5000 ms later.
							if (state) {
								Runnable resetter = new StreetViewResetter(this);
								mapView.postDelayed(resetter, 5000);
							}
						}

					}
				}
			}
		}
	}

    @Override
  public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Cancelled is the default result, so Cancel and every early finish return no data.
        setResult(RESULT_CANCELED);

        res = getResources();
        prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", MODE_PRIVATE);
        statePrefs = getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.locselect);

        if (locationManager == null) {
        	TaskerUtils.showToastRes(this, R.string.err_no_location_manager);
        	finish();
        } else {
	        bindViews();

	        // Both toggles are hidden only when the device has neither provider.
	        if (gpsToggle.getVisibility() == View.GONE && netToggle.getVisibility() == View.GONE) {
	        	TaskerUtils.showMessageRes(this, R.string.err_no_location_providers);
	        	finish();
	        } else {

	        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);

	        boolean sateState = statePrefs.getBoolean("ssen", false);
	        mapView.setSatellite(sateState);
	        satelliteButton.setChecked(sateState);

	        boolean svState = statePrefs.getBoolean("sven", false);
	        mapView.setStreetView(svState);
	        streetButton.setChecked(svState);

	        Bundle cntxData = null;
	        List items = null;
	
	        // A fresh start reads the caller's intent extras; a recreated activity reads the keys
	        // written by onSaveInstanceState.
	        if (bundle == null) {
	        	Intent intent = getIntent();
	        	cntxData = intent.getBundleExtra("scntxt");
	        	items = intent.getStringArrayListExtra("olcntxt");
	        } else {
	        	cntxData = bundle.getBundle("tloc");
	        	items = bundle.getStringArrayList("oloc");
	        }

	        loadSavedItems(items);

	        if (cntxData == null)
	        	locData = new LocationContext();
	        else
	        	locData = new LocationContext(new PackedObject(cntxData));

   	    	// Restores the toggles, radius and marker for the loaded context and zooms the map to
   	    	// it.
   	    	updateFromData(locData, true); 

   	    	// Warns when there is no network or background data is off.
   	    	if( !TaskerUtils.hasNetwork(this, -1))
   	    		TaskerUtils.showWarningRes(this, R.string.warn_no_network_for_maps);
   	    	else {
   	    		ConnectivityManager cManager =
   	    			(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
   	    		if (cManager != null && !cManager.getBackgroundDataSetting())
   	    			TaskerUtils.showWarningRes(this, R.string.warn_no_background_data);
   	    	}

	        TipCounter.countTip(this, 0, R.string.tip_loctears, 1);
	        }
        }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
	   Dialog dlg;
	   // Both dialog ids share an HtmlDialog; the page to show is chosen in onPrepareDialog.
	   switch (id) {
	   case userguide_dialog_id:
	   case loctears_dialog_id:
		   dlg = new HtmlDialog(this, 0);
		   break;
	   default:
		   dlg = null;
	   }
	   return dlg;
   }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, menu_loc_dialog, 0, R.string.menu_loc_dialog)
		.setIcon(android.R.drawable.ic_menu_manage);		
		menu.add(0, menu_background_data, 0, R.string.menu_background_data)
		.setIcon(android.R.drawable.ic_menu_manage);		
		menu.add(0, menu_dlg_loctears, 0, R.string.menu_label_loctears)
		.setIcon(android.R.drawable.ic_menu_mapmode);		
		menu.add(0, menu_dlg_userguide, 0, R.string.eventedit_menu_help)
		.setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, menu_help, 0, R.string.menu_label_userguide)
		.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		return true;
	}

	@Override
    public void onItemSelected
	(AdapterView parent, View v, int position, long id) {
		if (parent.equals(radiusSpinner)) {
			saveRadius();
		}
		mapView.invalidate();
   	}
        
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) { 
		// Back saves and finishes like Done. If validation fails, the key is consumed so the
		// screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (!trySaveAndFinish()) return true;
				else doneButton.setPressed(true);
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Example with both providers active: the first network fix is always better than none, so its
	 * count stays 0 and the network minimum is met. The search continues until GPS has reached 3
	 * non-improving fixes. With only the network active, the first fix ends the search.
	 */
	@Override
    public void onLocationChanged(Location loc) {
	    float newAccuracy = loc.getAccuracy();

	 	String provider = loc.getProvider();
	 	// Any provider other than "gps" is counted in the network slot.
	 	int providerIdx = provider.equals("gps") ? 0 : 1;
   		int p = 1-providerIdx;

   		boolean gotBetter = (lastLocation == null) || (newAccuracy < lastLocation.getAccuracy());

   		// only include fixes only if they are better than the previous (or we don't have one)
   		if (gotBetter)
   			lastLocation = loc;
   		else
   			fixCounts[providerIdx]++;

	    // terminate updates once this provider has reached its minimum fix count and:
	    // the fix is from GPS
	    // or only one provider is active
	    // or the other provider has also reached its minimum fix count

	    if ( fixCounts[providerIdx] >= minFixCountVals[providerIdx] &&
	 	    (provider.equals("gps") || activeProviders.size() == 1  || fixCounts[p] >= minFixCountVals[p])
	    ) {
	    	stopLocationUpdates();
	  		applyLocationFix(lastLocation);
	    }
   }  

    @Override
	public void onNothingSelected(AdapterView parent) {
   	}

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
   		int opt = item.getItemId();
   		switch (opt) {
   		case menu_help:
   			TaskerUtils.startUserGuide(this, 0);
   			break;
   		case menu_dlg_userguide:
   			showDialog(userguide_dialog_id);
   			break;
   		case menu_loc_dialog:
   		case menu_background_data:
   			Intent intent = new Intent((opt == menu_loc_dialog) ?
					Settings.ACTION_LOCATION_SOURCE_SETTINGS :
					Settings.ACTION_SYNC_SETTINGS);
   			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (!TaskerUtils.startActivityWrapper(this, intent))
				TaskerUtils.showErrorRes(this, R.string.err_sync_setting_not_available);
   			break;
   		case menu_dlg_loctears:
   			showDialog(loctears_dialog_id);
   			break;
   		default :
   			rc = false;
   		}
   		return rc;
   		}

	@Override
	public void onPause() {
		// Turns GPS off and stops updates so that providers are not left running while the screen
		// is hidden.
		if(gpsActive) setGpsTaskEnabled(false);
		stopLocationUpdates();
		super.onPause();
	}

	@Override
	public void onProviderDisabled(String provider) {
   	}

	@Override
	public void onProviderEnabled(String provider) {
   	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case userguide_dialog_id:
			((HtmlDialog) dialog).loadPage(R.string.asset_file_userguide_activity_locselect);
			break;
		case loctears_dialog_id:
			((HtmlDialog) dialog).loadPage(R.string.asset_file_userguide_loctears);
			break;
		default:
			TaskerLog.error("LocSelect", "onPrepareDialog: bad dialog id: " + id);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The other contexts are copied from the intent each time. "tloc" is only written when the
		// state is valid; otherwise recreation starts from an empty LocationContext.
		savedInstanceState.putStringArrayList
			("oloc", getIntent().getStringArrayListExtra("olcntxt"));
		if (saveUiState(false)) {
			savedInstanceState.putBundle
				("tloc", locData.toBundle(0).getBundleData());
		}
	}
	  
	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
		
   	}
}

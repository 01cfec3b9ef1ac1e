/*
 * Resolves %NAME variables on Android. A fixed table maps numeric codes to built-in names, and
 * computeVariableValue works out each built-in's current value from system services,
 * MonitorService state or the clock. Any other name falls back to a private SharedPreferences
 * file, which storeVariable and clearStoredVariable edit. replaceVariables finds names in text
 * with a regex and splices in their values, leaving unresolved names in place or writing "0". The
 * location update methods compare each new fix with the last one held in static fields and
 * announce changed variables through intents forwarded by MonitorService, while action arguments
 * are scanned to record which monitor-backed codes are referenced.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixletro.android.taskercupcake.BluetoothAdapterReflect;
import net.ixletro.android.taskercupcake.MonitorService;
import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.ReceiverStaticInternal;

/**
 * All members are static, so the cached fixes, the needed-monitor set and the signature result are
 * shared by every caller in the process; many methods are static synchronized and so serialize on
 * the class lock.
 */
public class TaskerVariables {
	
  /**
   * The sigil that starts every variable name; each entry in variableNames and every match of
   * variablePattern begins with it.
   */
  public static final char percentChar = "%".charAt(0) ;

  /**
   * Position in this array is the variable code used throughout the class: the VARCODE constants,
   * monitorCodes, fullNameIndexes, isSmsReceiveCode, isSignalVariableCode and isVariableSupported
   * all hard-code these positions, so inserting or reordering an entry shifts every code after it.
   * For example %LAPP sits at 26 and %WIN at 62, the last position.
   */
  private static final String [] variableNames = { "%AIR","%BATT","%BLUE","%BRIGHT","%CELLID","%CELLSIG","%CELLSRV",
	  "%CLIP","%CDATE","%CNAME","%CNUM","%CTIME","%DATE","%DAYM","%DAYW","%EFROM","%ECC","%ESUBJ","%EDATE","%ETIME",
	  "%MEMF","%GPS","%HTTPR","%HTTPD","%HTTPL",
	  "%KEYG",
	  "%LAPP",
	  "%FOTO","%LIGHT",
	  "%LOC","%LOCACC","%LOCALT","%LOCSPD","%LOCTMS","%LOCN","%LOCNACC","%LOCNTMS",
	  "%MTRACK",
	  "%PACTIVE","%PENABLED",
	  "%SCREEN","%SILENT",
	  "%SMSRF","%SMSRN","%SMSRB","%SMSRD","%SMSRT",
	  "%SPEECH",
	  "%QTIME","%TIME","%TIMES","%UPS",
	  "%VOLA","%VOLC","%VOLD","%VOLM","%VOLN","%VOLR","%VOLS",
	  "%WIFII","%WIFI","%WIMAX","%WIN" } ;

  // indexes into variableNames
  private static final int VARCODE_AIRPLANE = 0;
  /**
   * Each constant must equal the position of its name in variableNames, because getVariableName
   * turns the code back into that string.
   */
  private static final int VARCODE_BATTERY = 1;
  private static final int VARCODE_BLUE_ENABLED = 2;
  private static final int VARCODE_BRIGHTNESS = 3;
  private static final int VARCODE_CELL_ID = 4;
  private static final int VARCODE_CELL_STRENGTH = 5;
  private static final int VARCODE_CELL_SERVICE = 6;
  private static final int VARCODE_CLIPBOARD = 7;
  private static final int VARCODE_DATE = 12;
  private static final int VARCODE_DAY_MONTH = 13;
  private static final int VARCODE_DAY_WEEK = 14;
  private static final int VARCODE_AVAIL_RAM = 20;
  private static final int VARCODE_GPS = 21;
  private static final int VARCODE_KEYGUARD = 25;
  private static final int VARCODE_PREVIOUS_APP = 26;
  private static final int VARCODE_CAM = 27;
  private static final int VARCODE_LOCATION = 29;
  private static final int VARCODE_LOCATION_ACCURACY = 30;
  private static final int VARCODE_LOCATION_ALTITUDE = 31;
  private static final int VARCODE_LOCATION_SPEED = 32;
  private static final int VARCODE_LOCATION_FIX_TIME = 33;
  private static final int VARCODE_LOCATION_NET = 34;
  private static final int VARCODE_LOCATION_NET_ACCURACY = 35;
  private static final int VARCODE_LOCATION_NET_FIX_TIME = 36;
  private static final int VARCODE_SCREEN = 40;
  private static final int VARCODE_SILENT = 41;
  private static final int VARCODE_TIME = 49;
  private static final int VARCODE_TIMES = 50;
  private static final int VARCODE_UPS = 51;
  private static final int VARCODE_WIFI_INFO = 59;
  private static final int VARCODE_WIFI_ENABLED = 60;
  private static final int VARCODE_WIMAX_ENABLED = 61;

  // variable codes whose values come from a monitor
  private static int [] monitorCodes = { 4, 5, 6, 42, 43, 44, 45, 46, 10, 9, 8, 11, 26, 28, 62 } ;

  /**
   * Holds variable codes, which are positions in variableNames, of variables that also have an
   * entry in the resource array variable_names_full. The list order, filled in the static block
   * below, decides which index getFullVariableName accepts.
   */
  private static List fullNameIndexes ;

  /**
   * Maps each %VOLx name to the stream id passed to AudioManager.getStreamVolume. Values are
   * distinct, which lets getVolumeVariableName invert the map with a linear search.
   */
  private static final Map volumeStreams = new HashMap();

  /**
   * Only the upper bound is checked: a code past the end logs an error and yields the placeholder
   * "%UNKNOWNVAR", so callers must pass a non-negative code.
   */
  public static String getVariableName(int code) {

	  if (code >= variableNames.length) {
		  TaskerLog.error("Variables", "variable index " + code + " too large");
		  return "%UNKNOWNVAR";
	  }

      return variableNames[code];
  }
	
  static {
	  // Keys must match the volume names in variableNames exactly, since computeVariableValue
	  // sends any key found here to its volume branch.
	  volumeStreams.put("%VOLA",AudioManager.STREAM_ALARM);
	  volumeStreams.put("%VOLC",AudioManager.STREAM_VOICE_CALL);
	  volumeStreams.put("%VOLM",AudioManager.STREAM_MUSIC);
	  volumeStreams.put("%VOLN",AudioManager.STREAM_NOTIFICATION);
	  volumeStreams.put("%VOLR",AudioManager.STREAM_RING);
	  volumeStreams.put("%VOLS",AudioManager.STREAM_SYSTEM);
	  // %VOLD maps to a raw stream id rather than an AudioManager constant. If the device lacks
	  // that stream, the IllegalArgumentException catch in computeVariableValue logs it and the
	  // filler is kept.
	  volumeStreams.put("%VOLD",8);	  
  }


  /**
   * Hold the previous fixes seen by updateGpsLocation and updateNetworkLocation. Null means no fix
   * yet, or the last lookup returned null, so the next real fix is treated as the first.
   */
  private static Location lastGpsFix = null;
  private static Location lastNetworkFix = null;
  
  // offset added to GPS fix times to get UTC, MAX_VALUE until known
  private static volatile long gpsTimeOffset = Long.MAX_VALUE;


  /**
   * Matches % followed by at least three word characters, where neither the first nor the last is
   * an underscore; \w already covers digits. "%BATT" matches and "%AB" is too short. In "%MY_VAR_"
   * the match backtracks to "%MY_VAR".
   */
  private static Pattern variablePattern = 
	  Pattern.compile("%[\\w&&[^_]][\\w\\d]+[\\w\\d&&[^_]]", 0) ;

  /**
   * Holds boxed variable codes referenced by scanned action text. noteMonitoredVariables fills it,
   * clearNeededMonitors empties it, and getNeededMonitors hands it out by reference.
   */
  private static Set neededMonitors = new HashSet();
  /**
   * Caches the result of isSignatureValid; it stays null until the first call computes it.
   */
  private static Boolean signatureValid = null;

  // ---------------------------------------------------------------------

  static {
	  // Order matters, because getFullVariableName(i) reads the i-th element. Placing 60 (%WIFI)
	  // before 52 to 58 (the volume names) means index 18 maps to %WIFI.
	  fullNameIndexes = new ArrayList();
	  fullNameIndexes.add(0); 
	  fullNameIndexes.add(2); 
	  fullNameIndexes.add(4);
	  fullNameIndexes.add(5); 
	  fullNameIndexes.add(6);
	  fullNameIndexes.add(28);
	  fullNameIndexes.add(29);
	  fullNameIndexes.add(30);
	  fullNameIndexes.add(31);
	  fullNameIndexes.add(32);
	  fullNameIndexes.add(33);
	  fullNameIndexes.add(34);
	  fullNameIndexes.add(35);
	  fullNameIndexes.add(36);
	  fullNameIndexes.add(38);
	  fullNameIndexes.add(39);
	  fullNameIndexes.add(40);
	  fullNameIndexes.add(41);
	  fullNameIndexes.add(60);
	  fullNameIndexes.add(52);
	  fullNameIndexes.add(53);
	  fullNameIndexes.add(54);
	  fullNameIndexes.add(55);
	  fullNameIndexes.add(56);
	  fullNameIndexes.add(57);
	  fullNameIndexes.add(58);
  }
  
  public static final String [] getFullVariableNames(Resources r) {
      // Assumes variable_names_full runs parallel to variableNames, since the same stored codes
      // index both arrays. The result holds only the selected entries, in list order.
      String [] fullSet = r.getStringArray(R.array.variable_names_full);
	  String [] r2 = new String[fullNameIndexes.size()] ;
	  for (int i=0; i<fullNameIndexes.size(); i++) {
		  r2[i] = fullSet[ (Integer) (fullNameIndexes.get(i)) ];
	  }
	  return r2;
  }

  public static final String getFullVariableName(int index) {
	  // index is a position in fullNameIndexes, not a variable code; a value outside the list
	  // makes List.get throw.
	  return getVariableName((Integer) (fullNameIndexes.get(index)));
  }

  public static boolean hasFullName(String s) {
	  // An unknown name gives -1 from indexOfVariable, which is never in the list, so the answer
	  // is false.
	  return fullNameIndexes.contains(indexOfVariable(s));
  }

  // ---------------------------------------------------------------------

  public static synchronized String replaceVariables(Context context, String s, boolean fillerZero) {
	  // Null or empty input comes back unchanged. Otherwise text between matches is copied
	  // verbatim and each match is replaced by evaluateVariable's result. Example: "Batt %BATT
	  // now" with a battery of 57 gives "Batt 57 now", while a "%FOO" with nothing stored stays
	  // "%FOO", or becomes "0" when fillerZero is true.
	  String result;
		
	  if (TextUtils.isEmpty(s)) {
		  result = s;
	  } else {
	      Matcher m = variablePattern.matcher(s) ;
	      StringBuilder sb = new StringBuilder();

	      int lastEnd = 0, nextStart;
	
	      // Matches do not overlap and lastEnd moves past each one, so substituted values are
	      // never rescanned; a value that itself contains "%OTHER" is left as literal text.
	      while (m.find()) {
	    	  nextStart = m.start();
	
	    	  // copy everything up to the variable we found
	    	  sb.append(s.substring(lastEnd,nextStart));
	
	    	  String varName = m.group();
	    	  String varValue = evaluateVariable(context, varName);
	    	  // Null and empty both count as missing, so a stored variable whose value is "" shows
	    	  // as its own name, or as "0".
	    	  if ((varValue != null) && (!varValue.equals(""))) {
	    		  sb.append(varValue);
	    	  } else {
	    		  // no value for variable, leave as is
	    		  sb.append(fillerZero ? "0" : varName);
	    	  }
	
	    	  lastEnd = m.end();  
	      }
	
	      // append remaining string content
	      sb.append(s.substring(lastEnd,s.length()));
	
	      TaskerLog.debug("Variables", "|" + s + "| -> |" + sb.toString() + "|");
	
	      result = sb.toString();
	 	  
	  }
	  
	  return result;
  }

  public static synchronized String getVariableValue(Context context, String key) {
	  // The key is treated as a template: a bare name such as "%BATT" yields its value, and any
	  // surrounding text passes through unchanged.
	  return replaceVariables(context, key, false);
  }
  
  public static synchronized String getStoredValue(Context context, String key, String def) {
	  // All stored values live in one private preferences file, shared by the get, store, clear
	  // and dump methods; def is returned when the key is absent.
	  return getVariablePreferences(context).getString(key, def);
  }
  
  public static synchronized boolean hasStoredVariable(Context context, String key) {
	  return getVariablePreferences(context).contains(key);
  }

  private static SharedPreferences getVariablePreferences(Context cx) {
	  return cx.getSharedPreferences("net.ixletro.android.tasker.varry",
              Context.MODE_PRIVATE);
  }
  
  public static synchronized String getStoredVariable(Context context, String key) {
	  // Uses "" as the default, so an absent key and an empty stored value look the same to
	  // callers.
	  return getStoredValue(context, key, "");
  }

  /** lists stored variables that are not built-in ones */
  public static synchronized String dumpStoredVariables(Context context) {
	  // Skips entries whose key is a built-in name. Each remaining entry is written as "key:
	  // value" on its own line, in the map's iteration order, with the value in its string form.
	  SharedPreferences p = getVariablePreferences(context);
	  StringBuilder sb = new StringBuilder(1024);
	  for (Map.Entry entry : p.getAll().entrySet()) {
		  String key = (String) entry.getKey();
		  if (!isVariableName(key)) {
			  sb.append(key).append(": ").append(entry.getValue()).append("\n");
		  }
	  }
	  return sb.toString();
  }

  public static Set getNeededMonitors() {
      // Returns the live set, not a copy, so callers see later additions and clears.
      return neededMonitors;
  }
  
  public static synchronized void updateGpsLocation(Context context) {
	  // A null result is only logged, but it still overwrites lastGpsFix below, so the next real
	  // fix is announced as if it were the first.
	  Location fix = LocationContext.getLastFix(context, LocationManager.GPS_PROVIDER);
	  if (fix == null) {
		  TaskerLog.debug("Variables", "got null fix from location manager for GPS");
	  } else {
		  // On a first fix, %LOC and %LOCACC are broadcast, plus %LOCALT and %LOCSPD only when the
		  // fix carries them; %LOCTMS is not announced in this case.
		  if (lastGpsFix == null) {
			  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION);
			  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_ACCURACY);
			  if (fix.hasAltitude())
				  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_ALTITUDE);
			  if (fix.hasSpeed())
				  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_SPEED);
		  } else {
			  // A fix with the same timestamp counts as the same fix and nothing is broadcast,
			  // even if other fields differ. A new timestamp always announces %LOCTMS, then each
			  // field that differs by exact equality.
			  if (fix.getTime() != lastGpsFix.getTime()) {
				  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_FIX_TIME);
				  if (lastGpsFix.getAccuracy() != fix.getAccuracy())
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_ACCURACY);
				  if ((lastGpsFix.getLatitude() != fix.getLatitude()) ||
						  (lastGpsFix.getLongitude() != fix.getLongitude()))
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION);
				  if (fix.getAltitude() != lastGpsFix.getAltitude())
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_ALTITUDE);
				  if (fix.getSpeed() != lastGpsFix.getSpeed())
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_SPEED);
			  }
		  }
	  } 
	  // Stored unconditionally, including null, so the next call compares against this fix.
	  lastGpsFix = fix;
  }


  public static synchronized void updateNetworkLocation(Context context) {
	  // Works like the GPS version, with fewer variables. The first fix announces only %LOCN;
	  // later fixes with a new timestamp announce %LOCNTMS, then %LOCNACC and %LOCN when they
	  // changed. Altitude and speed are not tracked here.
	  Location fix = LocationContext.getLastFix(context, LocationManager.NETWORK_PROVIDER);
	  if (fix == null) {
		  TaskerLog.debug("Variables", "got null fix from location manager for net");
	  } else {
		  if (lastNetworkFix == null) {
			  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_NET);
		  } else {
			  if (fix.getTime() != lastNetworkFix.getTime()) {
				  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_NET_FIX_TIME);

				  if (lastNetworkFix.getAccuracy() != fix.getAccuracy())
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_NET_ACCURACY);
				  if ((lastNetworkFix.getLatitude() != fix.getLatitude()) ||
						  (lastNetworkFix.getLongitude() != fix.getLongitude()))
					  broadcastSetVariable(context, TaskerVariables.VARCODE_LOCATION_NET);
			  }
		  }
	  } 
	  lastNetworkFix = fix;
  }  


  public static synchronized void clearVariable(Context context, int varCode) {
	  // A code past the end of variableNames becomes "%UNKNOWNVAR", and that key is what gets
	  // removed; setVariable behaves the same way when storing.
	  String key = getVariableName(varCode);
	  clearStoredVariable(context, key);
  }

  public static synchronized void setVariable(Context context, int varCode, String value) {
	  String key = getVariableName(varCode);
	  storeVariable(context, key, value);
   }

  public static synchronized void clearStoredVariable(Context context, String key) {
	  SharedPreferences p = getVariablePreferences(context);

	  // A null key is only logged, but an empty key wipes every entry in the file, including
	  // values stored under built-in names by setVariable.
	  if (key == null) {
		  TaskerLog.warn("Variables", "clear: ignoring null key");
	  } else {
		  SharedPreferences.Editor e = p.edit();
		  if (key.length() == 0) {
			  e.clear();
		  } else {
			  e.remove(key);
		  }
		  // commit writes synchronously; its boolean result is not checked.
		  e.commit();
	  }
  }

  public static synchronized void storeVariable(Context context, String key, String value) {

	  SharedPreferences p = getVariablePreferences(context);

	  // The log line comes before the null checks, so null keys and values still appear in the
	  // debug log.
	  TaskerLog.debug("Variables", "STORE: " + key + " : " + value);

	  if (key == null) {
		  TaskerLog.warn("Variables", "store: ignoring null key");
	  } else if (value == null) {
		  TaskerLog.warn("Variables", "store: ignoring key " + key + " with null value");
	  } else {
		  // A null key or value leaves any stored value untouched. An empty-string value is
		  // stored, and replaceVariables later treats it as missing.
		  p.edit().putString(key, value).commit();
	  }
  }

  /**
   * Every broadcast goes through MonitorService.forwardBroadcast directly, with the variable name in
   * the "vname" extra.
   */
  public static void broadcastSetVariable(Context context, int varCode) {
  	// The intent carries only the variable's name in "vname", not its value.
  	sendVariableIntent(context, "net.ixletro.android.tasker.VSETUM", getVariableName(varCode));
  }

  public static void broadcastSetVariableName(Context context, String name) {
	  // Does the same as broadcastSetVariable, but for an arbitrary name, such as a user variable
	  // with no code.
	  sendVariableIntent(context, "net.ixletro.android.tasker.VSETUM", name);
  }

  public static void broadcastClearVariable(Context ctx, String name) {
	  // Sends the clear action only; the stored value is not removed here.
	  sendVariableIntent(ctx, "net.ixletro.android.tasker.VCLEARUM", name);
  }
	  
  private static void sendVariableIntent(Context context, String prefix, String name) {

	  // Shared builder for set and clear notifications. The action tells them apart, the intent
	  // targets ReceiverStaticInternal explicitly, and the -1 is passed through to
	  // forwardBroadcast unchanged.
	  Intent intent = new Intent(context, ReceiverStaticInternal.class);
	  intent.setAction(prefix);
	  intent.putExtra("vname", name);

	  MonitorService.forwardBroadcast(context, intent, -1);
  }

  public static boolean isMonitorNeeded(int id) {
	  // id is autoboxed to Integer, matching the boxed codes held in neededMonitors.
	  return neededMonitors.contains(id);
  }
  
  public static synchronized void clearNeededMonitors() {
	  // Until text is scanned again after this, isMonitorNeeded returns false for every code.
	  neededMonitors.clear();
  }
  
  public static void noteMonitoredVariables(String value) {
	  // Checks every code in monitorCodes against the text by plain substring search, so
	  // "%CNUMBER" also counts as a use of "%CNUM". A code is added and logged only the first time
	  // it is found. This method takes no lock itself; scanForVariables holds the class lock while
	  // calling it.
	  for (int monitorCode : monitorCodes) {
		  if (containsVariable(monitorCode, value)) {
			  if (!neededMonitors.contains(monitorCode)) {
				  neededMonitors.add(monitorCode);
				  TaskerLog.debug("Variables", "Need Monitor Var: " + monitorCode); 
			  }
		  }
	  }
  }

  public static synchronized void scanForVariables(ActionArgs aa) {
	  // Non-string arguments are skipped and null string values are only logged, so only actual
	  // text can add monitor codes.
	  for (int i = 0; i < aa.getArgCount(); i++) {
		  // 1: string argument
		  if (aa.getArgType(i) == 1) {
			  String value = aa.getStringArg(i).getValue();
			  if (value == null) {
				  TaskerLog.warn("Variables", "scanForVars: ignoring null string arg");
			  } else {
				  noteMonitoredVariables(value);
			  }
		  }
	  }
  }

  public static void setGpsTimeOffset(long offset) {
	  // Until this is called, the Long.MAX_VALUE sentinel keeps %LOCTMS at its filler. The field
	  // is volatile, so a value set on one thread is seen by computeVariableValue on another.
	  gpsTimeOffset = offset;
  }

  public static void starUnsupportedArgs(String [] args) {
	  // The array position is taken as the variable code, so args must be ordered like
	  // variableNames; unsupported entries get a "*" prefix in place. Example: on SDK 6, args[26]
	  // (the %LAPP entry) gains the star.
	  for (int i = 0; i < args.length; i++) {
		  if (!isVariableSupported(i)) {
			  args[i] = "*" + args[i] ;
		  }
	  }	  
  }

  public static boolean isSmsReceiveCode(int code) {
	  // Codes 42 to 46 are the five %SMSR entries of variableNames.
	  return ((code == 42) ||
			  (code == 43) ||
			  (code == 44) ||
			  (code == 45) ||
			  (code == 46));
  }


  public static boolean isSignalVariableCode(int code) {
	  // Codes 8 to 11 are %CDATE, %CNAME, %CNUM and %CTIME.
	  return ((code == 10) ||
			  (code == 8) ||
			  (code == 11) ||
			  (code == 9));
  }

  private static boolean containsVariable(int varCode, String content) {
	  // Plain substring test rather than a regex match, so any longer name that contains this one
	  // also counts.
	  return (content.indexOf(getVariableName(varCode), 0) > -1) ;
  }

  public static String getVolumeVariableName(int streamCode) {
	  // Stream ids in volumeStreams are distinct, so at most one key matches; null means the
	  // stream has no volume variable.
	  Iterator it = volumeStreams.keySet().iterator();
	  while (it.hasNext()) {
		  String key = (String) it.next();
		  if ((((Integer) volumeStreams.get(key)).intValue()) == streamCode) {
			  return key;
		  }
	  }
	  return null;
  }

  public static boolean isVariableSupported(int code) {
      // Each rule can only clear result, so a code is unsupported if any rule hits. Without the
      // newer contacts API, %CNAME (9) and %SMSRN (43) are dropped; below SDK 4, %SPEECH (47) and
      // %WIN (62) are dropped.
      int sdkVersion = TaskerUtils.getSdkVersion();
      boolean result = true;

      // %LAPP not supported on SDK 5 to 7
  	  if ((sdkVersion >= 5) && (sdkVersion < 8)) {
          if (code == 26)
              result = false;
  	  }

      if (!ContactPicker.hasNewContactsApi()) {
          if ((code == 9) || (code == 43)) {
              result = false;
          }
      }
      
      if (sdkVersion < 4) {
          if ((code == 47) || 
              (code == 62)) {
              result = false;
          }
      }
          
      return result;
}
  
  public static boolean containsVariableSyntax(String s) {
	  // find accepts variable syntax anywhere in the string, whereas isVariableSyntax needs the
	  // whole string to match.
	  return (variablePattern.matcher(s).find());
  }

  public static boolean isVariableName(String s) {
	  // Only names in the built-in table count; a user variable with valid syntax returns false.
	  return (indexOfVariable(s) != -1);
  }

  public static boolean isVariableSyntax(String s) {
	  return (variablePattern.matcher(s).matches());
  }
  
  /**
   * True for a built-in variable whose value needs a monitor.
   */
  public static boolean isMonitorVariable(String varName) {
	  // Either test is enough; an unknown name gives -1, which matches neither.
	  return hasFullName(varName) || TaskerUtils.indexOfInt(indexOfVariable(varName), monitorCodes) != -1;
  }

  public static int indexOfVariable(String varName) {
	  return TaskerUtils.indexOfString(varName, variableNames);
  }

  public static boolean isSignatureValid(PackageManager pm) {
	  // Computed once and then cached. The default is true, and it becomes false only when the
	  // package reports exactly one signature whose hashCode differs from the fixed constant. No
	  // signatures, several signatures or any exception leave it true. The method is not
	  // synchronized, so two first calls may both compute it.
	  if (signatureValid == null) {
	      signatureValid = new Boolean(true);
	      try {
	          PackageInfo pi = pm.getPackageInfo(TaskerUtils.getAppPackage(), PackageManager.GET_SIGNATURES);
	          if (pi != null) {
	              Signature [] sigs = pi.signatures;
	              if ((sigs != null) && (sigs.length == 1)) {
	                  int hashCode = sigs[0].hashCode();
	                  if (hashCode != 362962616) {
	                      signatureValid = new Boolean(false);
	                  }
	              }
	          }
	      } catch (Exception e) {
	      }
	  }
	  return signatureValid;
  }

  /** get value of variable, not quick, but synchronized */
  public static synchronized String evaluateVariable(Context context, String key) {
	  // Passes "" as the filler, so replaceVariables can recognise a missing value.
	  return computeVariableValue(context, key, "");
  }
  
  /** compute value of variable */
  public static synchronized String computeVariableValue(Context context, String key, String filler) {
	  // The key is compared with each built-in name in turn. The filler is returned when a
	  // required system service is missing or a value cannot be read, and an unrecognized key
	  // falls through to the stored-variable lookup. Any exception is logged, and whatever result
	  // held at that point, normally the filler, is returned.
	  String result = filler;
	  try {
		  if (key.equals(getVariableName(VARCODE_AVAIL_RAM))) {
		        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		        if (am == null) {
		        	TaskerLog.error("Variables", context.getString(R.string.err_no_activity_manager));
		        	return filler;
		        } else {
		            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		            am.getMemoryInfo(mi);
		            // Reports whole mebibytes, truncated: 134217728 bytes of free memory gives
		            // "128MB".
		            result = Long.toString(mi.availMem/(1024 * 1024 )) + "MB" ;
		        }
		  } else if (key.equals("%LOCPRV")) {
			  // %LOCPRV is not in variableNames, yet it answers a fixed "gps".
			  result = "gps" ;
		  } else if (key.equals(getVariableName(VARCODE_CAM))) { 
			  // findLatestPhoto returns null when no .jpg is found, which leaves the filler.
			  String path = findLatestPhoto();
			  if (path != null)
				  result = path;
		  } else if (volumeStreams.containsKey(key)) {
		        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		        if (am == null) {
		        	TaskerLog.warn("Variables", context.getString(R.string.err_no_audio_manager));
		        	return filler;
		        } else {
		            int streamCode = ((Integer) volumeStreams.get(key)).intValue(); 
		        	try {
		        		// A stream the device lacks throws IllegalArgumentException; this is
		        		// logged and the filler is kept.
		        		result = Integer.toString(am.getStreamVolume(streamCode)) ;
		        	} catch (IllegalArgumentException iae4) {
		        		TaskerLog.warn("Variables", "audio stream not present on device: " + key);
		        	}
		        }	
		   
		  } else if (key.equals(getVariableName(VARCODE_DATE))) {
			  result = CalendarMonitor.formatDate(context, CalendarMonitor.now()); 
			  TaskerLog.debug("Variables", "DATE: " + result);
		  } else if (key.equals(getVariableName(VARCODE_DAY_WEEK))) {
			  // Calendar gives DAY_OF_WEEK as 1 to 7, and it is passed straight to DateUtils for
			  // the long day name, such as "Monday".
			  result = DateUtils.getDayOfWeekString(CalendarMonitor.now().get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
		  } else if (key.equals(getVariableName(VARCODE_DAY_MONTH))) {
			  // Calendar.DATE is the day of the month, from 1 to 31.
			  result = String.valueOf(CalendarMonitor.now().get(Calendar.DATE));
		  } else if (key.equals(getVariableName(VARCODE_AIRPLANE))) {
		        ContentResolver cr = context.getContentResolver();
		        if (cr != null) {
					// Any non-zero setting value counts as "on".
					int val = TaskerUtils.getSettingByCode(cr, 333); 
					if (val == 0) {
						result = "off";
					} else {
						result = "on";
					}
		        }
		  } else if (key.equals(getVariableName(VARCODE_BRIGHTNESS))) {
			  ContentResolver cr = context.getContentResolver();
			  if (cr != null) {
				  // Returns the raw brightness setting as read, with no scaling.
				  int val = TaskerUtils.getIntSetting(cr, Settings.System.SCREEN_BRIGHTNESS);
				  result = String.valueOf(val);
			  }
		  } else if (key.equals(getVariableName(VARCODE_GPS))) { 
	        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        if (lm == null) {
	        	TaskerLog.error("Variables", context.getString(R.string.err_no_location_manager));
	        	return filler;
	        } else {
				// Reports whether the GPS provider is enabled, not whether a fix is available.
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					result = "on";
				} else {
					result = "off";
				}   
	        }   
		  } else if (key.equals(getVariableName(VARCODE_SCREEN))) {
			  if (MonitorService.isScreenOn()) {
				  result = "on" ;
			  } else {
				  result = "off";
			  }
		  } else if (key.equals(getVariableName(VARCODE_SILENT))) {
			  AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			  if (am == null) {
				  TaskerLog.warn("Variables", context.getString(R.string.err_no_audio_manager));
				  return filler;
			  } else {
				  // Only the silent ringer mode yields "on". Vibrate gets its own value, and
				  // normal or any other mode gives "off".
				  switch (am.getRingerMode()) {
				  case AudioManager.RINGER_MODE_SILENT:
					  result = "on";
					  break;
				  case AudioManager.RINGER_MODE_VIBRATE:
					  result = "vibrate";
					  break;
				  default:
					  result = "off";
				  }
			  }
		  } else if (key.equals(getVariableName(VARCODE_UPS))) {
			  // Gives seconds since boot, counting time spent asleep; %TIMES below gives
			  // wall-clock seconds since the epoch.
			  result = Long.toString(android.os.SystemClock.elapsedRealtime()/1000) ;
		  } else if (key.equals(getVariableName(VARCODE_TIMES))) {
			  result = Long.toString(System.currentTimeMillis()/1000) ;
		  } else if (key.equals(getVariableName(VARCODE_PREVIOUS_APP))) {
			  PackageManager pm = context.getPackageManager();
			  if (pm != null) {
				  // Uses the component recorded by MonitorService; without one, the filler is
				  // returned.
				  ComponentName component = MonitorService.getComponentName();
				  if (component == null){
					  TaskerLog.debug("Variables", "no last app");
					  return filler;
				  }
				  String packName = component.getPackageName();
				  String className = component.getClassName();
				  // Launcher classes and the contacts package get fixed labels. Otherwise
				  // everything from ':' on is cut from the package name, so
				  // "com.example.app:remote" becomes "com.example.app", and the activity's label
				  // is loaded. A lookup failure is logged and yields the filler.
				  if (className.startsWith("com.android.launcher")) {
					  result = "Launcher";
				  } else if (packName.equals("com.android.contacts")) {
					  result = "Contacts";
				  } else {
					  int colonIndex = packName.indexOf(":");
					  String packToDisplay = (colonIndex != -1) ? packName.substring(0, colonIndex) : packName;
					  ComponentName comp = new ComponentName(packToDisplay, className);
					  ActivityInfo ai = null;
					  try {
						  ai = pm.getActivityInfo(comp, 0);
					  } catch (Exception e) {
						  TaskerLog.warn("Variables", e.toString());
					  }
					  if (ai == null) {
						  TaskerLog.debug("Variables", "no activity info for " + comp.toShortString());
						  return filler;
					  } else {
						  result = ai.loadLabel(pm).toString();
					  }
				  }
			  }
		  } else if (key.equals(getVariableName(VARCODE_CELL_STRENGTH))) {
			  result = String.valueOf(MonitorService.getSignalStrength()) ;
		  } else if (key.equals(getVariableName(VARCODE_CELL_SERVICE))) {
			  // The state is shifted by one before indexing: a state of -1 reads entry 0 and a
			  // state of 0 reads entry 1. A state outside the array throws, and the outer catch
			  // returns the filler.
			  result = context.getResources().getStringArray(R.array.cell_service_states_var)[MonitorService.getCellServiceState() + 1] ;
		  } else if (key.equals(getVariableName(VARCODE_CELL_ID))) {
			  String cellId = MonitorService.getVariableCellId();
			  if (cellId != null)
				  result = cellId;
		  } else if (key.equals(getVariableName(VARCODE_WIFI_ENABLED))) {
			  // Only WIFI_STATE_ENABLED counts as "on"; the enabling, disabling and unknown states
			  // all read "off".
			  WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			  if (wm == null) {
				  TaskerLog.error("Variables", context.getString(R.string.err_no_wifi_manager));
				  return filler;
			  } else if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				  result = "on";
			  } else {
				  result = "off";
			  }
		  } else if (key.equals(getVariableName(VARCODE_WIMAX_ENABLED))) {
			  // Without WiMAX support the filler is kept; otherwise only state 3 counts as "on".
			  if (WimaxMirror.isAvailable()) {
				  if (WimaxMirror.getState() == 3)
					  result = "on" ;
				  else
					  result = "off";
			  }
		  } else if (key.equals(getVariableName(VARCODE_WIFI_INFO))) {
			  WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			  if (wm == null) {
				  // Unlike the other branches, a missing WifiManager produces the error text
				  // itself as the value rather than the filler.
				  result = context.getString(R.string.err_no_wifi_manager); 
			  } else {
				  boolean connected = false;
				  ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				  if (cm != null) {
					  NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					  connected = (ni != null) && (ni.isConnected());
				  }	

				  // Whether Wi-Fi is connected comes from ConnectivityManager. When connected, the
				  // value lists the current network's SSID, BSSID, IP, a signal level from 0 to 9
				  // and the link speed; otherwise it lists the latest scan results.
				  if (connected) {
					  WifiInfo wi = wm.getConnectionInfo();

					  if (wi == null) {
						  TaskerLog.warn("Variables", "CM reports Wifi connection, but no info");
						  return filler;
					  } else {
						  result = ">>> CONNECTION <<<" + "\n\n";
						  result +=    wi.getSSID() + "\n" + "\nMac: " + wi.getBSSID()+ "\nIP : " +
						  TaskerUtils.formatIpAddress(wi.getIpAddress()) + "\nSig: " + 
						  WifiManager.calculateSignalLevel(wi.getRssi(), 10) + "\nSpd: " + wi.getLinkSpeed()+"Mbps";
					  }
				  } else {
					  List<ScanResult> suppSet = wm.getScanResults();
					  
					  if (suppSet == null) {
						  result = filler;
					  } else {
						  result = ">>> SCAN <<<" + "\n\n";
						  int i = 0 ;
						  for (ScanResult scanRes : suppSet) {
							  // Entries are separated by a blank line, and the channel is derived
							  // from the frequency. An empty scan list gives just the ">>> SCAN
							  // <<<" header and two newlines.
							  if (i++ > 0) result += "\n\n";
							  result += scanRes.SSID + "\nMac: " + scanRes.BSSID + "\nCap: " +
							  scanRes.capabilities + "\nSig: " +	 
							  WifiManager.calculateSignalLevel(scanRes.level, 10) + "\nChl: " +
							  Integer.toString(TaskerUtils.frequencyToChannel(scanRes.frequency));
						  }
					  } 					      
				  }
			  }
		  } else if (key.equals(getVariableName(VARCODE_BLUE_ENABLED))) {
			  BluetoothAdapterReflect bt = new BluetoothAdapterReflect(context);
			  if (bt.isUnavailable()) {
				  TaskerLog.error("Variables", context.getString(R.string.err_no_bluetooth));
				  return filler;
			  } else {
				  // Being enabled is not enough: a state of 13 also reads "off".
				  if (bt.isEnabled() && (bt.getState() != 13)) {
					  result = "on";
				  } else {
					  result = "off";
				  }
			  }
		  } else if (key.equals(getVariableName(VARCODE_KEYGUARD)))	{
			if (!KeyguardUtil.hasKeyguardService(context)) {
				TaskerLog.error("Variables", context.getString(R.string.err_no_keyguard_manager));
				return filler;
			} else {
				if (KeyguardUtil.isKeyguardEnabled()) {
					result = "on";
				} else {
					result = "off";
				}
			}
		  } else if (key.equals(getVariableName(VARCODE_TIME))) {
			  result = CalendarMonitor.formatTime(CalendarMonitor.now()) ;
		  } else if (key.equals(getVariableName(VARCODE_CLIPBOARD))) {
			  ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			  if (cbm == null) {
				  TaskerLog.error("Variables", context.getString(R.string.err_no_clipboard_manager));
				  return filler;
			  } else {
				  result = cbm.getText().toString();
			  }
		  } else if (key.equals(getVariableName(VARCODE_LOCATION)) || 
				  (key.equals(getVariableName(VARCODE_LOCATION_NET)))) {
			  // %LOC and %LOCN share this branch and differ only in the provider; formatting is
			  // left to LocationContext.formatLocation.
			  String providerName;
			  if (key.equals(getVariableName(VARCODE_LOCATION))) {
				  providerName = LocationManager.GPS_PROVIDER;
			  } else {
				  providerName = LocationManager.NETWORK_PROVIDER;
			  }
			  Location fix = LocationContext.getLastFix(context, providerName);
			  if (fix != null)
				  result = LocationContext.formatLocation(fix); 
		  } else if (key.equals(getVariableName(VARCODE_LOCATION_ACCURACY)) || 
				  key.equals(getVariableName(VARCODE_LOCATION_NET_ACCURACY))) {
			  String providerName;
			  if (key.equals(getVariableName(VARCODE_LOCATION_ACCURACY))) {
				  providerName = LocationManager.GPS_PROVIDER;
			  } else {
				  providerName = LocationManager.NETWORK_PROVIDER;
			  }
			  
			  Location fix = LocationContext.getLastFix(context, providerName);
			  if (fix != null)
				  result = Integer.toString((int) fix.getAccuracy());
		  } else if (key.equals(getVariableName(VARCODE_LOCATION_ALTITUDE))) {
			  Location fix = LocationContext.getLastFix(context, LocationManager.GPS_PROVIDER);
			  if (fix != null)
				  result = String.valueOf(fix.getAltitude());
		  } else if (key.equals(getVariableName(VARCODE_LOCATION_SPEED))) {
			  Location fix = LocationContext.getLastFix(context, LocationManager.GPS_PROVIDER);
			  if (fix != null)
				  result = String.valueOf(fix.getSpeed());
		  } else if (key.equals(getVariableName(VARCODE_LOCATION_FIX_TIME))) {
			  Location fix = LocationContext.getLastFix(context, LocationManager.GPS_PROVIDER);
			  if (fix != null) {
				  // Read once into a local, so the sentinel check and the addition use the same
				  // value. Example: a fix time of 5000000 ms with an offset of 2500 ms gives
				  // 5002500 ms, reported as "5002".
				  long offset = gpsTimeOffset;
			      if (offset == Long.MAX_VALUE) {
			          TaskerLog.debug("Variables", "not setting %LOCTMS, offset not yet known");
			          return filler;
			      }
				  long locationFixTime = fix.getTime();
				  long loctmsMillis = locationFixTime + offset;
			      TaskerLog.debug("Variables", "curtime: " + System.currentTimeMillis() + " loctime " +
			                locationFixTime + " offset " + offset + " adjusted " + loctmsMillis);
			      // send seconds since 1970 in UTC
			      result = String.valueOf(loctmsMillis/1000);
			  }
		  } else if (key.equals(getVariableName(VARCODE_LOCATION_NET_FIX_TIME))) {
			  Location fix = LocationContext.getLastFix(context, LocationManager.NETWORK_PROVIDER);
			  // The network fix time is used without any offset, truncated to seconds.
			  if (fix != null)
				  result = String.valueOf(fix.getTime()/1000);
		  } else if (key.equals(getVariableName(VARCODE_BATTERY))) {
		      
		        IntentFilter iFilter = new IntentFilter();
		        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        
		        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
		        // without subscribing to updates. TaskerUtils.batteryPercent then derives the
		        // percentage from its extras.
		        Intent i = context.registerReceiver(null, iFilter, null, null);
		        
		        if (i == null) {
		          TaskerLog.error("Variables", "got null intent from register battery changed receiver");
		          return filler;
		        } else {
	            	result = Integer.toString(TaskerUtils.batteryPercent(i.getExtras()));
		        }			  
		  } else {			
			  // otherwise, check to see if this variable is somehow stored
			  return getStoredValue(context, key, filler);
		  }
	  } catch (Exception e) {
		  // Control then reaches the final return, which yields whatever result held when the
		  // exception was thrown.
		  TaskerLog.errorException("Variables", "getValue: variable: " + key, e);
	  }
	  return result;
  }

  private static String findLatestPhoto() {
	  // Searches one level deep. Under the mounted storage's "dcim" folder, each non-hidden
	  // subfolder is searched for files ending in lowercase ".jpg", and the file with the latest
	  // modification time wins; ties keep the first one found. Returns null when there is no
	  // storage or no match.
	  String path = null;
      File checkDir = TaskerUtils.getMountedStorage() ; 
      if (checkDir != null) {
		  File searchDir = new File(checkDir, "dcim");
		  if (searchDir.exists()) {
			  File [] innerDirs = searchDir.listFiles();
			  if (innerDirs != null) {
				  long latestTime = 0;
				  for (int i = 0; i < innerDirs.length; i++) {
					  if (innerDirs[i].isDirectory()) {
						  String subFolderName = innerDirs[i].getName();
						  // ignore hidden folders
						  if (subFolderName.charAt(0) != '.') {
							  File picDir = new File(searchDir, subFolderName);
							  File [] pictures = picDir.listFiles();
							  if (pictures != null) {
                                  for (int j=0; j < pictures.length; j++) {
                                      File picture = pictures[j];
                                      String filename = picture.getName();
                                      if ((picture.isFile()) && (filename.endsWith(".jpg"))) {
                                          long lastModified = picture.lastModified();
                                          if (lastModified > latestTime) {
                                              latestTime = lastModified;
                                              // The stored path is built from
                                              // TaskerUtils.resolveSdFile applied to the
                                              // subfolder, not from picDir directly.
                                              path = (new File(TaskerUtils.resolveSdFile(innerDirs[i]),
                                                               filename)).toString(); 								
                                          }
                                      }
                                  }
							 }
						  }
					  }
				  }
			  }
		  }
      }
	  return path;
  }
}

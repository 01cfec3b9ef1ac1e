/*
 * Carries a Bundle of action arguments and converts it both ways with a PackedObject: toBundle
 * writes each value as a string plus a '<key>-type' entry holding its class name, and the
 * PackedObject constructor reads those pairs back into typed values. resolveVariables works on a
 * copy of args. In that copy it turns '<null>' strings into nulls, swaps in variable values for
 * the keys named by the replace-keys extra, and can nest the result as a sub-bundle. getBlurb,
 * hasArgs and hasExtras read args directly.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;

public class ActionArgBundle extends SignatureChecker implements BundleSource {
	Bundle args;

	public ActionArgBundle() {
		args = null;
	}

	/**
	 * Restores args from the 'val' bundle written by toBundle; args stays null when o or that
	 * bundle is null.
	 */
	public ActionArgBundle(PackedObject o) {
		super(o);
		args = null;

		if (o == null)
			args = null;
		else {
			Bundle b = o.getBundle("val");
			if (b != null) {
				PackedObject.clearMeta(b);
				args = new Bundle();

				// Each value key is paired with '<key>-type'; for example 'count'='5' with
				// 'count-type'='java.lang.Integer' becomes putInt('count', 5). A key that itself
				// ends in '-type' is never restored as a value. A string that does not parse as
				// its recorded number type throws NumberFormatException out of the constructor,
				// and the Boolean case yields true only for 'true' in any letter case.
				for (String sKey : b.keySet()) {
					// skip the stored class type elements
					if (!sKey.endsWith("-type")) {
						String sTypeKey = sKey + "-type";

						String sVal = b.getString(sKey);
						if (b.containsKey(sTypeKey)) {
							String sType = b.getString(sTypeKey);
							if (sType.equals(Integer.class.getName()))
								args.putInt(sKey, new Integer(sVal));
							else if (sType.equals(Long.class.getName()))
								args.putLong(sKey, new Long(sVal));
							else if (sType.equals(Float.class.getName()))
								args.putFloat(sKey, new Float(sVal));
							else if (sType.equals(Double.class.getName()))
								args.putDouble(sKey, new Double(sVal));
							else if (sType.equals(Boolean.class.getName()))
								args.putBoolean(sKey, new Boolean(sVal));
							else {
								// Any other recorded class is kept as its string form, and only a
								// class other than String is logged.
								args.putString(sKey, sVal);

								if (!sType.equals(String.class.getName()))
									TaskerLog.warn("ActionArgBundle", "unhandled class " + sType
											+ " for key " + sKey);
							}
						} else {
							TaskerLog.debug("ActionArgBundle", "no type key for key " + sKey
									+ ", assuming String");
							args.putString(sKey, sVal);
						}
					}
				}
			}
		}
	}

	/**
	 * Never changes args, because all edits go to a fresh copy, which is returned. sTitle is used
	 * only in log lines, and with a null context the whole variable replacement step is skipped.
	 */
	public Bundle resolveVariables(String sTitle, Context context) {
		Bundle extras = new Bundle();
		extras.putAll(args);

		Set<String> set = extras.keySet();
		if ((set != null) && !set.isEmpty()) {
			// convert any <null> strings to real nulls

			for (String key : set) {
				Object value = extras.get(key);
				if (value != null) {
					String sClass = value.getClass().getName();

					if (sClass.equals(String.class.getName())) {
						String sVal = (String) value;

						if (sVal.equals("<null>")) {
							TaskerLog.debug("ActionArgBundle", "key: " + key + ": replace <null> String value with null");
							extras.putString(key, (String) null);
						}
					}
				}
			}
		}

		// resolve any variables specified in the key/values
		if ((context != null) && extras.containsKey("net.ixletro.android.tasker.extras.VARIABLE_REPLACE_KEYS")) {
			TaskerLog.debug("ActionArgBundle", "do variable replacements");
			Object objReplaceKeys = extras.get("net.ixletro.android.tasker.extras.VARIABLE_REPLACE_KEYS");
			if (objReplaceKeys.getClass().equals(String.class)) {
				String sReplaceKeys = (String) objReplaceKeys;
				// The control value is a space-separated key list, so 'a b' replaces the values of
				// extras a and b. Keys that are missing, null or not Strings are only logged, and
				// a value is rewritten only when the lookup returns non-null text that differs
				// from the old one.
				String[] keys = sReplaceKeys.split(" ");

				for (String key : keys) {
					if (extras.containsKey(key)) {
						Object v = extras.get(key);
						if (v == null) {
							TaskerLog.debug("ActionArgBundle", sTitle + ": " + key
									+ ": ignored replacement specified for null value");
						} else {
							if (v.getClass().equals(String.class)) {
								String newVal = TaskerVariables.getVariableValue(
										context, (String) v);
								if ((newVal != null) && !newVal.equals(v)) {
									TaskerLog.debug("ActionArgBundle", sTitle + ": " + key + ": " + v
											+ " -> " + newVal);
									extras.putString(key, newVal);
								}
							} else
								TaskerLog.error("ActionArgBundle", sTitle
										+ ": replace specified for null or non-string extra: " + key);
						}
					} else
						TaskerLog.warn("ActionArgBundle", "extra key not found in bundle:" + key);
				}
			} else
				TaskerLog.error("ActionArgBundle", sTitle
						+ ": "
						+ "net.ixletro.android.tasker.extras.VARIABLE_REPLACE_KEYS"
						+ ": value is not a string");

			// The control key is removed whether or not its value was a string, so it never
			// reaches the returned bundle.
			extras.remove("net.ixletro.android.tasker.extras.VARIABLE_REPLACE_KEYS");
		}

		// The sub-bundle copies every remaining extra, after the null and variable steps, except
		// the blurb, and the outer bundle keeps those same keys as well.
		if (extras.containsKey("net.ixletro.android.tasker.subbundled")) {
			// we have a bundle in the bundle
			extras.remove("net.ixletro.android.tasker.subbundled");
			Bundle extrasSub = new Bundle();
			extrasSub.putAll(extras);
			extrasSub.remove("com.twofortyfouram.locale.intent.extra.BLURB");
			extras.putBundle("com.twofortyfouram.locale.intent.extra.BUNDLE", extrasSub);
		}

		return extras;
	}

	@Override
	public String getArgName() {
		return "BundleArg";
	}

	public void setArgs(Bundle args) {
		this.args = args;
	}

	@Override
	public PackedObject toBundle(int iCallingVersion) {
		// Version 1 is written whatever iCallingVersion is. When args is null no 'val' entry is
		// added, which the constructor reads back as null args.
		PackedObject bundleMe = new PackedObject(getArgName(), 1);
		if (hasArgs()) {
			// store each value as a string, together with its class name
			Bundle b = new Bundle();
			for (String key : args.keySet()) {
				Object value = args.get(key);
				// Null values are dropped, so they are absent after a round trip through the
				// constructor.
				if (value == null) {
					TaskerLog.debug("ActionArgBundle", "pack(): skipping key with null value: " + key);
				} else {
					b.putString(key + "-type", value.getClass().getName());
					b.putString(key, value.toString());
				}
			}

			bundleMe.putBundle("val", b);
		}

		return bundleMe;
	}

	public boolean hasArgs() {
		return args != null;
	}

	public Bundle getArgs() {
		return args;
	}

	/**
	 * True only for a non-null, non-empty bundle, while hasArgs is also true for an empty one.
	 */
	public boolean hasExtras() {
		return (hasArgs() && (args.size() > 0));
	}

	/**
	 * Returns '' when args is null, and '<no description>' when args lacks the blurb key.
	 */
	public String getBlurb() {
		String sBlurb = "";

		if (hasArgs()) {
			sBlurb = args.containsKey("com.twofortyfouram.locale.intent.extra.BLURB") ? args
					.getString("com.twofortyfouram.locale.intent.extra.BLURB")
					: "<no description>";
		}

		return sBlurb;
	}
}

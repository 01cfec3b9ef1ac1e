/*
 * Static helpers for an Android automation app: evaluating arithmetic expressions and the
 * condition tests built on them, glob-style matching of names and paths, file, stream and zip I/O,
 * toasts and dialogs, preference-backed state, and queries of system services such as
 * connectivity, sensors, running services, telephony, settings and package components. The class
 * keeps no instances; the only shared state is the static audio-extension set, a lazily compiled
 * package-prefix pattern and the cached result of the package-file size check. In the condition
 * path, conditionsMatch trims its operands and settles empty ones, then passes each side to
 * evaluateExpression, which recurses through evalMathAux, splitting on +, -, * and / in that
 * order. The storage helpers put their folders under one base folder on external storage, named by
 * the "sdR" preference.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.telephony.gsm.SmsMessage;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.ixletro.android.taskercupcake.HTMLActivity;
import net.ixletro.android.taskercupcake.R;
import net.ixletro.android.taskercupcake.ReceiverStaticCallBlocker;
import net.ixletro.android.taskercupcake.ReceiverStaticCallRewriter;
import net.ixletro.android.taskercupcake.Tasker;

public class TaskerUtils {
	/**
	 * Symbols are parallel to operatorPatterns, and their index is the operatorIndex that
	 * evalMathAux folds with: 0 add, 1 subtract, 2 multiply, 3 divide. The order also sets
	 * precedence, because evalMathAux splits on the lowest index present, so that operator binds
	 * loosest.
	 */
	private static String operatorSymbols[] = { "+", "-", "*", "/" };
	/**
	 * Quoted split patterns. The minus pattern also needs a following whitespace, so a minus only
	 * counts as subtraction after evalMathAux has spaced it out behind a digit. A minus directly
	 * before a number stays part of that number, so "-3" parses as negative three.
	 */
	private static String operatorPatterns[] = { "\\Q+\\E", "\\Q-\\E\\s", "\\Q*\\E", "\\Q/\\E" };

	/**
	 * Lower-case extensions without the dot, filled by the static block and checked by
	 * listFilesLimited when audioOnly is set. The lookup is exact, so an upper-case "MP3" is not
	 * found in the set.
	 */
	private static final Set audioExtensions = new HashSet();

	/**
	 * Null means not computed yet; isSignatureValid fills it on its first call and returns the
	 * cached value after that.
	 */
	private static Boolean signatureValid;

	/**
	 * Compiled on first use by getPackagePrefix rather than in the static block.
	 */
	private static Pattern packageNamePattern;

	static
	{
		audioExtensions.add("mp3");
		audioExtensions.add("wma");
		audioExtensions.add("au");
		audioExtensions.add("mid");
		audioExtensions.add("midi");
		audioExtensions.add("mp2");
		audioExtensions.add("ogg");
		audioExtensions.add("wav");
		audioExtensions.add("3gp");

		signatureValid = null;
		packageNamePattern = null;
	}

	/**
	 * Same category and action as queryHomeActivities, so this intent resolves against the home
	 * screens that method lists.
	 */
	public static Intent homeIntent() {
		final Intent homeIntent = new Intent();
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setAction(Intent.ACTION_MAIN);
		return homeIntent;
	}

	/**
	 * Going through Double.toString makes BigDecimal start from the shortest decimal form rather
	 * than the exact binary value. For example, 2.675 with 2 decimals gives 2.68, whereas the
	 * binary value 2.67499... would round to 2.67. Half-up: 1.0005 with 3 decimals gives 1.001.
	 */
	public static final double roundTo(double value, int decimals)
	{
		BigDecimal b = new BigDecimal(Double.toString(value));
		b = b.setScale(decimals, BigDecimal.ROUND_HALF_UP);

		return b.doubleValue();
	}

	/**
	 * Evaluates each element and folds the results with the operator at operatorIndex. An element
	 * that contains an operator is split on the loosest one, and its pieces are evaluated by a
	 * recursive call with that operator's index. Trace of "2+3*4": split on + into "2" and "3*4";
	 * the second piece has no + or - and splits on * into 3 and 4, giving 12; the + fold gives 14.
	 * Folds run left to right, so "8/2/2" gives 2. Returns null on a malformed number, a zero
	 * divisor or any exception.
	 */
	private static final Double evalMathAux(String elements[], int operatorIndex)
	{
		try
		{
			Double res;

			double[] numbers = new double[elements.length];

			for (int i = 0; i < numbers.length; i++)
				numbers[i] = 0.0;

			for (int i = 0; i < elements.length; i++)
			{
				// dodgy handling of negative numbers
				String element = elements[i];

				// Spaces out a minus that follows a digit so the minus pattern, which needs a
				// trailing space, treats it as subtraction: "7-2" becomes "7 - 2". In "7*-2" the
				// minus follows '*' and not a digit, so it stays a sign and the result is -14.
				element = element.replaceAll("([0-9])\\s*-", "$1 - ");

				int oi = 0;

				// Tries operators in precedence order; the first one that splits the element into
				// more than one piece is used, and the break leaves oi below the array length.
				for (; oi < operatorSymbols.length; oi++)
				{
					String elementAtoms[] = element.split(operatorPatterns[oi]);
					// A piece can be empty, as in "+5", which splits into "" and "5"; the empty
					// piece fails parseDouble, so the whole expression comes back null. A trailing
					// operator is dropped by split, so "5+" stays one piece and then fails to
					// parse.
					if (elementAtoms.length > 1)
					{
						Double esub = evalMathAux(elementAtoms, oi);
						if (esub == null)
							return null;
						numbers[i] = esub;
						break;
					}
				}
				// oi reaching the array length means no operator split the element, so it has to
				// be a plain number.
				if (oi == operatorSymbols.length)
				{
					// found no operators

					Double n = parseDouble(element.trim());
					// A non-numeric element such as "abc" makes the whole expression null, and
					// every caller up the recursion returns null too.
					if (n == null)
						return null; // badly formed

					numbers[i] = n;
				}
			}

			res = numbers[0];

			// The first value is the starting point, and the rest are applied to it in order; a
			// single element (the top-level call from evaluateExpression) is returned unchanged.
			switch (operatorIndex)
			{
				case 0:
					// +
					for (int i = 1; i < numbers.length; i++)
						res += numbers[i];
					break;

				case 1:
					// -
					for (int i = 1; i < numbers.length; i++)
						res -= numbers[i];
					break;

				case 2:
					// *
					for (int i = 1; i < numbers.length; i++)
						res *= numbers[i];
					break;

				case 3:
					// /
					for (int i = 1; i < numbers.length; i++)
					{
						// A zero divisor turns the whole result into null. This break leaves only
						// the loop; the case break that follows ends the switch.
						if (numbers[i] == 0)
						{
							res = null;
							break; // for number[i]
						}
						else
							res /= numbers[i];
					}
					break; // case 3
			}

			return res;
			
		}
		catch (Exception e)
		{
			// Any runtime failure during parsing or recursion is logged and reported as null, the
			// same as malformed input.
			TaskerLog.errorException("Utils", "mathEvalAux", e);
			return null;
		}
	}

	/**
	 * Whole values print without a fraction: 3.0 gives "3" and 2.5 gives "2.5".
	 */
	public static String formatNumber(double d) {
		
		if(Math.floor(d) == d)
		{
			return Long.toString((long)d);
		}
		else
		{
			return Double.toString(d);
		}
	}

	/**
	 * Returns the index of the first equal entry or -1, and -1 for a null array; token itself must
	 * not be null, because equals is called on it.
	 */
	public static int indexOfString(String token, String strings[]) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++)
				if (token.equals(strings[i]))
					return i;
		}
		
		return -1;
	}

	/**
	 * String.matches needs the whole entry to match the regex; null entries are skipped, not
	 * matched.
	 */
	public static int indexOfMatch(String regex, String strings[]) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++)
				if (strings[i] != null && strings[i].matches(regex))
					return i;
		}
		
		return -1;
	}

	public static int indexOfInt(int token, int strings[]) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++)
				if (token == strings[i])
					return i;
		}
		
		return -1;
	}

	/**
	 * Translates a numeric setting code into a system setting name and reads it through
	 * getIntSetting, so an unknown setting yields -1.
	 */
	public static int getSettingByCode(ContentResolver cr, int settingCode) {
		String setting = ActionSpecs.getSettingName(settingCode);
		return getIntSetting(cr, setting);
	}

	/**
	 * Cuts the text rather than rounding it, keeping at most `decimals` characters after the
	 * point: 3.14159f with 2 gives "3.14" and 2.999f with 2 gives "2.99". Shorter strings come
	 * back unchanged.
	 */
	public static String formatFloat(float f, int decimals)
	{
		String fs = Float.toString(f);

		int end = fs.indexOf(".") + (decimals + 1);

		if(end < fs.length())
		{
			return fs.substring(0, end);
		}
		else
		{
			return fs;
		}
	}

	/**
	 * 7 gives "07" and 12 gives "12".
	 */
	public static String padTwoDigits(int i)
	{
		if(i > 9)
		{
			return Integer.toString(i);
		}
		else
		{
			return "0" + Integer.toString(i);
		}
	}

	/**
	 * resolveContentProvider returns null when no provider is registered under the authority.
	 */
	public static final boolean hasContentProvider(PackageManager pm,
			String providerAuthority) {
		return pm.resolveContentProvider(providerAuthority, 0) != null;
	}

	/**
	 * Falls back to def when there is no window manager or the display reports zero for the
	 * requested side.
	 */
	private static int getScreenDimension(Context context, boolean width,
			int def) {
		int dim = 0;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			
			dim = width ? display.getWidth() : display.getHeight();
		}

		if (dim == 0) {
			dim = def;
		}

		return dim;
	}

	public static int getScreenWidth(Context context, int def) {
		return getScreenDimension(context, true, def);
	}

	public static int getScreenHeight(Context context, int def) {
		return getScreenDimension(context, false, def);
	}

	/**
	 * Any failure to read or parse the XML resource is swallowed and yields null, so callers must
	 * handle null.
	 */
	public static ColorStateList loadColorStateList(Resources res, int resId) {
		
		ColorStateList csl = null;
		try {
			XmlResourceParser xpp = res.getXml(resId);
			csl = ColorStateList.createFromXml(res, xpp);
		} catch (Exception e) {
		}
		
		return csl;
	}

	/**
	 * draw() paints into the drawable's current bounds, so they are set to the whole bitmap. The
	 * intrinsic size must be positive for createBitmap to succeed.
	 */
	public static Bitmap drawableToBitmap(Drawable d) {
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, c.getWidth(), c.getHeight());
		d.draw(c);
		return b;
	}

	/**
	 * Decodes in two passes. The first reads only the header for the image size; the second
	 * decodes the pixels, subsampled when either side exceeds the expected size. Returns null when
	 * the file can't be decoded or memory runs out.
	 */
	public static Bitmap readSdBitmap(String fileName, int theoreticalWidth,
			int theoreticalHeight) {
		
		Bitmap b = null;

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, opts);
			
			// The header pass leaves non-positive sizes when the file is missing or not an image,
			// and then no full decode is tried.
			if (opts.outWidth > 0 && opts.outHeight > 0) {
				
				if (opts.outWidth > theoreticalWidth
						|| opts.outHeight > theoreticalHeight) {
					// too big - subsample by the size ratio
					float r = opts.outWidth > opts.outHeight ? opts.outWidth
							/ theoreticalWidth : opts.outHeight
							/ theoreticalHeight;

					// A fresh Options object drops the bounds-only results. The sample size comes
					// from the image's larger side, using integer division: a 2000x1000 image
					// against 480x800 gives 2000/480 = 4, so it decodes at 500x250.
					opts = new BitmapFactory.Options();

					// BitmapFactory treats values of 1 or less as no subsampling, so a 600x500
					// image against 480x800 gives 600/480 = 1 and decodes at full size.
					opts.inSampleSize = (int) r;
				}

				// On the path with no subsampling, opts is still the header-pass object, so the
				// flag has to be cleared here or the second decode would also return no pixels.
				opts.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFile(fileName, opts);
			}

		} catch (OutOfMemoryError oome) {
			TaskerLog.error("Utils", "readSDBitmap: out of memory");
		} catch (Exception e) {
			TaskerLog.error("Utils", "readSDBitmap: " + e.toString());
		}

		return b;
	}

	/**
	 * bg is a path relative to the external storage root. Returns null for an empty name,
	 * unmounted storage, a missing file or a failed decode. A zero expected size, such as a view
	 * that has not been laid out yet, is replaced by the screen size, or by 500 if the screen size
	 * is unknown.
	 */
	public static Drawable loadBackgroundDrawable(Context context, String bg,
			int expectedWidth, int expectedHeight) {
		
		Drawable d = null;

		if (!TextUtils.isEmpty(bg)) {
			File sdCard = TaskerUtils.getMountedStorage();

			if (sdCard == null)
				TaskerLog.warn("Utils", "lock: no SD card");
			else {
				File image = new File(sdCard, bg);

				if (image.exists()) {
					// unknown size: use the screen size, or 500px if that's unavailable
					if (expectedWidth == 0)
						expectedWidth = TaskerUtils.getScreenWidth(context, 500);

					if (expectedHeight == 0)
						expectedHeight = TaskerUtils.getScreenHeight(context,
								500);

					Bitmap b = readSdBitmap(image.toString(), expectedWidth,
							expectedHeight);
					
					if (b == null)
						TaskerLog.warn("Utils", "failed to load bg: "
								+ image.toString());
					else {
						d = new BitmapDrawable(b);
					}
				}
			}
		}

		return d;
	}

	/**
	 * A period is appended to the resource text.
	 */
	public static void showToastRes(Context context, int textResId) {
		Toast.makeText(context, context.getString(textResId) + ".",
				Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Context context, String toastText) {
		Toast toast = Toast.makeText(context, toastText + '.',
				Toast.LENGTH_LONG);

		toast.show();
	}

	/**
	 * Inflates a custom layout holding title, text and icon views and shows it as the toast's
	 * content. If the icon argument throws or yields no drawable, the app's own icon is used
	 * instead. duration goes straight to Toast.setDuration.
	 */
	public static void showIconToast(Context context, String toastTitle,
			String toastText, AppIconArg iconArg, int duration) {
		// put an icon in the toast
		Toast toast = new Toast(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int iconLayoutId = R.layout.toastwithimage;

		View layout = inflater.inflate(iconLayoutId, null);

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(toastText);

		ImageView icon = (ImageView) layout.findViewById(R.id.icon);

		Drawable d = null;

		try {
			d = iconArg.getDrawable(context.getPackageManager(),
					context.getResources(), false);
		} catch (Exception e) {
		}

		// Covers both a null drawable and an exception swallowed above.
		if (d == null)
			icon.setImageResource(R.drawable.icon_tasker);
		else {
			
			icon.setImageDrawable(d);
		}

		TextView title = (TextView) layout.findViewById(R.id.title);

		title.setText(toastTitle);

		toast.setView(layout);
		toast.setDuration(duration);
		toast.show();

	}

	/**
	 * Shows a dialog through showMessageDialog rather than a toast; a titleId of -1 means the
	 * dialog gets no title.
	 */
	public static void showTitledToast(Context context, int titleId, int messageId) {
		String title = titleId==-1 ? null : context.getString(titleId);
		showMessageDialog(context, title, context.getString(messageId));
	}

	/**
	 * Uses the view's current size as the expected size; before layout this is 0, and
	 * loadBackgroundDrawable falls back to the screen size. Nothing changes if loading fails.
	 */
	public static void setBackgroundFromFile(Context context, View v,
			String filePath) {
		Drawable d = loadBackgroundDrawable(context, filePath, v.getWidth(), v
				.getHeight());

		if (d != null) {
			v.setBackgroundDrawable(d);
		}
	}

	/**
	 * Any exception, including NameNotFoundException, counts as not installed.
	 */
	public static boolean isPackageInstalled(PackageManager manager, String name) {
		boolean installed = false;
		try {
			manager.getPackageInfo(name, 0);
			installed = true;
		} catch (Exception e) {
		}

		return installed;
	}

	// wrapper that swallows exceptions
	public static boolean startActivityWrapper(Context context, Intent intent) {
		// Returns false silently when no activity handles the intent; other exceptions are logged
		// and also return false.
		boolean success = false;
		try {
			context.startActivity(intent);
			success = true;
		} catch (ActivityNotFoundException anfe) {
		} catch (Exception e) {
			TaskerLog.warnException("Utils", "startActivityWrapper: unexpected exception", e);
		}
		return success;
	}

	/**
	 * Showing uses SHOW_IMPLICIT; hiding uses the view's window token, so the view must be
	 * attached to a window.
	 */
	public static void showKeyboard(Context context, EditText view,
			boolean show) {
		InputMethodManager m = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (m != null) {
			if (show) {
				m.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} else {
				m.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Defaults to enabled when the key was never written. The "statey" file is shared with
	 * isDisclaimerAccepted and saveLastTask.
	 */
	public static boolean isTaskerEnabled(Context context) {
		SharedPreferences state = context.getSharedPreferences(
				"net.ixletro.android.tasker.statey", 0);

		return state.getBoolean("enabled", true);

	}

	/**
	 * Stays false until the "dscl" flag is written true.
	 */
	public static boolean isDisclaimerAccepted(Context context) {
		return context
				.getSharedPreferences("net.ixletro.android.tasker.statey",
						0).getBoolean("dscl", false);
	}

	/**
	 * Checks whether the service is running before stopping it, because stopService also returns
	 * false when nothing was running. The warning appears only when the service was seen running
	 * in this process and the stop still reported failure. The check matches on "." plus the
	 * simple class name.
	 */
	public static void stopServiceIfRunning(Context context, Class cls) {
		String name = cls.getSimpleName();

		boolean serviceRunning = isServiceRunning(context, name);

		if (!context.stopService(new Intent(context, cls)) && serviceRunning) {
			TaskerLog.error("Utils", "failed to stop service when running");
			
			showWarning(context, context.getResources().getString(
					R.string.warn_fail_stop_service)
					+ name);
		}
	}

	public static void showToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Broadcasts a task completion. The task name travels as the scheme-specific part of a "task:"
	 * URI so receivers can filter on the data, and the outcome travels in the "success" extra.
	 */
	public static void sendTaskResult(Context context, String taskName, boolean success) {
		Intent intent = new Intent("net.ixletro.android.tasker.ACTION_TASK_COMPLETE");
		intent.setData(Uri.fromParts("task", taskName, null));
		intent.putExtra("success", success);
		context.sendBroadcast(intent);
	}

	public static void setVisible(View who, boolean visible) {
		who.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * dimAmount only has an effect while the window carries FLAG_DIM_BEHIND.
	 */
	public static void setDimBackground(Window window) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.2f;

		window.setAttributes(params);
	}

	/**
	 * A non-root window is shrunk to a single pixel instead of wrapping its content.
	 */
	public static void setWindowWrapContent(Window window, boolean rootWin) {
		if (rootWin) {
			window
					.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
		} else {
			// shrink to a single pixel
			window.setLayout(1, 1);
		}

	}

	/**
	 * Puts the cursor after the last character; an IndexOutOfBoundsException from setSelection is
	 * swallowed.
	 */
	public static void moveCursorToEnd(EditText et) {
		if (et.length() > 0) {
			try {
				et.setSelection(et.length());
			} catch (IndexOutOfBoundsException ioobe) {
			}
		}
	}

	/**
	 * true clears every filter; false replaces any existing filters with a single
	 * DeletionOnlyFilter.
	 */
	public static void setInputFilter(EditText editText, boolean allDigits) {
		if (allDigits)
			editText.setFilters(new InputFilter[] {});
		else
			editText.setFilters(new InputFilter[] { new DeletionOnlyFilter() });
	}

	/**
	 * Builds <storage>/<sdR>/<sdT> one level at a time with mkdir, which creates only the last
	 * folder, so the base is made first. Returns null when storage is not mounted or the folder
	 * still does not exist afterwards.
	 */
	public static File getTmpDir(SharedPreferences prefs) {
		File dir = null;

		File sd = getMountedStorage();

		if (sd != null) {
			File base = new File(sd, prefs.getString("sdR", "Tasker"));
			
			if (!base.exists())
				base.mkdir();
			
			dir = new File(base, prefs.getString("sdT", "tmp"));
			
			if (!dir.exists())
				dir.mkdir();
			
			if (!dir.exists())
				dir = null;
		}

		return dir;
	}

	/**
	 * The destination keeps the file's name; renameTo does not copy, so a move across filesystems
	 * fails and returns null.
	 */
	public static final File moveFile(File file, File dir) {
		String filename = file.getName();

		File dest = new File(dir, filename);
		
		if (file.renameTo(dest)) {
			return dest;
		} else {
			return null;
		}
	}

	/**
	 * Percentage from the battery broadcast extras, using integer division: level 45 with scale 50
	 * gives 90, and level 2 with scale 3 gives 66. A missing level or a non-positive scale gives
	 * -1.
	 */
	public static int batteryPercent(Bundle bundle) {
		
		int level = bundle.getInt("level", -1);
		int scale = bundle.getInt("scale", -1);

		if (level < 0 || scale <= 0)
			return -1;

		return level * 100 / scale;
	}

	/**
	 * The app's main preferences file; vibrateIf reads the "sHapt" key from it.
	 */
	public static SharedPreferences getAppPreferences(Context context)
	{
		return context.getSharedPreferences("net.ixletro.android.tasker.preffy", 0);
	}

	/**
	 * Copies in 8 KB chunks, replacing any existing destination. A failure is only logged, and
	 * nothing is returned, so callers cannot tell whether the copy succeeded.
	 */
	public static void copyFile(File src, File dest) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);

			byte[] buf = new byte[8192];
			int len;
			
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			
			in.close();
			out.close();
		} catch (Exception e) {
			TaskerLog.warn("Utils", "copy "+src+" to "+dest+": "+e);
		}
	}

	public static void logBundle(String header, Bundle bundle) {
		logBundleIndented(header, bundle, "\t");
	}

	/**
	 * Logs every key with its value's class name and value. A nested Bundle is printed under its
	 * key one tab deeper, with a null header so no extra header line appears. Returns at once when
	 * logging is off, so no work is done.
	 */
	private static void logBundleIndented(String header, Bundle bundle, String indent) {
		if (!TaskerLog.isLoggingEnabled())
			return;

		if (bundle == null) {
			if (header != null)
				TaskerLog.debug("Utils", header + ": null");
		} else {
			if (bundle.size() > 0) {
				if (header != null)
					TaskerLog.debug("Utils", header);

				Iterator i = bundle.keySet().iterator();

				while (i.hasNext()) {
					try {
						// Each key has its own try, so a value that fails to read or print logs
						// the exception and the loop moves on to the next key.
						String key = (String) i.next();

						Object o = bundle.get(key);

						StringBuffer line = new StringBuffer();

						line.append(indent + key + " / ");

						if (o == null) {
							line.append("null");
							TaskerLog.debug("Utils", line.toString());
						} else {
							line.append(o.getClass().getSimpleName());

							// Only an exact Bundle recurses; any other value is printed through
							// valueToString.
							if (o.getClass().equals(Bundle.class)) {
								TaskerLog.debug("Utils", line.toString() + ":");
								logBundleIndented(null, (Bundle) o, indent
										+ "\t");
							} else {
								line.append(" / ");

								line.append(valueToString(o));

								TaskerLog.debug("Utils", line.toString());
							}
						}

					} catch (Exception e) {
						TaskerLog.debug("Utils", e.toString());
					}
				}
			} else {
				if (header != null)
					TaskerLog.debug("Utils", header + ": empty");
			}
		}
	}

	/**
	 * Reads the "pdus" extra of an incoming-SMS broadcast, where each entry is a raw PDU byte
	 * array, and builds one SmsMessage per PDU, so a multipart text gives several messages.
	 * Returns null when the extra is missing or empty; an entry that is not a byte array throws
	 * ClassCastException.
	 */
	public static final SmsMessage[] getSmsMessages(Bundle bundle) {
		Object[] pdus = (Object[]) bundle.getSerializable("pdus");

		if (pdus == null)
			return null;

		if (pdus.length == 0) {
			// null means nothing found
			return null;
		}

		byte[][] pduObjs = new byte[pdus.length][];

		for (int i = 0; i < pdus.length; i++) {
			pduObjs[i] = (byte[]) pdus[i];
		}
		
		// Holds the same array references as pduObjs; no PDU bytes are copied.
		byte[][] pdus2dArr = new byte[pduObjs.length][];
		
		final int lentgth = pdus2dArr.length;
		
		SmsMessage[] msgs = new SmsMessage[lentgth];
		
		for (int i = 0; i < lentgth; i++) {
			pdus2dArr[i] = pduObjs[i];
			msgs[i] = SmsMessage.createFromPdu(pdus2dArr[i]);
		}

		return msgs;
	}

	// operators: 0 none, 1/2 path (not) in, 3 <, 4 >, 5 =, 6 !=, 7 even, 8 odd,
	// 9/10 lhs is (not) "true"
	public static boolean conditionsMatch(int operator, String lhs, String rhs) {
		// Operator 0 matches without reading either operand.
		if (operator == 0)
			return true;

		try {
			// Checked before trimming. Boolean parses "true" in any case and treats anything else,
			// including null or a padded " true", as false.
			if (operator == 9)
				return new Boolean(lhs).booleanValue();

			if (operator == 10)
				return !new Boolean(lhs).booleanValue();

			boolean unaryOp = isUnaryOp(operator);

			String left = lhs.trim();
			
			// Unary operators ignore rhs, so it may be null for them.
			String right = unaryOp ? null : rhs.trim();

			// For the path operators, rhs is the pattern and lhs is the value being tested.
			if (operator == 1)
				return matchesPath(right, left);

			if (operator == 2)
				return !matchesPath(right, left);

			// TextUtils.isEmpty treats null as empty, which covers the unary case where right is
			// null.
			boolean leftEmpty = TextUtils.isEmpty(left);
			boolean rightEmpty = TextUtils.isEmpty(right);

			boolean bothEmpty = leftEmpty && rightEmpty;
			boolean oneEmpty = (leftEmpty || rightEmpty) && !bothEmpty;

			// settle empty operands without evaluating
			if (operator == 7
					|| operator == 8) {
				// Even and odd are false for an empty left side.
				if (leftEmpty)
					return false;
			} else if (operator == 3
					|| operator == 4) {
				// Less-than and greater-than are false if either side is empty.
				if (leftEmpty || rightEmpty)
					return false;
			}

			else if (operator == 5) {
				// Two empty sides are equal and exactly one empty side is unequal, decided without
				// evaluating: "" = "" is true, and "" = "3" is false.
				if (bothEmpty)
					return true;
				else if (oneEmpty)
					return false;
			} else if (operator == 6) {
				// Mirrors the equals case: two empty sides are not unequal, and one empty side is
				// unequal.
				if (bothEmpty)
					return false;
				else if (oneEmpty)
					return true;

			}

			Double leftVal;

			// A side that is not a number, such as "abc", evaluates to null, is logged, and falls
			// through to false. So text that isn't a number makes = and != both false, even for
			// "abc" = "abc".
			leftVal = evaluateExpression(left);

			if (leftVal == null) {
				TaskerLog.warn("Utils", "math eval: bad LHS expression: " + left);
			} else {
				if (unaryOp) {
					// The value has already been rounded to 3 decimals, so 4.0004 counts as even
					// (4.0), and 4.5 counts as odd because 4.5 % 2 is 0.5.
					if (operator == 7)
						return (leftVal.doubleValue() % 2) == 0;
					else if (operator == 8)
						return (leftVal.doubleValue() % 2) != 0;
					else
						TaskerLog.error("Utils", "bad unary operator: " + operator);
				} else {
					Double rightVal = evaluateExpression(right);

					if (rightVal == null) {
						TaskerLog.error("Utils", "math eval: bad RHS expression: " + right);
					} else {
						// Both sides are rounded to 3 decimals before this comparison, so
						// "0.1+0.2" = "0.3" is true even though the raw sum is
						// 0.30000000000000004.
						double d1 = leftVal.doubleValue();
						double d2 = rightVal.doubleValue();

						switch (operator) {
						case 5:
							TaskerLog.debug("Utils", "L " + d1 + " R " + d2
									+ " E " + (d1 == d2));
							return d1 == d2;
						case 6:
							return d1 != d2;

						case 3:
							return d1 < d2;
						case 4:
							return d1 > d2;
						default:
							TaskerLog.error("Utils", "conditionsMatch: unexpected operator: " + operator);
						}

					}
				}
			}
		} catch (Exception e) {
			TaskerLog.warnException("Utils", "conditionsMatch: op: " + operator + " lhs " + lhs + " rhs " + rhs, e);
		}

		return false;
	}

	/**
	 * Operators 9 and 10 count as unary as well, though conditionsMatch returns for them before it
	 * calls this.
	 */
	public static boolean isUnaryOp(int operator) {
		return operator == 7
				|| operator == 8
				|| operator == 9
				|| operator == 10;
	}

	public static boolean isBinaryOp(int operator) {
		return !isUnaryOp(operator);
	}

	/**
	 * The operators that compare evaluated numbers; 0, the path operators 1 and 2, and the boolean
	 * tests 9 and 10 are excluded.
	 */
	public static boolean isNumericOperator(int operator) {
		return operator == 5
				|| operator == 6
				|| operator == 4 || operator == 3
				|| operator == 7
				|| operator == 8;
	}

	/**
	 * Returns -1 when the setting is missing.
	 */
	public static int getIntSetting(ContentResolver cr, String setting) {
		int res = -1;
		
		try {
			res = Settings.System.getInt(cr, setting);
		} catch (Settings.SettingNotFoundException snfe) {
			TaskerLog.warn("Utils", "getIntSetting: setting not found: " + setting);
		}
		
		
		// A missing brightness mode, or a stored -1, is retried under "screen_auto". The recursive
		// call uses a different name, so it cannot repeat.
		if (res == -1 && setting.equals("screen_brightness_mode"))
		{
			res = getIntSetting(cr, "screen_auto");
		}
		return res;
	}

	/**
	 * Null for text that is not an integer; Integer does not trim, so " 5" gives null.
	 */
	public static Integer parseInteger(String s) {
		Integer i = null;
		try {
			i = new Integer(s);
		} catch (NumberFormatException nfe) {
		}
		return i;
	}

	/**
	 * Null for text that is not a number; Double accepts surrounding whitespace and forms such as
	 * "1e3" or "NaN".
	 */
	public static Double parseDouble(String s) {
		Double d = null;
		try {
			d = new Double(s);
		} catch (NumberFormatException nfe) {
		}
		return d;
	}

	/**
	 * Null when the file is missing; otherwise the result of readStream, which is "" if reading
	 * fails. Decodes with the platform default charset.
	 */
	public static String readFile(File file) {
		
		String contents = null;
		
		try {
			 FileInputStream fis = new FileInputStream(file);
			 
			 InputStreamReader rdr = new InputStreamReader(fis);

			 contents = readStream(rdr);
		} catch (FileNotFoundException fnfe) {
			TaskerLog.warn("Utils", file.toString() + " doesn't exist");
		}
		return contents;
	}

	/**
	 * Reads an app-private file, returning null without logging when it does not exist.
	 */
	public static String readInternalFile(Context context, String file) {
		
		String contents = null;
		
		try {
				FileInputStream fis = context.openFileInput(file);
				
				InputStreamReader rdr = new InputStreamReader(fis);
				
				contents = readStream(rdr);
		} catch (FileNotFoundException fnfe) {
		}
		
		return contents;
	}

	/**
	 * Reads to the end in 8 KB chunks and closes the reader, which also closes the stream under
	 * it. On an IOException the error is logged and "" is returned.
	 */
	public static String readStream(InputStreamReader rdr) {
		String contents = "";

		try {
			StringBuffer sb = new StringBuffer(8193);

			BufferedReader buffy = new BufferedReader(rdr, 8192);

			char[] buf = new char[8192];

			int len;

			while ((len = buffy.read(buf)) != -1) {
				sb.append(String.valueOf(buf, 0, len));
			}
			
			buffy.close();

			contents = sb.toString();
		} catch (IOException ioe) {
			TaskerLog.error("Utils", ioe.getMessage());
		}

		return contents;
	}

	public static String valueToString(Object o) {
		return o == null ? "<null>" : o.toString();
	}

	/**
	 * Only GSM cells with a known id give a string, formatted "GSM:cid.lac": cid 1234 with lac 56
	 * gives "GSM:1234.56". Other cell types, or a cid of -1, give null.
	 */
	public static String cellLocationString(CellLocation loc) {
		if (loc instanceof GsmCellLocation) {
			GsmCellLocation gsm = (GsmCellLocation) loc;
			if (gsm.getCid() != -1)
				return "GSM:" + gsm.getCid() + "." + gsm.getLac();
		}
		return null;
	}

	/**
	 * Reads the named column from the first row. Returns null when the query gives no cursor or no
	 * rows. The column must exist, because an index of -1 would be passed to getString.
	 */
	public static String queryColumn(ContentResolver cr, Uri uri, String column) {
		Cursor cursor = cr.query(uri, null, null, null, null);
		String value;

		if (cursor != null) {
			value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
			cursor.close();
		} else {
			value = null;
		}

		return value;
	}

	// value of valueColumn in the first row whose keyColumn equals keyValue
	public static String lookupColumnValue(ContentResolver cr, Uri uri, String keyColumn,
			String keyValue, String valueColumn) {
		// Scans every row from the start; keyValue must not be null, because equals is called on
		// it. The cursor is closed whether or not a row matched.
		Cursor cursor = cr.query(uri, null, null, null, null);

		if (cursor != null) {
			int valueIndex = cursor.getColumnIndex(valueColumn);
			int keyIndex = cursor.getColumnIndex(keyColumn);

			String value = null;

			while (cursor.moveToNext()) {
				if (keyValue.equals(cursor.getString(keyIndex))) {
					value = cursor.getString(valueIndex);
					break;
				}
			}

			cursor.close();

			return value;
		}

		return null;
	}

	/**
	 * The class name of the first home activity from findLauncherInfo, or null when there is none.
	 */
	public static String getLauncherActivityName(PackageManager pm) {
		ResolveInfo info = findLauncherInfo(pm);
		return info == null ? null : info.activityInfo.name;
	}

	/**
	 * packageUri has a form such as "package:a.b", whose scheme-specific part is the package name.
	 * Returns "" when the package is not found or has no label.
	 */
	public static String getAppLabel(PackageManager pm, String packageUri) {
		String label = "";

		String packageName = Uri.parse(packageUri).getSchemeSpecificPart();

		if (packageName != null) {
			ApplicationInfo appInfo;

			try {
				appInfo = pm.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				TaskerLog.warn("Utils", "can't get event package info: " + e.toString());
				appInfo = null;
			}

			if (appInfo != null) {
				CharSequence appLabel = pm.getApplicationLabel(appInfo);

				if (appLabel != null) {
					label = appLabel.toString();
				}
			}
		}

		return label;
	}

	public static void vibrate(Context context, long milliseconds) {
		vibrateIf(context, milliseconds, false);
	}

	/**
	 * With checkPref set, the "sHapt" preference (on by default) can turn vibration off. Any
	 * running vibration is cancelled first, so the new duration replaces it.
	 */
	public static void vibrateIf(Context context, long milliseconds, boolean checkPref) {
		
		if (checkPref) {
			SharedPreferences prefs = getAppPreferences(context);

			if (!prefs.getBoolean("sHapt", true))
				return;
		}

		Vibrator v = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		
		if (v != null) {
			v.cancel();

			v.vibrate(milliseconds);
		}
	}

	public static String getTrimmedText(TextView tv) {
		return tv.getText().toString().trim();
	}

	/**
	 * Gives a File whose path is relative to the storage root, with the storage prefix removed.
	 */
	public static File resolveSdFile(File file) {
		return new File(stripExternalStoragePath(file.toString()));
	}

	/**
	 * replaceFirst treats the storage path as a regex and does not anchor it, so its first
	 * occurrence anywhere in the path is removed. The "/?" also removes the slash after it:
	 * "/sdcard/Tasker/x" becomes "Tasker/x" when storage is "/sdcard".
	 */
	public static String stripExternalStoragePath(String path)
	{
		File csf = Environment.getExternalStorageDirectory();

		return path.replaceFirst(csf.toString() + "/?", "");
	}

	/**
	 * The type comes from getMimeType and is null for an unknown extension, which leaves the
	 * intent with data but no type.
	 */
	public static Intent viewFileIntent(File file)
	{
		String mimeType = getMimeType(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	public static String getMimeType(File file) {
		String url = "file://" + file.toString();
		String mt = MimeTypeMap.getFileExtensionFromUrl(url);

		if (mt == null || mt.length() == 0) {
			// fall back on our own implementation
			mt = getFileExtension(url, false);
		}

		MimeTypeMap mtm = MimeTypeMap.getSingleton();

		String mime = mt.equals("html") ? "text/html"
				: (mt.equals("csv") ? "text/csv" : (mt.equals("txt") ? "text/*"
						: mtm.getMimeTypeFromExtension(mt)));

		return mime;
	}

	/**
	 * Returns "" when there is no dot, when the only dot starts the name (as in ".nomedia"), when
	 * the name ends in a dot, or when the extension is longer than 4 characters. "song.mp3" gives
	 * "mp3" (".mp3" with includeDot), "a.jpeg" gives "jpeg", and "a.backup" gives "".
	 */
	public static String getFileExtension(String filename, boolean includeDot)
	{
		int fnl = filename.length();
		int lastDot = filename.lastIndexOf(".");

		if (lastDot <= 0 || lastDot == filename.length() - 1) {
			// no dot, leading dot only, or trailing dot
			return "";
		}

		// must be in last 4 chars to be a valid extension
		else if (fnl - lastDot - 1 > 4) {
			return "";
		} else {
			return filename.substring((includeDot ? 0 : 1) + lastDot);
		}

	}

	/**
	 * dirName is parsed as a URI and its encoded path is listed. The first file whose name ends
	 * with suffix gives its name without that suffix: "photo.jpg" with ".jpg" gives "photo".
	 * listFiles has no fixed order, so which match comes first is not defined. Returns "" when
	 * nothing matches or the folder can't be listed.
	 */
	public static String findBaseNameInDir(String dirName, String suffix)
	{
		String base = "";
		Uri u = Uri.parse(dirName);

		if (u != null) {
			String dirPath = u.getEncodedPath();

			if (dirPath != null) {
				File candidatesDir = new File(dirPath);

				File[] candidates = candidatesDir.listFiles();

				if (candidates != null) {
					for (int candidateIndex = 0; candidateIndex < candidates.length; candidateIndex++) {
						String path = candidates[candidateIndex].getName();

						if (path.endsWith(suffix)) {
							base = path.substring(0, path.length()
									- suffix.length());
							break;
						}
					}
				}
			}
		}

		return base;
	}

	/**
	 * Puts a space after every element, the last one included; a null list gives "null".
	 */
	public static String listToString(List<String> list)
	{
		String s = "null";

		if(list != null)
		{
			StringBuilder sb = new StringBuilder();

			for(String l : list)
			{
				sb.append(l).append(" ");
			}

			s = sb.toString();
		}

		return s;

	}

	/**
	 * Same format as listToString, in the set's iteration order.
	 */
	public static String setToString(Set<String> list)
	{
		String s = "null";

		if(list != null)
		{
			StringBuilder sb = new StringBuilder();

			for(String str : list)
			{
				sb.append(str).append(" ");
			}

			s = sb.toString();
		}

		return s;

	}
	
	/**
	 * The separator goes in only once the builder holds text, so leading empty entries add no
	 * separators: ["", "a"] joined with "," gives "a". Null entries print as "null", and a null
	 * array gives "<null>".
	 */
	public static String joinStrings(String strs[], String sep)
	{
		StringBuilder sb = new StringBuilder();

		if(strs == null)
		{
			sb.append("<null>");
		}
		else
		{
			for(String entry : strs)
			{
				if(sb.length() > 0)
				{
					sb.append(sep);
				}
				
				sb.append(entry);
			}
		}

		return sb.toString();

	}

	/**
	 * Unlike getTmpDir and getIconDirectory, this neither checks that storage is mounted nor
	 * creates the folder.
	 */
	public static File getSdBaseDir(SharedPreferences prefs)
	{
		File csf = Environment.getExternalStorageDirectory();

		return new File(csf, prefs.getString("sdR", "Tasker"));
	}

	/**
	 * Returns null only when the icon directory can't be had; otherwise a list, possibly empty. A
	 * folder named "Samples" is left out unless reposition is set, and full chooses between
	 * absolute paths and bare names.
	 */
	public static List<String> listIconFolders(SharedPreferences prefs, boolean reposition, boolean full)
	{
		List<String> folders = null;

		File icnDir = getIconDirectory(prefs);

		if (icnDir != null)
		{
			File fs[] = icnDir.listFiles();

			folders = new ArrayList<String>();

			if (fs != null && fs.length > 0) {
				for (int i = 0; i < fs.length; i++) {
					if (fs[i].isDirectory() && (reposition ||!fs[i].getName().equals("Samples"))) {
						if(full)
						{
							folders.add(fs[i].toString());
						}
						else
						{
							folders.add(fs[i].getName());
						}
					}
				}

			}
		}

		return folders;
	}

	/**
	 * Appends folder names and a final download item after the resource choices, so 3 types and 2
	 * folders give 6 entries. When the icon directory is unavailable, the resource array is
	 * returned as it is.
	 */
	public static String[] getIconTypes(Context context, SharedPreferences prefs, boolean withFolders)
	{
		String[] selections = context.getResources().getStringArray(R.array.icontype_select);

		if (withFolders)
		{
			List<String> folders = listIconFolders(prefs, true, true);

			if (folders != null)
			{
				// The extra slot is for the download item written after the loops.
				String[] all = new String[selections.length + folders.size() + 1];

				int i;

				for (i = 0; i < selections.length; i++)
				{
					all[i] = selections[i];
				}

				for (int folderIndex = 0; folderIndex < folders.size(); folderIndex++, i++)
				{
					all[i] = new File(folders.get(folderIndex)).getName();
				}

				all[i] = context.getString(R.string.icon_download_item);

				selections = all;
			}
		}

		return selections;
	}

	/**
	 * Lists this folder's files first, sorted, then recurses into subfolders while the limit
	 * allows. usedItems counts what callers have already gathered, so maxItems is a limit across
	 * the whole recursion: maxItems 10 with usedItems 7 allows at most 3 more files here.
	 * Subfolders are always expanded at deeper levels.
	 */
	public static List<File> listFilesLimited(File dir, boolean expandDirs,
			boolean audioOnly, int maxItems, int usedItems) {
		
		List<File> files = new ArrayList<File>();
		
		List<File> subDirs = new ArrayList<File>();

		File ds[] = dir.listFiles();

		for (int i = 0; i < ds.length; i++) {
			File df = ds[i];
			
			if (df.isDirectory()) {
				if (expandDirs)
					subDirs.add(df);
			} else {
				if (audioOnly
						&& !audioExtensions.contains(TaskerUtils.getFileExtension(df.getName(),
								false)))
					continue;

				files.add(df);
				// The check comes after the add, so the total reaches maxItems and stops there.
				if (files.size() + usedItems >= maxItems)
					break;

			}
		}
		
		// Sorted by File's natural order, which compares paths. Only this folder's files are
		// sorted; results from subfolders are appended after them.
		Collections.sort(files);

		for (File subDir : subDirs) {
			if (files.size() + usedItems >= maxItems)
				break;
			// Passes the running total so the nested call stops at the same overall limit.
			files.addAll(listFilesLimited(subDir, true, audioOnly, maxItems,
					files.size() + usedItems));
		}

		return files;
	}
	
	/**
	 * Writes an app-private file through openFileOutput with the given mode, for example private
	 * or append, using the default charset. Returns true only after the write and close succeed.
	 */
	public static boolean writeStringToFile(Context context, String s, String dest, int mode)
	{
		boolean ok = false;

		 FileOutputStream fos;
		try {
			fos = context.openFileOutput(dest, mode);
		
			 OutputStreamWriter out = new OutputStreamWriter(fos);

			 out.write(s);

			 out.flush();
			 out.close();

			ok = true;
		} catch (Exception e) {
			Log.e("Utils", e.getMessage());
		}
	
	
		return ok;
	
	}

	/**
	 * Same flow as writeStringToFile, but writes raw bytes with no charset conversion.
	 */
	public static boolean writeBytesToFile(Context context, byte[] b, String dest, int mode)
	{
		boolean ok = false;

		 FileOutputStream fos;
		try {
			fos = context.openFileOutput(dest, mode);
		
			 fos.write(b);

			 fos.flush();
			 fos.close();

			ok = true;
		} catch (Exception e) {
			TaskerLog.error("Utils", e.getMessage());
		}
	
	
		return ok;
	
	}

	/**
	 * Writes to any path; append is passed to FileWriter, and false replaces existing content.
	 */
	public static boolean writeTextFile(String s, File file, boolean append)
	{
		boolean ok;

		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(file, append), 8192);

			out.write(s);
			out.close();

			ok = true;
		} catch (IOException e) {
			Log.w("Utils", e.toString());
			ok = false;
		}

		return ok;
	}

	/**
	 * The greedy pattern takes everything up to and including the last dot: "a.b.c" gives "a.b.",
	 * and a name with no dot gives null.
	 */
	public static final String getPackagePrefix(String packageName)
	{
		if (packageNamePattern == null)
			packageNamePattern = Pattern.compile("\\A([^.]+\\.)+");

		Matcher m = packageNamePattern.matcher(packageName);

		return m.find() ? m.group(0) : null;
	}

	// This allows rewritten pkgs to match
	public static String normalizePackage(String pkg) {

		// Any name starting with this prefix, longer names included, is replaced by the app's own
		// package from getAppPackage.
		if (pkg.startsWith("net.ixletro.android.tasker")) {
			return TaskerUtils.getAppPackage();
		} else
			return pkg;
	}

	/**
	 * Pattern first and target second, with full debug logging.
	 */
	public static boolean matchesPath(String path, String event)
	{
		return matchPathPattern(path, event, true);
	}

	/**
	 * The pattern is a list of alternatives separated by "/", each matched against the whole
	 * target; the first match wins. "*" matches any run of characters, possibly empty, and "+"
	 * matches one or more. An all-lowercase alternative ignores case. Example: "*.mp3/Ring+"
	 * matches "song.MP3" and "Ringtone" but not "Ring" or "ring".
	 */
	public static boolean matchPathPattern(String pattern, String match, boolean logAll)
	{
		if (logAll)
		{
			TaskerLog.debug("Utils", "Pattern: |"+pattern+"| Target: |"+match+"|");
		}
		
		boolean isNot = false;
		boolean matched = false;

		// An empty pattern or a null target gives false, even when the pattern starts with "!",
		// since negation is only read later.
		if(TextUtils.isEmpty(pattern))
		{
			TaskerLog.warn("Utils", "null or empty pattern with target " + match);
		}
		else if(match == null)
		{
			TaskerLog.warn("Utils", "pattern " + pattern + " with null match target");
		}
		else
		{
			// A leading "!" negates the result of the whole list, not of one alternative.
			if(pattern.charAt(0) == '!')
			{
				isNot = true;
				pattern = pattern.substring(1);
			}
			
			// Removing outer slashes keeps split from making empty alternatives at either end.
			while(pattern.startsWith("/"))
			{
				pattern = pattern.substring(1);
			}
			
			while(pattern.endsWith("/"))
			{
				pattern = pattern.substring(0, pattern.length() - 1);
			}

			// An empty alternative from "a//b" becomes an empty regex, which matches only an empty
			// target.
			String elements[] = pattern.split("/");

			for (String element : elements) {
				// Case sensitivity is decided per alternative: any upper-case character makes that
				// alternative case-sensitive.
				boolean caseInsensitive = element.toLowerCase().equals(element);

				// Splits the text around the wildcards, so "*a+b" gives "", "a" and "b"; split
				// drops trailing empty strings, so a trailing wildcard adds no atom.
				String atoms[] = element.split("[\\*\\+]");

				/*
				 * * actually expands to .* + to .+
				 */

				// set up a parallel list of *'s +'s for template
				// use Integers as regex ones get screwed up going in as chars

				List<Integer> expanders = new ArrayList<Integer>();

				// Records the wildcards in order, so entry k is the wildcard that sat between
				// atoms k and k+1.
				for(int ind = 0; ind < element.length(); ind++)
				{
					int codePoint = element.codePointAt(ind);
					if(codePoint == '*' || codePoint == '+')
					{
						expanders.add(codePoint);
					}
				}

				// The leading and trailing wildcards are turned into regex by the start and end
				// flags below, not inside the atom loop. The atoms were split before this trim, so
				// trimming the element does not change them.
				boolean startStar = element.startsWith("*");
				boolean startPlus = element.startsWith("+");
				
				if(startStar || startPlus)
				{
					element = element.substring(1);
				}

				boolean endStar = element.endsWith("*");
				boolean endPlus = element.endsWith("+");
				
				if (endStar || endPlus) {
					element = element.substring(0, element.length() - 1);
				}

				{
					String patternString = "";
					int nonEmptyAtomIndex = 0;

					for (int atomIndex = 0; atomIndex < atoms.length; atomIndex++) 
					{
						// A separator is only written once a non-empty atom is in place, so the
						// empty first atom of "*a+b" adds nothing; the result is ".*a.+b", with
						// the leading ".*" coming from startStar.
						if(nonEmptyAtomIndex > 0)
						{
							if(expanders.get(atomIndex - 1) == '*')
							{
								patternString += ".*";
							}
							else
							{
								patternString += ".+";
							}
						}

						if (atoms[atomIndex].length() > 0) {
							// Quoting makes regex characters in the text, such as "." or "(",
							// match literally.
							patternString += Pattern.quote(atoms[atomIndex]);
							nonEmptyAtomIndex++;

						}
					}

					if(startStar)
					{
						patternString = ".*" + patternString;
					}
					else if(startPlus)
					{
						patternString = ".+" + patternString;
					}
					

					if(endStar)
					{
						patternString += ".*";
					}
					else if(endPlus)
					{
						patternString += ".+";
					}

					// DOTALL lets a wildcard cover line breaks in the target as well.
					int flags = Pattern.DOTALL;

					if(caseInsensitive)
					{
						flags |=Pattern.CASE_INSENSITIVE;
					}

					try
					{
						TaskerLog.debug("Utils", "try: " + patternString);
						// matches() requires the whole target to match, not just a part of it.
						matched = Pattern.compile(patternString, flags).matcher(match).matches();
						 if(matched)
						 {
							 break;
						 }
					}
					catch(PatternSyntaxException pse)
					{
						TaskerLog.error("Utils", "bad regex syntax: " + element);
					}
				}

			}

		}

		return isNot ? !matched : matched;
	}

	public static boolean isListEmpty(List list) {
		return list == null || list.size() == 0;
	}

	public static boolean isArrayEmpty(Object[] arr) {
		return arr == null || arr.length == 0;
	}

	/**
	 * type -1 accepts any network; otherwise type is a ConnectivityManager type constant. Returns
	 * true as soon as a connected network of that type is found.
	 */
	public static boolean hasNetwork(Context c, int type)
	{
		boolean gotNetwork = false;

		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(cm == null)
		{
			TaskerLog.warn("Utils", "no connectivity manager");
		}
		else
		{
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

			if(networkInfos != null)
			{
				for(int networkInfoInd = 0; !gotNetwork && networkInfoInd < networkInfos.length; networkInfoInd++)
				{
					NetworkInfo ni = (NetworkInfo)networkInfos[networkInfoInd];		

					int nt = ni.getType();

					if((type == -1 || type == nt) && ni.isConnected())
					{
						gotNetwork = true;
					}
				}
			}
			else
			{
				TaskerLog.debug("Utils", "haveNetwork: no network info");
			}
		}
		return gotNetwork;
	}

	/**
	 * Extracts into the zip file's own folder. An entry whose path falls outside that folder is
	 * skipped and makes the result false, but extraction goes on. Folders are made one level at a
	 * time, so a file's parent folder must come earlier as its own entry; otherwise opening the
	 * file throws, ending the extraction with false.
	 */
	public static boolean unzipFile(File inputZipFile)
	{
		boolean success = true;

		try
		{
			File zipEntryDestDir = inputZipFile.getParentFile();

			FileInputStream fis = new FileInputStream(inputZipFile);

			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, 8192));

			ZipEntry ze = null;

			int count = 0;

			while ((ze = zis.getNextEntry()) != null) {
				count++;

				String zf = ze.getName();

				File zipEntry = new File(zf);

				// Absolute entry names are kept as they are and then pass only if they point
				// inside the destination.
				if(!zipEntry.isAbsolute())
				{
					zipEntry = new File(zipEntryDestDir, zf);
				}

				if(!isInsideDir(zipEntryDestDir, zipEntry))
				{
					TaskerLog.warn("Utils", "zip entry outside destination dir: " + zf);
					success = false;
					continue;
				}

				// A folder entry that already exists makes mkdir return false, which is only
				// logged.
				if (ze.isDirectory()) {
					if(!zipEntry.mkdir())
					{
						TaskerLog.warn("Utils", "failed to make zip dir: " + zipEntry);
					}
					continue;
				}

				byte[] buffer = new byte[2048];

				// An existing file of the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(zipEntry);

				BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);

				int len = 0;

				while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, len);
				}

				bos.flush();
				bos.close();
			}

			zis.close();
			fis.close();

			// An archive with no entries counts as a failure.
			if(count == 0)
			{
				TaskerLog.warn("Utils", inputZipFile.toString() + ": no zip entries");
				success = false;
			}
		}
		catch(FileNotFoundException fnfe)
		{
			TaskerLog.warn("Utils", inputZipFile.toString() + ": file not found: " + fnfe.getMessage());
			success = false;
		}
		catch(IOException ioe)
		{
			TaskerLog.warn("Utils", inputZipFile.toString() + ": " + ioe.toString());
			success = false;
		}

		return success;
	}


	/**
	 * Canonical paths resolve ".." and links, so an entry "../x" extracted into "/sd/dl" becomes
	 * "/sd/x" and is rejected. A null dir means the current folder.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = (dir == null ? new File(".") : dir).getCanonicalPath();
		String target = file.getCanonicalPath();

		// The trailing separator stops "/sd/dl2/x" from passing as inside "/sd/dl".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return target.equals(base) || target.startsWith(prefix);
	}

	// level: no compression: Deflater.NO_COMPRESSION (0)
	// max compression: Deflater.BEST_COMPRESSION (9)
	public static boolean zipFiles(File[] fileEntries, File outFile, int compressionLevel)
	{
		// An existing archive is deleted first. If that fails, nothing is written and false is
		// returned.
		boolean success = true;

		if(outFile.exists())
		{
			if(!outFile.delete())
			{
				TaskerLog.warn("Utils", "failed to delete existing archive file");
				success = false;
			}
		}

		if(success)
		{
			try
			{
				FileOutputStream fileOutputStream = new FileOutputStream(outFile);
				ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
				zipOutputStream.setLevel(compressionLevel);

				for(int fileEntryInd=0; fileEntryInd < fileEntries.length; fileEntryInd++)
				{
					// Entries are named by file name alone, so two files with the same name from
					// different folders give a duplicate entry, which putNextEntry rejects with a
					// ZipException that ends the write with false.
					ZipEntry zipEntry = new ZipEntry(fileEntries[fileEntryInd].getName());

					FileInputStream fileInputStream = new FileInputStream(fileEntries[fileEntryInd]);

					try
					{
						zipOutputStream.putNextEntry(zipEntry);     
						 
						int c = fileInputStream.read();
						
						while(c != -1)
						{
							zipOutputStream.write(c);
							c = fileInputStream.read();
						}
					}
					finally
					{
						fileInputStream.close();
					}
				}

				zipOutputStream.close();
			}
			catch(FileNotFoundException fnfe)
			{
				TaskerLog.warn("Utils", "archive file not found " + outFile.toString());
				success = false;
			}
			catch(IOException ioe)
			{
				TaskerLog.warn("Utils", ioe.toString());
				success = false;
			}
		}

		return success;
	}

	/**
	 * Duration 1 is Toast.LENGTH_LONG.
	 */
	public static void showErrorTitled(Context context, String text) {
		showTitledIconToast(context, "Error", text, 1);
	}

	/**
	 * Uses the app's own icon resource as the toast icon.
	 */
	public static void showTitledIconToast(Context context, String title, String text, int duration) {
		AppIconArg appIconArg = new AppIconArg();
		appIconArg.setResource(R.drawable.icon_tasker);

		showIconToast(context, title, text, appIconArg, duration);
	}

	public static void showErrorRes(Context context, int textId) {
		showError(context, context.getString(textId));
	}

	public static void showError(Context context, String text) {
		TaskerUtils.showMessage(context, "Error: " + text);
	}

	public static void showMessageRes(Context context, int textId) {
		TaskerUtils.showMessage(context, context.getString(textId));
	}

	public static void showMessageDialog(Context context, String title,
			String text) {
		InformDialog id = new InformDialog(context);

		id.setMessage(title, text);

		id.show();
	}

	public static void showWarning(Context context, String text) {
		TaskerUtils.showMessage(context, "Warning: " + text);
	}

	public static void showWarningRes(Context context, int textId) {
		showWarning(context, context.getString(textId));
	}

	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	public static byte[] bitmapToPng(Bitmap b)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		
		return os.toByteArray();
	}

	/**
	 * Targets the system settings widget provider explicitly, with the alternative category.
	 */
	public static Intent createSettingsWidgetIntent()
	{
		Intent intent = new Intent();

		intent.setComponent(new ComponentName(
				"com.android.settings",
				"com.android.settings.widget.SettingsAppWidgetProvider"
		));

		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		return intent;
	}

	public static void broadcastVolume(Context context, int stream) {
		Intent intent = new Intent("org.openintents.audio.action_volume_update");
		intent.putExtra("org.openintents.audio.extra_stream_type", stream);
		
		context.sendBroadcast(intent);
	}

	/**
	 * Temporary task ids are not stored. Otherwise the id is saved as "lTsk" in the shared state
	 * file, and commit writes it before returning.
	 */
	public static void saveLastTask(Context context, int id)
	{
		if(!TaskerData.isTempId(id))
		{
			// save last for quick reselect
			SharedPreferences wmp = context.getSharedPreferences("net.ixletro.android.tasker.statey", 0);
			SharedPreferences.Editor lste = wmp.edit();
			lste.putInt("lTsk", id);
			lste.commit();
		}
	}

	/**
	 * Returns true when no soft keyboard is needed or when one was requested, and false only when
	 * one is needed but there is no input method manager.
	 */
	public static boolean showSoftKeyboardIfNeeded(Context context) {
        
        int hardKeyboardState = context.getResources().getConfiguration().hardKeyboardHidden;

        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed; any other state, hidden or
        // undefined, calls for the soft keyboard.
        if(hardKeyboardState != android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO)
        {
        	// hidden or not available

        	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    		if(imm != null)
    		{
    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    			return true;
    		}

    		return false;
        }

        return true;
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the rest in
	 * place. Only folders are handled: a plain file passed in is not deleted, and true is
	 * returned.
	 */
	public static boolean deleteRecursive(File fileOrDir) {
		boolean isRecursiveDelete = true;
        if (fileOrDir.isDirectory())
        {
        	File[] listFiles= fileOrDir.listFiles();
            if (listFiles != null)
            {
            	
            	for (int fileIndex=0; fileIndex< listFiles.length; fileIndex++)
            			{
            		        	File object = listFiles[fileIndex];
            		        	if (object.isDirectory())
            		            {
            		                // A subfolder's result replaces the flag, and a failure there
            		                // ends the loop through the check below.
            		                isRecursiveDelete = deleteRecursive(object);
            		            } 
            		        	else 
            		        	{
            		                isRecursiveDelete &= object.delete();
            		            }
            			
            		            if (!isRecursiveDelete)
            		            {
            		                return isRecursiveDelete;
            		            }
            			}

                // The folder itself can only be removed once its contents are gone, so it is
                // deleted last.
                isRecursiveDelete = fileOrDir.delete();
            }
        }
        return isRecursiveDelete;
    }

	/**
	 * Both this and getTasksDir name a folder under the base from getSdBaseDir, using a preference
	 * for the name; neither creates it.
	 */
	public static File getProfilesDir(SharedPreferences prefs) {
		return new File(getSdBaseDir(prefs), prefs.getString("prfd", "profiles"));
	}

	public static File getTasksDir(SharedPreferences prefs) {
		return new File(getSdBaseDir(prefs), prefs.getString("tsk", "tasks"));
	}

	/**
	 * mkdirs creates the base and the icon folder in one call. Returns null when storage is not
	 * mounted or the folder still does not exist.
	 */
	public static File getIconDirectory(SharedPreferences prefs) {
		
		File dir = null;

		File sd = TaskerUtils.getMountedStorage();

		if (sd != null) {
			File base = new File(sd, prefs.getString("sdR", "Tasker"));

			dir = new File(base, prefs.getString("icnDir", ".icn"));
			
			if (!dir.exists())
				dir.mkdirs();
			if (!dir.exists())
				dir = null;
		}

		return dir;
	}

	/**
	 * Parses the SDK level string; if it is not numeric, 3 is used.
	 */
	public static int getSdkVersion() {
        
		Integer intVer = TaskerUtils.parseInteger(Build.VERSION.SDK);

        return intVer == null ? 3 : intVer.intValue();
	}

	public static String getAppPackage(){
		return Tasker.class.getPackage().getName();
	}

	/**
	 * Joins the paths by plain concatenation, so path must begin with a separator: "/sdcard" and
	 * "/Tasker" give "/sdcard/Tasker".
	 */
	public static File resolveFile(File sdFile, String path)
	{
		return new File(sdFile.toString() + path);
	}

	/**
	 * Channels are 5 MHz apart starting at 2412: 2412 gives 1, 2437 gives 6 and 2462 gives 11.
	 * Anything below 2412 gives 0.
	 */
	public static int frequencyToChannel(int frequency)
	{
		if(frequency < 2412)
		{
			// below the 2.4GHz WiFi band
			return 0;
		}
		
		return ((frequency - 2412) / 5) + 1;
	}

	public static String formatIpAddress(int ip)
	{
		return (ip >> 0 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	/**
	 * Each character is weighted by its position, and the first character has weight 0: "ab" gives
	 * 98 ('b' times 1). Sums past the int range wrap.
	 */
	public static int hashString(String s)
	{
		int hash = 0;

		for (int i = 0; i < s.length(); i++)
		{
			hash += s.charAt(i) * i;
		}

		return hash;
	}

	public static void setComponentEnabled(PackageManager pm, String className, boolean enable) {
		setComponentState(pm, className, enable?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	/**
	 * Acts on a component in this app's package and writes only when the state differs.
	 * DONT_KILL_APP keeps the app's process running through the change.
	 */
	public static void setComponentState(PackageManager pm, String className, int state) {
		ComponentName receiver = new ComponentName(TaskerUtils.getAppPackage(), className);
		
		int ps = pm.getComponentEnabledSetting(receiver);
		
		TaskerLog.debug("Utils", className + ": " + getComponentStateName(ps) + " -> " + getComponentStateName(state));
		
		if (ps != state) {
			pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
		}
	}

	private static String getComponentStateName(int s) {
		return (s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? "On" : (s == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "Off" : (s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? "Def" : "?"));
	}

	// enables the call receivers needed by the stored call settings; disableAll turns both off
	public static void setReceiversEnabled(Context context, boolean disableAll) {
		// Both receivers start disabled. Any stored value equal to "block" enables the blocker,
		// and any other value enables the rewriter, so mixed entries enable both; disableAll skips
		// the scan.
		int rewriterState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		
		SharedPreferences ssprefs = context.getSharedPreferences("net.ixletro.android.tasker.blocky", 0);
		
		int blockerState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		
		if (!disableAll) {
			for(Map.Entry<String,?> e : ssprefs.getAll().entrySet()) {
				if (e.getValue().equals("block")) {
					blockerState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				} else {
					rewriterState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
				}
			}
		}
		
		setComponentState(context.getPackageManager(), ReceiverStaticCallRewriter.class.getName(), rewriterState);
		setComponentState(context.getPackageManager(), ReceiverStaticCallBlocker.class.getName(), blockerState);
	}

	/**
	 * Lets a non-activity context start an activity in a new task that stays out of recents and
	 * history.
	 */
	public static void setIntentFlags(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	}

	/**
	 * Returns null unless the state is exactly MEDIA_MOUNTED, so storage mounted read-only counts
	 * as unavailable.
	 */
	public static File getMountedStorage() {
		
		File sd = null;

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			sd = Environment.getExternalStorageDirectory();
		}

		return sd;
	}

	public static List<ResolveInfo> queryHomeActivities(PackageManager pm) {
		final Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setAction(Intent.ACTION_MAIN);
		return pm.queryIntentActivities(intent, 0);
	}

	/**
	 * Takes the first home activity in the order the package manager returns, which is not
	 * necessarily the default one.
	 */
	public static ResolveInfo findLauncherInfo(PackageManager pm) {
		List<ResolveInfo> homes = queryHomeActivities(pm);
		return isListEmpty(homes) ? null : homes.get(0);
	}

	/**
	 * isBuildFlagSet returns true, so the result always has the "Cupcake" suffix before the slash
	 * and the fixed version string.
	 */
	public static String getTaskerVersion() {
		StringBuilder taskerVersion = new StringBuilder();
		taskerVersion.append("Tasker");
		if (isBuildFlagSet()) {
			taskerVersion.append("Cupcake");
		}
		return taskerVersion.append("/").append("1.0.11m").toString();
	}

	public static boolean isBuildFlagSet() {
		return true;
	}

	/**
	 * Matches services by short class name, which starts with "." only for classes inside the
	 * component's own package, and counts a match only if it runs in this process; matches
	 * elsewhere are logged and ignored. Asks for up to 9999 running services.
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		if(am == null)
		{
			TaskerLog.warn("Utils", context.getResources().getString(R.string.err_no_activity_manager));
		}
		else
		{
		
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(9999);

			String dotSeviceName = "." + serviceName;

			
			for(int i = 0; i < services.size(); i++)
			{
				ActivityManager.RunningServiceInfo rsi = services.get(i);
				
				if(rsi.service.getShortClassName().equals(dotSeviceName))
				{
					if(rsi.pid == android.os.Process.myPid())
					{
						return true;
					}
					else
					{
						TaskerLog.debug("Utils", "found service " + dotSeviceName + " in another process!");
					}
				}
			}
		}

		return false;
	}

	/**
	 * Goes through the TelephonyReflect helper and returns null if it is unavailable, there is no
	 * telephony manager, or any exception occurs.
	 */
	public static ITelephony getTelephony(Context context) {
		ITelephony telephony = null;

		try {
			if (TelephonyReflect.isAvailable()) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				if (tm == null) {
					TaskerLog.debug("Utils", "no telephony manager");
				} else {
					telephony = TelephonyReflect.getTelephony(tm);
				}
			} else {
				TaskerLog.warn("Utils", "can't access telephony service");
			}
		} catch (Exception e) {
			TaskerLog.debug("Utils", "getTelephony: " + e.toString());
		}

		return telephony;
	}

	/**
	 * An empty array counts as all null.
	 */
	public static boolean allNull(Object[] arr) {
		boolean allNull = true;

		for(Object obj : arr)
		{
			if(obj != null)
			{
				allNull = false;
				break;
			}
		}
		
		return allNull;
	}

	public static boolean alwaysTrue() { return true; } 

	/**
	 * True when the cipher that the encryption actions default to can't be had on this platform.
	 */
	public static boolean isEncryptionUnavailable() {
		try {
			// getInstance throws when no installed provider offers this algorithm, and any
			// exception counts as unavailable.
			javax.crypto.SecretKeyFactory.getInstance("PBFOzlvZP8Nvj505EzmBGD-SJW-IcscIXI");
			return false;
		} catch (Exception e) {
			TaskerLog.debug("Utils", "encryption unavailable: " + e.toString());
			return true;
		}
	}

	/**
	 * Flag 0: whether mobile data is connected.
	 */
	public static boolean readStateFlag(Context context, int flag) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any flag other than 0 returns false.
		return flag == 0 && tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED;
	}

	/**
	 * type is a Sensor type constant; true only when the device has a default sensor of that type.
	 */
	public static boolean hasSensor(Context context, int type) {
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		return  sensorManager != null && sensorManager.getDefaultSensor(type) != null;
	}

	/**
	 * Returns null on platforms where Service has no startForeground(int, Notification); callers
	 * have to invoke it through reflection.
	 */
	public static Method getStartForegroundMethod() {
		 Method startFg = null;
        try {
        	startFg = Service.class.getMethod("startForeground", new Class[] {
                    Integer.TYPE, Notification.class});
            

        } catch (Exception e) {
        	// not available on this platform version
        }
		return startFg;
	}

	/**
	 * Passes the title and asset resource ids to HTMLActivity; its result comes back to the
	 * caller's onActivityResult with reqCode.
	 */
	public static void startUserGuide(Activity act, int reqCode) {
		Intent assetWebIntent = new Intent(act, HTMLActivity.class);
		assetWebIntent.putExtra("wti", R.string.help_title_userguide);
		assetWebIntent.putExtra("rid", R.string.asset_file_userguide_index);
		
		act.startActivityForResult(assetWebIntent, reqCode);
	}

	// null if the setting can't be read
	public static Boolean getMasterSync()
	{
		Method getMasterSyncAutomatically = null;

		try {
			// Looked up by reflection so the code still runs where the method does not exist.
			getMasterSyncAutomatically = ContentResolver.class.getMethod("getMasterSyncAutomatically");
		} catch (NoSuchMethodException e) {
			TaskerLog.debug("Utils", "nsm: getMasterSyncAutomatically");
		}

		if (getMasterSyncAutomatically != null) {
			getMasterSyncAutomatically.setAccessible(true);
			try {
				// The method is static, so invoke takes null as the receiver.
				return (Boolean) getMasterSyncAutomatically.invoke(null);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getTargetException();
				
				TaskerLog.error("Utils", ite.toString());
				
				TaskerLog.error("Utils", cause.toString());
			} catch (Exception e) {
				TaskerLog.error("Utils", e.toString());
			}
		}
		
		return null;
	}

	/**
	 * A ListView only has children for visible rows, so adapter positions become child indexes
	 * relative to the first visible row. With row 10 first visible, position 12 is child 2;
	 * positions off screen select nothing.
	 */
	public static void selectItems(ListView lv, int first, int second) {
		int firstPos = first - lv.getFirstVisiblePosition();
		int secondPos = second - lv.getFirstVisiblePosition();
		
		for(int childInd = 0; childInd < lv.getChildCount(); childInd++)
		{
			View child = lv.getChildAt(childInd);
			
			child.setSelected((childInd == firstPos) || (childInd == secondPos));
		}
	}

	/**
	 * Places pos so that its top sits one item height above the list's middle: a list 800 tall
	 * with 100-tall items gives an offset of 300. The list needs at least one visible child.
	 */
	public static void scrollToPosition(ListView lv, int pos) {
		int listHeight = lv.getHeight();
		int itemHeight = lv.getChildAt(0).getHeight();		
		
		lv.setSelectionFromTop(pos, (listHeight/2) - itemHeight);
		
	}

	/**
	 * Wraps the expression in a one-element array, so index 0 (add) has nothing to fold and the
	 * result is the value of that element.
	 */
	public static final Double evaluateExpression(String expression) {
		String elements[] = new String[1];

		elements[0] = expression;

		Double result = evalMathAux(elements, 0);

		// Rounds the result to 3 decimals: "10/3" gives 3.333.
		if (result != null)
			result = roundTo(result, 3);

		return result;
	}

	public static boolean[] copyBooleans(boolean[] booleans) {
		boolean[] copy = new boolean[booleans.length];

		for (int i = 0; i < booleans.length; i++)
			copy[i] = booleans[i];
		return copy;
	}

	public static void fillBooleans(boolean b[], boolean v) {
		for (int i = 0; i < b.length; i++)
			b[i] = v;
	}

	/**
	 * Settings.System.getInt throws both when the setting is missing and when its value is not an
	 * integer, so either case gives false.
	 */
	public static boolean hasSystemSetting(ContentResolver cr, String setting)
	{
		try
		{
			Settings.System.getInt(cr, setting);
			
			return true;
		}
		catch(Settings.SettingNotFoundException snfe)
		{
			return false;
		}
	}

	/**
	 * Encodes with the ISO-8859-1 charset, turning spaces into "+": "a b&c" gives "a+b%26c". If
	 * encoding fails, the input is returned unchanged.
	 */
	public static String urlEncode(String s)
	{
		String e;
		try
		{
			e = URLEncoder.encode(s, "ISO-8859-1");
		}
		catch (Exception ee) 
		{
			TaskerLog.error("Utils", "URL encoding error: " + ee.toString());
			e = s;
		}
		return e;
	}

	/**
	 * Letters and digits of any script, and dots, are kept; every other character becomes "_", so
	 * the length is unchanged: "my file/1.txt" gives "my_file_1.txt".
	 */
	public static String sanitizeFileName(String fileName) {
		StringBuilder sb = new StringBuilder(fileName.length());
		
		for(int fileNameIndex = 0; fileNameIndex < fileName.length(); fileNameIndex++)
		{
			char fnc = fileName.charAt(fileNameIndex);
			
			if(Character.isLetterOrDigit(fnc) || fnc == '.')
			{
				sb.append(fnc);
			}
			else
			{
				sb.append("_");
			}
		}

		return sb.toString();
	}

	// checks the size of the installed package file
	public static boolean isSignatureValid()
	{
		// Computed once and cached. It starts as true, so when no matching file is found the
		// result stays true.
		if(signatureValid == null)
		{
			signatureValid = true;

			String appPackage = getAppPackage();

			StringBuilder dir = new StringBuilder();
			dir.append(File.separator).append(PathConstants.dataDirName + File.separator).append(PathConstants.appDirName);

			if(952043 != 888888)
			{
				StringBuilder xx = new StringBuilder();

				xx.append(PathConstants.apkPrefix);

				xx.append("p");

				xx.append(PathConstants.apkSuffix);

				// Tries the bare package name, then "-1" through "-221" suffixes, and stops at the
				// first file that exists.
				for(int pi = 0; pi < 222; pi++)
				{
					String path = ((pi==0) ? appPackage : appPackage + "-" + String.valueOf(pi)) + "." + xx.toString();

					File m = new File(dir.toString(), path);

					if(m.exists())
					{
						long mySize = m.length();

						// The result becomes false when the file's length is more than 25 bytes
						// away from the fixed size.
						if(Math.abs(mySize - 952043) > 25L)
						{
							signatureValid = false;
						}
						
						break;
					}
				}
			}
		}

		return signatureValid;
	}
}

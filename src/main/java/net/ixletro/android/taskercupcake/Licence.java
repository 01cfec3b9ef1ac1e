/*
 * Holds the activity and static helpers for licence key state. The key lives under "lcl" in the
 * "statey" preferences. storeLicence writes it to an encrypted file on mounted storage, and
 * restoreLicence reads it back. A check goes either through a ResponseHandler built with a public
 * key (startBackgroundCheck) or through a LicenceCheckTask fetching a validation URL (runCheck),
 * chosen by TaskerUtils.alwaysTrue(). The screen shows the status and the days left of a 7-day
 * period from the stored install time. In onClick, the current button label decides the action.
 * Static fields share the checker, handler, listener and progress dialog across instances until
 * destroyChecker or dismissProgress clears them.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;

import unnamed.LicenceCheckListener;
import unnamed.LicenceCheckTask;
import unnamed.LicenceResultRunnable;
import unnamed.LicenceTextWatcher;
import unnamed.LicenseStatusHolder;
import unnamed.MarketLinks;
import unnamed.PrefKeys;
import unnamed.ResponseHandler;
import unnamed.ResultListener;
import unnamed.HtmlDialog;
import unnamed.StreamCrypt;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;

public class Licence extends Activity implements View.OnClickListener, ResultListener 
{
	private TextView statusText, remainingText, titleText;
	private EditText keyText;
	private Button validateButton, exitButton;
	private ImageButton helpButton;
	private TableRow remainingRow, keyRow;

	private SharedPreferences statePrefs;

	/**
	 * Shared across instances. Set by runCheck or onClick and cleared only through
	 * dismissProgress.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Wall-clock milliseconds, written only by non-user checks and compared only by user checks in
	 * runCheck. It starts at 0, so a user check before any background check is not delayed.
	 */
	private static long lastCheckTime = 0;

	/**
	 * A non-null checker means a background check is in progress, so startBackgroundCheck refuses
	 * to start another until destroyChecker clears it.
	 */
	private static ResponseHandler checker = null;
	/**
	 * Created by startBackgroundCheck on its calling thread. postCheck requires it to be set, that
	 * is, after a background check has started and before destroyChecker runs.
	 */
	private static Handler handler = null;

	private static LicenceCheckListener listener = null;

	public static SharedPreferences getStatePrefs(Licence l) 
	{
		return l.statePrefs;
	}

	/**
	 * Returns null, after showing an error, when no key is stored. Otherwise the URL carries the
	 * SDK version, the key and the device id, falling back to "0000000". m 1 appends "&mode=v", m
	 * 2 appends "&mode=r", and any other value appends nothing. onClick passes 0 to validate and 2
	 * to release.
	 */
	private static String buildValidationUrl(Context context, int m)   
	{
		String r = null;
		
    	SharedPreferences stateyPrefs = context.getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE);
    	String key = stateyPrefs.getString("lcl", "");
    
    	if (TextUtils.isEmpty(key))
    		TaskerUtils.showError(context, "order code is empty");
    	else
    	{       	
        	r = "http://licence.example/cgi-bin/nph-validate.cgi?app=tasker&sdk=" + TaskerUtils.getSdkVersion() + "&key=" + key + "&deviceID=" + getDeviceId(context, "0000000");
        	if (m == 1)
        		r += "&mode=v";
        	else
        	if (m == 2)
        		r += "&mode=r";
    	}
    	
		return r;
	}	

	/**
	 * A null telephony service or an empty id both give defaultId.
	 */
	public static String getDeviceId(Context context, String defaultId)   
	{
		String r = null;
	
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr !=  null) 
			r = tMgr.getDeviceId();
		else
			TaskerLog.warn("Licence", "getDeviceID: no telephony manager");
		
		if (TextUtils.isEmpty(r))
			r = defaultId;
		
		return r;
	}
	
	public static void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void finishWithResult(int resultCode)
	{
		setResult(resultCode);
		finish();
	}
    public static void checkLicence(Context context)
    {
    	if (TaskerUtils.alwaysTrue())
    		startBackgroundCheck(context, false);
    	else
    		runCheck(context, null, false, 0);
    }
    
    public static void postCheck(Context context, int requestId, boolean resultCheck)
    {
    	handler.post(new LicenceResultRunnable(requestId, context, resultCheck));
    }
    
    /**
     * Elapsed time is in whole seconds. For example, a user check 20 s after the last background
     * check warns to wait at least 40 seconds and starts nothing. The progress dialog is shown
     * only for user checks, and only after execute was called with a non-null URL.
     */
    private static void runCheck(Context context, ResultListener rl, boolean resultCheck, int m)   
    {
    	long nowElapsed = (System.currentTimeMillis() - lastCheckTime) / 1000;
    	final long minSecs = 60;

    	// user-requested checks are rate limited
    	if (resultCheck && nowElapsed < minSecs)
    		TaskerUtils.showWarning(context, "I just did a check, please wait at least " + (minSecs - nowElapsed) + " seconds before trying again.");
    	else
    	{  	
    		if (!resultCheck)
    			lastCheckTime = System.currentTimeMillis();

    		LicenceCheckTask lct = new LicenceCheckTask(context, rl, resultCheck, m);    		
   		
    		String url = buildValidationUrl(context, m);
    		
	    	if (url == null)
	    		TaskerLog.warn("Licence", "check failed, couldn't get url");
	    	else
	    	{
		    	lct.execute(url);
		    	if (resultCheck)
		    	{
		    		progressDialog = ProgressDialog.show(context, "Contacting validation server", "Just a moment...", true);
		    	}
	    	}
    	}
    }
	
    /**
     * Leaves statePrefs untouched when the file is missing, unreadable, fails to decrypt, or holds
     * text that does not match isValidKeyFormat. The cipher key is registered only around the
     * decrypt call.
     */
    public static void restoreLicence(SharedPreferences prefs, SharedPreferences statePrefs)
    {
    	String key = null;
    	
    	File licenceFile = getLicenceFile(prefs);

    	if (licenceFile != null && licenceFile.exists())
    	{
    			String cipherText = TaskerUtils.readFile(licenceFile);
    			
    			if (cipherText == null)
    				TaskerLog.warn("Licence", "restoreLicence: null cipherText");
    			else
    			{
    				enableCipher();
    				key = StreamCrypt.decryptString("&!&&&))(WE)", cipherText);
    				disableCipher();    			
    				if (key == null)
    					TaskerLog.warn("Licence", "restoreLicence: null key");
    				else 
    				if (!isValidKeyFormat(key))
    				{
    					TaskerLog.warn("Licence", "restoreLicence: bad cleartext key");
    					key = null;
    				}
    			}
    	}
    	
		if (!TextUtils.isEmpty(key))
		{
			saveKey(statePrefs, key);
			TaskerLog.debug("Licence", "old key from "+ licenceFile.toString());
		}
    }

    /**
     * The key is trimmed and compared with the stored value, and it is committed only when it
     * differs.
     */
    private static void saveKey(SharedPreferences statePrefs, String key)
    {
    	key = key.trim();
    	
    	if (!statePrefs.getString("lcl", "").equals(key))
    		statePrefs.edit().putString("lcl", key).commit();
    }
    
    /**
     * The install time under PrefKeys.keyLicenceId defaults to now, so with nothing stored zero
     * days have passed and no check starts. A value stored 36 hours ago gives 1 day and proceeds.
     * Returns true only when a new ResponseHandler was created. A user request that is refused
     * shows an error.
     */
    public static boolean startBackgroundCheck(Context context, boolean user)   
    {
      	SharedPreferences statePrefs = context.getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE);
      	
    	final long licenceCode = statePrefs.getLong(PrefKeys.keyLicenceId, System.currentTimeMillis());

    	final long daysSinceInstall = (System.currentTimeMillis() - licenceCode) / (24 * 60 * 60 * 1000);
    	if (daysSinceInstall >= 1)
    	{
	    	if (checker != null)
	    	{
	    		if (user)
	    			TaskerUtils.showError(context, "a background check is already in progress");
	    	}
	    	else
	    	{
	    		handler = new Handler();

                final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwkRBNCcZ9xJYNcklVEBbSOFkmdKDqu+XnVY07pR4CqayyD+abUeGHqS/V8uoOYNish0O7jUaB0V8Nmc4sFa4Cpcm7EkB/4S4AdTWdiyZqIyXV1bgeLHw6d6pLMApZurTiBq26cs7rJ9mbFiOkmNYF9/MG3qtgOYUKHxoLGY+MmehTpqgKFM97dtXnfqRfhw/8CvK2tABUEGDYiazISIs/DdVAIM/22KBvBRcYMR5hR53CbMXKYBRwIcyi9tSkgD8Z13LTBLkAv3li1XHFkkRhEM8UTCsAXqaVgi2Chvkn2MXFZsB3jcBQJ6rYwbh+xDh6jmy4SiutC31diSxKNkd6wIDAQAB";

	    		listener = new LicenceCheckListener(context, user); 
	    	    
    			checker = new ResponseHandler(context, new LicenseStatusHolder(), base64EncodedPublicKey);
    	        checker.setListener(listener);
    	        
    	        return true;
	    	}
    	}
    	else
    		if (user)
    			TaskerUtils.showErrorRes(context, R.string.licence_msg_market_wait_for_payment);
    	
    	return false;
    }

    public static boolean hasKey(SharedPreferences statePrefs)
    { return statePrefs.getString("lcl", "").length() > 0; }
    
	/**
	 * Accepts twelve or more digits, or exactly four letter-letter-digit groups in upper case, for
	 * example "AB1CD2EF3GH4". onClick therefore upper-cases input before this test.
	 */
	private static boolean isValidKeyFormat(String key)
	{
		return key.matches("[0-9]{12,}") || 
			   key.matches("([A-Z][A-Z][0-9]){4}");
	}

	public static Button getValidateButton(Licence l) 
	{
		return l.validateButton;
	}

	/**
	 * Returns null when no storage is mounted. As a side effect it creates the folder named by
	 * "sdR" (default "Tasker").
	 */
	public static File getLicenceFile(SharedPreferences prefs)  
	{
		File file = null;		

		File storageDir = TaskerUtils.getMountedStorage();
		if (storageDir != null)
		{
			String sdRoot = prefs.getString("sdR", "Tasker");
			storageDir = new File(storageDir, sdRoot);
			if (!storageDir.exists())
				storageDir.mkdirs();
			
			file = new File(storageDir, "licence.txt.enc");
		}
		
		return file;
	}

	/**
	 * Positions 2, 5, 8 and so on get digits; all other positions get upper-case letters. A length
	 * of 12 gives LLDLLDLLDLLD, which matches the second pattern in isValidKeyFormat. Draws of 'O'
	 * or '0' are repeated, so letters come from 25 choices and digits from 1 to 9.
	 */
	private static String generateRandomString(int len)
	{
		StringBuilder sb = new StringBuilder();
		SecureRandom r = new SecureRandom();

		// every third character is a digit, the rest upper case letters
		for (int i=0; i < len; i++)
		{
			boolean alpha = (i%3 != 2);

			int start = alpha ? 0x41 : 0x30;
			int range = alpha ? 26 : 10;

			// 'O' and '0' are never used
			int numOffset = -1;
			while (numOffset == -1 ||
					start+numOffset == 0x4f ||
					start+numOffset == 0x30)
				numOffset = r.nextInt(range);

			sb.append((char)(start + numOffset));			
		}	
		
		return sb.toString();
	}

	/**
	 * Clears the listener and handler before destroying the checker, so a later
	 * startBackgroundCheck builds all three again.
	 */
	public static void destroyChecker()
	{
		if (checker != null)
		{
			TaskerLog.debug("Licence", "++++++++ destroy licence checker +++++++++ ");
			
			listener = null;
			handler = null;

			checker.destroy();
			checker = null;
		}
	}
	
	/**
	 * Does nothing beyond logging when storage is absent or no key is stored. Encryption uses the
	 * same named key as restoreLicence, so a file written here can be read back there.
	 */
	public static void storeLicence(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("net.ixletro.android.tasker.preffy", MODE_PRIVATE); 
		File fod = Licence.getLicenceFile(prefs);

		if (fod == null)
			TaskerLog.debug("Licence", "storeLicence: no SD card");
		else
		{			
			SharedPreferences statePrefs = context.getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE);

			String key = statePrefs.getString("lcl", "");        	
			if (TextUtils.isEmpty(key))
				TaskerLog.error("Licence", "storeLicence: empty licence");
			else
			{
				enableCipher();
				String cipherText = StreamCrypt.encryptString("&!&&&))(WE)", key);
				disableCipher();
				if (cipherText == null)
					TaskerLog.warn("Licence", "storeLicence: failed to encrypt it");
				else
				if (!TaskerUtils.writeTextFile(cipherText, fod, false))
					TaskerLog.warn("Licence", "storeLicence: file write failed");
				else
					TaskerLog.debug("Licence", "stored licence key in " + fod.toString());
			}
		}	
	}

	/**
	 * Which bad-format message is shown depends on TaskerUtils.alwaysTrue().
	 */
	private boolean validateKeyFormat(String key) 
	{
		boolean ok = isValidKeyFormat(key);
		
		if (!ok)
			if (TaskerUtils.alwaysTrue())
				TaskerUtils.showErrorRes(this, R.string.bad_key_format_market);
			else
				TaskerUtils.showErrorRes(this, R.string.bad_key_format_direct);
			
		return ok;
	}

	public static TextView getTitleText(Licence l) 
	{
		return l.titleText;		
	}

	/**
	 * Works out the labels, colours and result from the stored key, the presence of the
	 * keyLicenceValid pref, and the install time. For example, installed 5 days ago and not
	 * validated gives daysLeft 2, which is at most 3, so the text reads "2 Days" in the warning
	 * colour and the exit button says later. At 7 or more days, status index 3 is used and the
	 * result becomes 2.
	 */
	private void updateUi()
	{
		String key = statePrefs.getString("lcl", null);
		TaskerLog.debug("Licence", "KEY: " + (key == null ? "none" : "present"));
		
		boolean validated = statePrefs.contains(PrefKeys.keyLicenceValid);

		final int expWarnDays = 3;   

		final int expiryDays = 7;   
		
		final int ids[] =	{	R.string.licence_status_validated,
								R.string.licence_status_not_validated,
								R.string.licence_status_trial,
								R.string.licence_status_expired
		};

		int validBtnVis = View.VISIBLE;
		
		int statusIdx = 0;
		int titleId = R.string.menu_label_licence_info;
		int validBtnId = R.string.button_label_validate;
		
		boolean inputEnabled = true;

		if (key != null)
			keyText.setText(key);
		else
			keyText.setText("");
			
		// RESULT_OK is the default; only the expired branch overwrites it with 2.
		setResult(RESULT_OK);

		int keyRowVis = TaskerUtils.alwaysTrue() ? View.GONE : View.VISIBLE;

		// A missing install time reads as -1, so daysPassed is huge and the display shows expired.
		long licenceCode = statePrefs.getLong(PrefKeys.keyLicenceId, -1);
		final long now = System.currentTimeMillis();
		long daysPassed = (now - licenceCode) / (24 * 60 * 60 * 1000);

		if (daysPassed < 0)
		{
			TaskerLog.warn("Licence", "days passed since install is negative");

			// treated as expired
			daysPassed = expiryDays + 1;
		}
		
		final long daysLeft = expiryDays - daysPassed;

		if (validated)
		{
			titleId = R.string.menu_label_licence_info;
			
			statusIdx = 0;
			statusText.setTextColor(getResources().getColor(R.color.validated));
			remainingRow.setVisibility(View.GONE);
			// Once validated, key input is enabled only while no key is stored.
			inputEnabled = TextUtils.isEmpty(statePrefs.getString("lcl", ""));

			exitButton.setText(R.string.button_label_ok);
			
			if (TaskerUtils.alwaysTrue())
			{
				validBtnVis = View.GONE;
				titleId = R.string.menu_label_licence_info;
				validBtnId = R.string.button_label_release_key;
			}
			else
			{
				titleId = R.string.menu_label_licence_info;
				validBtnId = R.string.button_label_release_key;
			}
		}
		else
		{
			remainingRow.setVisibility(View.VISIBLE);
			statusIdx = 2;
			// statusIdx indexes ids: 0 validated, 1 not validated, 2 trial, 3 expired.
			if (TaskerUtils.alwaysTrue() || hasKey(statePrefs))
			{
				statusIdx = 1;
				statusText.setTextColor(getResources().getColor(R.color.not_validated));
			}
			
			if (daysLeft <= expWarnDays)
				remainingText.setTextColor(getResources().getColor(R.color.not_validated));
			
			if (daysPassed >= expiryDays)
			{
				statusIdx = 3;
				remainingRow.setVisibility(View.GONE);
				if (TaskerUtils.alwaysTrue())						
					exitButton.setText(R.string.button_label_buy_market);                                	                               	
				else
					exitButton.setText(R.string.button_label_exit);                                	                               	
				
				setResult(2);
			}
			else
			{
				remainingText.setText(String.valueOf(expiryDays-(int)daysPassed) + " Days");
				exitButton.setText(R.string.button_label_later);
			}
			if (TaskerUtils.alwaysTrue())
			{
				titleId = R.string.menu_label_licence_info;
				validBtnId = R.string.button_label_validate;
			}
			else
			if (!TextUtils.isEmpty(key))
			{
				titleId = R.string.menu_label_licence_info;
				validBtnId = R.string.button_label_validate;						
			}
			else
			{
				titleId = R.string.menu_label_licence_info_no_code;
				validBtnId = R.string.button_label_buy;
			}
		}
		
		validateButton.setVisibility(validBtnVis);
		validateButton.setText(validBtnId);
		
		statusText.setText(ids[statusIdx]);
		
		TaskerUtils.setInputFilter(keyText, inputEnabled);

		titleText.setText(titleId);

		keyRow.setVisibility(keyRowVis);
	}

	/**
	 * Must run before updateUi, which writes to these views. The key field's input type and
	 * watcher depend on TaskerUtils.alwaysTrue().
	 */
	private void initViews() 
	{
		setContentView(R.layout.licence);
			
		validateButton = (Button) findViewById(R.id.button_validate);
		validateButton.setOnClickListener(this);

		exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(this);
				
		helpButton = (ImageButton) findViewById(R.id.button_help);
		helpButton.setOnClickListener(this);
	
		statusText = (TextView) findViewById(R.id.text_status);
		remainingText = (TextView) findViewById(R.id.text_remaining);
		titleText = (TextView) findViewById(R.id.text_title);
		
		keyText = (EditText) findViewById(R.id.text_key);
		if (!TaskerUtils.alwaysTrue())
		{
			keyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);		
			keyText.addTextChangedListener(new LicenceTextWatcher(this));
		}
		else
			keyText.setInputType(InputType.TYPE_CLASS_PHONE);		
		
		remainingRow = (TableRow) findViewById(R.id.table_row_remaining);
		keyRow = (TableRow) findViewById(R.id.table_row_key);
	}

	public static void refreshUi(Licence l) 
	{
		l.updateUi();
	}

	/**
	 * The stored order key goes into the purchase URL, while the logged URL leaves it out.
	 */
	private void openPurchase()   
	{
		final String ak = statePrefs.getString("lcl", "");
		final String urlSpec = "http://licence.example/cgi-bin/purchase.cgi?key=" + ak;
		TaskerLog.debug("Licence", "Purchase URL: http://licence.example/cgi-bin/purchase.cgi");

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSpec)); 
        startActivityForResult(myIntent, 0);
	}
	
	private String newOrderKey()
	{
		return generateRandomString(12);
	}	

    /**
     * enableCipher and disableCipher bracket each encrypt or decrypt call, so the named key is
     * registered only for that call.
     */
    private static void enableCipher()
    {
		final String SEED1 = "*--++!66**11";
		final String ALG_AES = "PBEWithMD5And128BitAES-CBC-OpenSSL";
		StreamCrypt.ensureKey("&!&&&))(WE)", SEED1, ALG_AES, 5);
    }
    
    private static void disableCipher()
    {
        StreamCrypt.removeKey("&!&&&))(WE)");    	
    }

	/**
	 * Refreshes the screen for request ids 299 and 499 when resultCode is not 1; every other
	 * result is ignored.
	 */
	@Override
	public void onResult(int resultCode, int requestId, int eCode) 
	{
		if (resultCode != 1)
		{
			switch (requestId)
			{
			case 299:
			case 499:
				updateUi();
				break;
			}
		}
	}
	
	/**
	 * Each button's behaviour is picked by comparing its current text with string resources, so
	 * the labels set in updateUi decide what a click does.
	 */
	@Override
	public void onClick(View v) 
	{
		if (exitButton.equals(v))	    	
		{
			final String label = exitButton.getText().toString();            	
            
            if (label.equals(getString(R.string.button_label_later)) ||
            	label.equals(getString(R.string.button_label_ok)))
                finishWithResult(RESULT_OK);
            else
            if (label.equals(getString(R.string.button_label_buy_market)))
            	TaskerUtils.showToast(this, MarketLinks.marketUrl(true));
            else
                finishWithResult(2);
		}
		else
		if (validateButton.equals(v))
		{
			final String key = TaskerUtils.getTrimmedText(keyText);

			CharSequence s = validateButton.getText();

			if (s.equals(getString(R.string.button_label_buy)))
			{
				// The order matters: the new key is saved before openPurchase runs, because
				// openPurchase reads it from statePrefs.
				String orderKey = newOrderKey();
				saveKey(statePrefs, orderKey);
				updateUi();
				openPurchase();
			}
			else
			if (s.equals(getString(R.string.button_label_release_key)))
			{
				runCheck(this, this, true, 2);
			}
			else
			if (TaskerUtils.alwaysTrue())
			{
				boolean check = startBackgroundCheck(this, true);
				if (check)
					progressDialog = ProgressDialog.show(this, "Contacting Android Market", "Just a moment...", true);				
			}
			else
			if (TextUtils.isEmpty(key))                                               
				TaskerUtils.showMessageRes(this, R.string.msg_need_order_key);                                																	   
			else
			{
				// Upper-cases the input and removes spaces before the format test. For example,
				// "ab1 cd2 ef3 gh4" becomes "AB1CD2EF3GH4".
				String key2 = key.toUpperCase().replace(" ", "");
				if (validateKeyFormat(key2))
				{
					saveKey(statePrefs, key2);
					runCheck(this, this, true, 0);
				}
			}
		}
		else
		if (helpButton.equals(v))
			showDialog(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	

		// statePrefs must be set before updateUi, which reads it on first display.
		statePrefs = getSharedPreferences("net.ixletro.android.tasker.statey", MODE_PRIVATE);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initViews();
		updateUi();	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Only id 0 builds a dialog; any other id returns null.
		HtmlDialog ad = null;
		
		switch (id)
		{
		case 0:
			ad = new HtmlDialog(this, 0);			
			break;
			
		}
		
		return ad;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Clears the shared static checker even if another caller started it.
		destroyChecker();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			String s = TaskerUtils.getTrimmedText(keyText).trim();
			if (TextUtils.isEmpty(s))
				saveKey(statePrefs, s);
		}
	
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// A non-empty key field is saved whenever the activity pauses, so typed text persists
		// without validating.
		String s = TaskerUtils.getTrimmedText(keyText);
		
		TaskerLog.debug("Licence", "onPause:.............. SAVE");
		if (!TextUtils.isEmpty(s))
			saveKey(statePrefs, s);		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch (id)
		{
		// The help page is loaded each time the dialog is about to be shown.
		case 0:
			((HtmlDialog) dialog).loadPage(R.string.asset_file_licence_help);
			break;
		}		
	}
}

/*
 * Updates the licence screen's button and title as the code field is edited, but only while no
 * validation time is stored in the state preferences.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import net.ixletro.android.taskercupcake.Licence;
import net.ixletro.android.taskercupcake.R;

public class LicenceTextWatcher  implements TextWatcher {

	final Licence licence;
	
	public LicenceTextWatcher (Licence licence)
	{
		this.licence = licence;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
    	if (!Licence.getStatePrefs(licence).contains(PrefKeys.keyLicenceValid)) {
	    	// An empty field shows the buy label and the no-code title. Any other text, even only
	    	// spaces, shows the validate label.
	    	if (TextUtils.isEmpty(s.toString())) {
	    		Licence.getValidateButton(licence).setText(R.string.button_label_buy);
	    		Licence.getTitleText(licence).setText(R.string.menu_label_licence_info_no_code);
	    	}
	    	else {
	    		Licence.getValidateButton(licence).setText(R.string.button_label_validate);
	    		Licence.getTitleText(licence).setText(R.string.menu_label_licence_info);
	    	}
    	}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
}

package unnamed;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener
   {
   final ProfilePropertiesDialog editor;
   
   DialogDismissListener(ProfilePropertiesDialog pef)
      {
      editor = pef;
      }
   
   @Override
   public void onDismiss(DialogInterface dialog)
      {
      // Assumes the listener is only attached to an DurationPickerDialog, and getResult() must not
      // return null.
      DurationPickerDialog pickDlg = (DurationPickerDialog)dialog;
      Object result = pickDlg.getResult();
      
      editor.pickedItemText.setText(result.toString());
      }
   }

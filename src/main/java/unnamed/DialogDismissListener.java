package unnamed;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener
   {
   final ProfileEditFragment editor;
   
   DialogDismissListener(ProfileEditFragment pef)
      {
      editor = pef;
      }
   
   @Override
   public void onDismiss(DialogInterface dialog)
      {
      // Assumes the listener is only attached to an ItemPickerDialog, and getResult() must not
      // return null.
      ItemPickerDialog pickDlg = (ItemPickerDialog)dialog;
      Object result = pickDlg.getResult();
      
      editor.pickedItemText.setText(result.toString());
      }
   }

package unnamed;

import net.ixletro.android.taskercupcake.ProxyDialog;

/**
 * Shows the soft keyboard for the dialog's passcode field.
 */
public class ShowKeyboardTask implements Runnable {
    final ProxyDialog dialog;

    public ShowKeyboardTask(ProxyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TaskerUtils.showKeyboard(dialog, ProxyDialog.getPasscodeText(dialog), true);
    }
}

package unnamed;

import net.ixletro.android.taskercupcake.ProxyDialog;

/**
 * Sends task completion for the dialog's target with the flag true.
 */
public class ShowKeyboardTask implements Runnable {
    final ProxyDialog dialog;

    public ShowKeyboardTask(ProxyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TaskerUtils.sendTaskComplete(dialog, ProxyDialog.getTarget(dialog), true);
    }
}

package unnamed;

import net.ixletro.android.taskercupcake.ProxyDialog;

/**
 * Deferred item click that runs ProxyDialog.dispatchMacroAction with the position captured here.
 */
public class ItemClickCallback implements DismissCallback {
    final ProxyDialog dialog;
    final int position;

    public ItemClickCallback(ProxyDialog dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void execute() {
        ProxyDialog.dispatchMacroAction(dialog, position);
    }
}

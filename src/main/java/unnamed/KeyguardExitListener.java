/*
 * Handles the result of a keyguard exit request, running the given DismissCallback only when the
 * exit succeeded.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

final class KeyguardExitListener implements KeyguardManager.OnKeyguardExitResult {
    /**
     * This context is passed to the setKeyguardEnabled call when the result arrives.
     */
    final Context context;
    final DismissCallback callback;

    KeyguardExitListener(Context context, DismissCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onKeyguardExitResult(boolean success) {
        // setKeyguardEnabled(false) runs whatever the result; the callback runs only on success.
        KeyguardUtil.setKeyguardEnabled(context, false);
        if (success) callback.execute();
    }
}

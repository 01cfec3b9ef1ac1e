/*
 * Once onAnimationDone is called, hides the macro editor's bottom-row buttons and shows its
 * bottom-row drag view instead.
 */
package unnamed;

import android.view.View;

import net.ixletro.android.taskercupcake.MacroEditView;

public class MacroEditVisibilityTask extends AnimationHelper {
    
    final MacroEditView view;
    
public MacroEditVisibilityTask(MacroEditView view) {
        
        this.view = view;
    }

    @Override
    public void onAnimationDone() {

        MacroEditView.getBottomRowButtons(view).setVisibility(View.GONE);
        MacroEditView.getBottomRowDrag(view).setVisibility(View.VISIBLE);
    }
}

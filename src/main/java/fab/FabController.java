package fab;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

/**
 * The floating dial button: shown on the call tab, hidden while the dialpad is up.
 */
public class FabController {
    protected Activity activity;
    protected View container;
    protected ImageButton button;
    /** 0: the dialpad is hidden; otherwise the dialpad mode it was last updated with. */
    protected int mode = 0;

    public FabController(Activity activity, View container, ImageButton button) {
        this.activity = activity;
        this.container = container;
        this.button = button;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Hides the button with a shrink while the dialpad comes up. */
    public void scaleIn() {
        container.animate().scaleX(0f).scaleY(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
                container.setScaleX(1f);
                container.setScaleY(1f);
            }
        });
    }

    /** Shows the button again when the dialpad of the given mode goes. */
    public void update(int mode, boolean visible) {
        setMode(visible ? 0 : mode);
        setVisible(visible);
    }
}

package util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the map-step button held while it is pressed. It returns false, so the button's click
 * listener still queues the step.
 */
public class EcoTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setAlpha(1f);
        }
        return false;
    }
}

package util;

import android.view.MotionEvent;
import android.view.View;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * The end-of-demo dialog's button only closes the dialog; the unit stays locked.
 */
public final class FineDemoTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MainActivity.getInstance().fineDemoDialog.dismiss();
        }
        return true;
    }
}

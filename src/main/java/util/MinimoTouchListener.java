package util;

import android.view.MotionEvent;
import android.view.View;

import caltavia.com.pkmap.ui.MainActivity;

import model.UsbCommand;

/**
 * The minimo dialog's button: shown held while pressed; on release it queues the pedal minimum.
 */
public final class MinimoTouchListener extends EcoTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MainActivity.enqueueCommand(UsbCommand.WM_SETPED_MIN);
        }
        return true;
    }
}

package app.usb;

import android.view.View;

import model.UsbCommand;

/**
 * Queues the pedal maximum (the booster), the one unit command that no other control sends.
 */
public final class BoosterClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        CommunicationTask.commandQueue.add(UsbCommand.WM_SETPED_MAX);
    }
}

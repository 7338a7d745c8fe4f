/*
 * Open valve button handler bound in MainActivity.onCreate: it stores 2 in selectedValve, then
 * queues WM_USB_SET_SCARICO.
 */
package caltavia.com.pkmap.ui;

import android.view.View;

import app.usb.CommunicationTask;

import model.UsbCommand;

public final class ValveOpenClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        MainActivity.selectedValve = 2;
        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SET_SCARICO);
    }
}

package caltavia.com.pkmap.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.usb.FinishDownloadRunnable;

import model.UsbCommand;

import caltavia.com.pkmap.R;

/**
 * Writes the maps into the connected unit: it queues the command on start, and CommunicationTask
 * reports the progress here, completes and finishes it.
 */
public class ScaricaMappe extends Activity {
    public static ScaricaMappe instance;
    public ProgressBar progressBar;
    public TextView statusText;
    public int progress = 0;
    public boolean completed = false;

    public static ScaricaMappe getInstance() {
        if (instance == null) throw new NullPointerException("App instance hasn't registered");
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scarica_mappe);
        progressBar = (ProgressBar) findViewById(R.id.progress_scarica);
        statusText = (TextView) findViewById(R.id.text_scarica);
        instance = this;
        MainActivity.enqueueCommand(UsbCommand.WM_USB_SCARICA_MAPPE);
    }

    public final void reset() {
        progress = 0;
        completed = false;
    }

    /**
     * Activity's own setProgress drives the window's title bar, which this screen has not: the
     * write reports here instead.
     */
    public final void updateProgress(int value) {
        progress = value;
        runOnUiThread(new FinishDownloadRunnable(this));
    }

    public final void complete() {
        completed = true;
    }
}

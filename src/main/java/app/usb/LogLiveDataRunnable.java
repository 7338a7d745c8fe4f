package app.usb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import caltavia.com.pkmap.ui.MainActivity;

/**
 * Appends one live sample to MainActivity.logSamples in the order LogRegistrazione.createLogFile
 * reads it: the time, then for each of the four channels the original flag, the selected map and
 * the input and output values.
 */
public final class LogLiveDataRunnable implements Runnable {
    @Override
    public final void run() {
        MainActivity.logSamples.add(new SimpleDateFormat("HH:mm:ss", Locale.ITALY).format(new Date()));
        for (int ch = 0; ch < 4; ch++) {
            MainActivity.logSamples.add(Integer.toString(CommunicationTask.originalFlags[ch]));
            MainActivity.logSamples.add(Integer.toString(MainActivity.slotCurrent[ch]));
            MainActivity.logSamples.add(Integer.toString(MainActivity.slotLevels[ch]));
            MainActivity.logSamples.add(Integer.toString(MainActivity.slotOffsets[ch]));
        }
    }
}

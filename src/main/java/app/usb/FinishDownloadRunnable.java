package app.usb;

import caltavia.com.pkmap.ui.ScaricaMappe;

/**
 * Shows the state of the write on ScaricaMappe's screen: the bar and its text, or the end.
 */
public final class FinishDownloadRunnable implements Runnable {
    public final ScaricaMappe screen;

    public FinishDownloadRunnable(ScaricaMappe screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.progressBar.setProgress(screen.progress);
        screen.statusText.setText(screen.completed ? "Scrittura completata" : "Scrittura mappe " + screen.progress + "%");
    }
}

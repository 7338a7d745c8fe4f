package app.usb;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.ui.MainActivity;

/**
 * Each monitoring pass of a rail/turbo unit: the original indicator and the C1 scale follow the
 * active channel. As on the pedal scale, a map that differs from the channel's default blinks.
 */
public final class UpdateButtonsRunnable implements Runnable {
    public static final int[] SCALE = {R.drawable.scalavaloriori, R.drawable.scalavalorieco2,
            R.drawable.scalavalorieco1, R.drawable.scalavalorisport1, R.drawable.scalavalorisport2,
            R.drawable.scalavalorisport3, R.drawable.scalavalorisport4, R.drawable.scalavalorisport5};

    public final MainActivity activity;
    public final boolean blink;

    public UpdateButtonsRunnable(MainActivity activity, boolean blink) {
        this.activity = activity;
        this.blink = blink;
    }

    @Override
    public final void run() {
        int channel = MainActivity.activeIndex;
        int map = MainActivity.slotCurrent[channel];
        activity.setOriginaleState(CommunicationTask.originalFlags[channel]);
        if (blink && map != MainActivity.slotDefaults[channel]) {
            activity.c1ImageView.setImageResource(R.drawable.scalavalori);
        } else if (CommunicationTask.originalFlags[channel] == 1) {
            activity.c1ImageView.setImageResource(SCALE[0]);
        } else if (map > 0 && map < SCALE.length) {
            // Maps 1 to 7 as on the pedal scale (updatePedalImage).
            activity.c1ImageView.setImageResource(SCALE[map]);
        }
    }
}

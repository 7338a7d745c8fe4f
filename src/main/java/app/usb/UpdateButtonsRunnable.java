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
        int level = CommunicationTask.originalFlags[channel] == 1 ? 0 : Math.min(Math.max(map, 0), SCALE.length - 1);
        activity.c1ImageView.setImageResource(blink && map != MainActivity.slotDefaults[channel]
                ? R.drawable.scalavalori : SCALE[level]);
    }
}

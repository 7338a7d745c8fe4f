/*
 * Runnable that shows a fixed short toast through MainActivity's application context;
 * showIncompatibleToast posts it to the UI thread.
 */
package caltavia.com.pkmap.ui;

import android.widget.Toast;

public final class IncompatibleToastRunnable implements Runnable {
    @Override
    public final void run() {
        Toast.makeText(MainActivity.getInstance().getApplicationContext(), "Centralina non compatibile", Toast.LENGTH_SHORT).show();
    }
}

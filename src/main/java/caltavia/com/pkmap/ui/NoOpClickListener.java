/*
 * Click listener that ignores every click; MainActivity binds it to the scarico button.
 */
package caltavia.com.pkmap.ui;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }
}

package app.usb;

import android.os.AsyncTask;

import caltavia.com.pkmap.ui.ClientRegistrazione;

/**
 * Sends a new push token to the server, as ClientRegistrazione sends the registration.
 */
public final class SendTokenTask extends AsyncTask<String, Void, Boolean> {
    @Override
    public final Boolean doInBackground(String... tokens) {
        return ClientRegistrazione.send("Token.txt", tokens[0]);
    }
}

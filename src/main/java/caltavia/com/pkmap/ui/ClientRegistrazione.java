/*
 * Background worker that builds a key=value text of every stored registration setting, with CRLF
 * line ends, and uploads it as Registrazione.txt through send, retrying on failure. send is static
 * and serves other callers too: it connects an FtpClient, enters the base folder and then the
 * active unit's serial folder, writes the text to a temporary file, uploads it and disconnects.
 * The constructor sets instance, and onStopped sets stopRequested, which the retry loop checks.
 */
package caltavia.com.pkmap.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import logging.Logger;

import app.usb.FtpClient;

import util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import caltavia.com.pkmap.app.StartActivity;

/**
 * Uploads the client's registration, the stored fields one per line, to the unit's folder on the
 * server that LogRegistrazione uses, retrying as it does.
 */
public class ClientRegistrazione extends Worker {
    public static final String[] KEYS = {"settings_nome", "settings_cognome", "setting_mail", "settings_via",
            "settings_citta", "settings_cap", "settings_tel", "settings_marca", "settings_modauto",
            "settings_p1", "settings_p2", "settings_p3", "settings_p5", "settings_serialnum_motore",
            "settings_serialnum_pedale", "settings_serialnum_scarico", "settings_modello_motore",
            "settings_modello_pedale", "settings_modello_scarico", "settings_versione", "settings_nomemappa",
            "settings_token"};

    public static Logger logger = new Logger("ClientRegistrazione");
    /**
     * Set by onStopped and read only between attempts, so a stop takes effect after the current
     * attempt fails.
     */
    public boolean stopRequested = false;
    public static ClientRegistrazione instance = null;

    @Override
    public void onStopped() {
        stopRequested = true;
    }

    public ClientRegistrazione(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        instance = this;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Missing settings are written with an empty value, so each key in KEYS appears exactly
        // once.
        StringBuilder text = new StringBuilder();
        for (String key : KEYS) {
            text.append(key).append('=').append(StartActivity.getInstance().getValue("", key)).append("\r\n");
        }
        // At most ten attempts: each failure counts down, and the tenth failure, or any failure
        // after a stop, ends the work with success, so WorkManager does not run it again.
        int timeout = 10;
        while (!send("Registrazione.txt", text.toString())) {
            timeout--;
            if (stopRequested || timeout == 0) {
                logger.log("Fine work");
                return Result.success();
            }
            logger.log("Timeout: " + timeout);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Restoring the flag makes any later sleep throw at once, so the remaining
                // attempts run without the five-second pause.
                Thread.currentThread().interrupt();
            }
        }
        return Result.success();
    }

    /**
     * Writes text to a file named fileName in the folder of the connected unit (the server's
     * folder when none is), and tells whether it got there.
     */
    public static boolean send(String fileName, String text) {
        String server = "";
        String username = "";
        String password = "";
        String folderName = "";
        try {
            server = StringHelper.decode("");
            username = StringHelper.decode("");
            password = StringHelper.decode("");
            folderName = StringHelper.decode("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        FtpClient ftpClient = new FtpClient();
        if (!ftpClient.connect(server, username, password)) {
            return false;
        }
        boolean sent = false;
        String serial = MainActivity.activeSerial;
        // With no active serial the file lands in the base folder; otherwise an existing serial
        // folder is entered, or created and then entered.
        if (ftpClient.changeDirectory(folderName) && (serial == null || ftpClient.changeDirectory(serial)
                || ftpClient.makeDirectory(serial) && ftpClient.changeDirectory(serial))) {
            try {
                File tmp = File.createTempFile(fileName, ".tmp");
                try (FileOutputStream outputStream = new FileOutputStream(tmp)) {
                    outputStream.write(text.getBytes(StandardCharsets.UTF_8));
                }
                sent = ftpClient.uploadFile(tmp.getAbsolutePath(), fileName);
                // The temporary file is removed whether the server accepted the upload or not.
                tmp.delete();
            } catch (IOException e) {
                logger.log("Impossibile scrivere il file " + fileName + " " + e);
            }
        }
        // Reached on every path after a successful connect, including a failed folder change or
        // write.
        ftpClient.disconnect();
        logger.log("Scritto file " + fileName + " su ftp: " + sent);
        return sent;
    }
}

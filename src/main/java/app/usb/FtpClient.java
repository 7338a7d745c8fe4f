/*
 * Wraps one commons-net FTPClient per instance for a single upload session: connect logs in and
 * sets binary, passive transfers, then changeDirectory, makeDirectory, listFiles and uploadFile
 * act on that session, and disconnect ends it. Empty server, user or password values are swapped
 * for system properties through setting before use. Each of these calls catches IOException and
 * turns it into a false or empty result, some with a log line.
 */
package app.usb;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

/**
 * The few FTP calls the uploads need, over commons-net. Each returns false (or an empty list) on
 * any failure instead of throwing.
 */
public final class FtpClient {
    public Logger logger = new Logger("FtpClient");
    public FTPClient ftp = new FTPClient();

    /**
     * Returns true only once login has succeeded; a refused login closes the socket here, so the
     * caller need not call disconnect after a false.
     */
    public final boolean connect(String server, String user, String password) {
        try {
            // Ten seconds to open the control connection; the port comes from the pkmap.ftp.port
            // property, or 21 when it is not set.
            ftp.setConnectTimeout(10000);
            ftp.connect(setting(server, "server"), Integer.parseInt(System.getProperty("pkmap.ftp.port", "21")));
            if (ftp.login(setting(user, "user"), setting(password, "password"))) {
                // Binary type keeps the uploaded bytes unchanged, and passive mode has the client
                // open each data connection itself.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                ftp.enterLocalPassiveMode();
                return true;
            }
            ftp.disconnect();
        } catch (IOException e) {
            logger.log("Connessione ftp fallita " + e);
        }
        return false;
    }

    /**
     * The server's data are hidden in the code and come out empty here: the system property
     * pkmap.ftp.<name> (and pkmap.ftp.port) then says where the uploads go.
     */
    public static String setting(String value, String name) {
        return value.isEmpty() ? System.getProperty("pkmap.ftp." + name, value) : value;
    }

    public final boolean changeDirectory(String dir) {
        try {
            return ftp.changeWorkingDirectory(dir);
        } catch (IOException e) {
            return false;
        }
    }

    public final String[] listFiles(String path) {
        try {
            // commons-net gives null when the listing cannot be obtained, which ends up as the
            // same empty array an exception gives.
            String[] names = ftp.listNames(path);
            if (names != null) {
                return names;
            }
        } catch (IOException e) {
            logger.log("Lista ftp fallita " + e);
        }
        return new String[0];
    }

    public final boolean makeDirectory(String name) {
        try {
            return ftp.makeDirectory(name);
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean uploadFile(String localPath, String remoteName) {
        // Try-with-resources closes the stream whether storeFile succeeds or not; a missing local
        // file is an IOException and gives false.
        try (InputStream input = new FileInputStream(localPath)) {
            return ftp.storeFile(remoteName, input);
        } catch (IOException e) {
            logger.log("Invio ftp fallito " + e);
            return false;
        }
    }

    public final void disconnect() {
        try {
            ftp.logout();
            ftp.disconnect();
        } catch (IOException e) {
            logger.log("Chiusura ftp " + e);
        }
    }
}

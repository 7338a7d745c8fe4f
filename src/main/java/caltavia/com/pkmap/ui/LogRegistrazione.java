/*
 * Runs as a WorkManager job that uploads the shared MainActivity.logSamples buffer to an FTP
 * server as a numbered text log. The log goes into a per-device folder named after
 * MainActivity.activeSerial. doWork does nothing unless MainActivity.logUploading is set. It
 * connects with a retry loop, makes sure the serial's folder exists, and counts the existing .log
 * files to pick the next name. createLogFile then turns the flat sample list into a formatted
 * temporary file, which is uploaded and deleted. Every return inside the loop resets logUploading.
 * The success, stop and timeout exits also re-enable MainActivity's log controls when bit 0x40 of
 * statusBytes[0] is set.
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
import java.util.ArrayList;
import java.util.List;

public class LogRegistrazione extends Worker {
    public Logger logger = new Logger("LogRegistrazione");
    public FtpClient ftpClient = null;
    public String[] fileList;
    /**
     * Set through onStopped. doWork only checks it after a failed connection, so a stop that
     * arrives during an upload does not interrupt it.
     */
    public boolean stopped = false;
    public String folderName;
    /**
     * Points to the most recently constructed worker and is replaced each time WorkManager builds
     * a new one; nothing here clears it.
     */
    public static LogRegistrazione instance = null;

    @Override
    public void onStopped() {
        logger.log("Stop");
        stopped = true;
    }

    public LogRegistrazione(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        logger.setLevel(2);
        instance = this;
        ftpClient = new FtpClient();
    }

    @NonNull
    @Override
    public Result doWork() {
        // If logUploading is false, the job reports success without touching the network.
        if (MainActivity.logUploading) {
            logger.log("Performing long running task in scheduled job");
            // Counts connection attempts. There are 10 tries, with a 5 s pause after each failed
            // one except the last, so a server that never answers ends the job after 45 s of
            // sleeping plus connect time.
            int timeout = 10;

            do {
                // Re-read on every attempt, so a serial that becomes null while retrying ends the
                // job with failure. That exit leaves the log controls as they are.
                String activeSerial = MainActivity.activeSerial;

                if (activeSerial == null) {
                    MainActivity.logUploading = false;
                    return Result.failure();
                }

                String server = "";
                String username = "";
                String password = "";
                // If decoding throws, the stack trace is printed and the connect attempt still
                // runs with whatever values were assigned before the failure.
                try {
                    server = StringHelper.decode("");
                    username = StringHelper.decode("");
                    password = StringHelper.decode("");
                    folderName = StringHelper.decode("");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean conn = ftpClient.connect(server, username, password);
                logger.log("Ftp open " + conn);
                if (conn) {
                    // If the base folder cannot be entered, the job goes straight to disconnect
                    // and still returns success.
                    if (ftpClient.changeDirectory(folderName)) {
                        String dirPath = "/" + folderName;
                        boolean dirFound = false;

                        // A listing entry equal to the serial, compared exactly and with case,
                        // means its subfolder already exists.
                        fileList = ftpClient.listFiles(dirPath); //controllo se ci sono files nella directory
                        if (fileList.length > 0) {
                            for (int n = 0; n < fileList.length; n++) {
                                if (fileList[n].equals(activeSerial)) {
                                    dirFound = true;
                                    break;
                                }
                            }
                        }

                        if (!dirFound) { //non c'è una directory relativa al token
                            // The result of makeDirectory decides whether the upload goes ahead; a
                            // failed create skips to disconnect.
                            dirFound = ftpClient.makeDirectory(activeSerial);
                            logger.log("Create Dir: " + dirFound + " " + activeSerial);
                        }

                        if (dirFound) {
                            if (ftpClient.changeDirectory(activeSerial)) {
                                dirPath = "/" + folderName + "/" + activeSerial;
                                String[] files = ftpClient.listFiles(dirPath);
                                int fileFound;
                                if (files.length > 0) {
                                    // fileFound starts at -1 and rises by one for each full path
                                    // ("/folder/serial/name") that contains ".log" but none of
                                    // "Directory", ".map", "PoK" or ".txt". Those substrings in
                                    // the folder or serial name therefore affect every entry. With
                                    // Log0.log and Log1.log present, it goes -1, 0, 1.
                                    fileFound = -1;
                                    for (int n = 0; n < files.length; n++) {
                                        String filePath = dirPath + "/" + files[n];
                                        if (!filePath.contains("Directory") && !filePath.contains(".map") && !filePath.contains("PoK") && !filePath.contains(".txt") &&
                                                filePath.contains(".log")) {
                                            fileFound++;
                                        }
                                    }
                                } else {
                                    // An empty listing is treated like a folder with no log files.
                                    fileFound = -1;
                                }
                                logger.log("Controllo File = " + fileFound);
                                if (fileFound >= 0) {
                                    String logFile = null;
                                    logger.log("Token diverso creo file Log" + (fileFound + 1) + ".log");
                                    // fileFound + 1 equals the number of log files counted, so
                                    // three existing logs give Log3.log.
                                    logFile = "Log" + (fileFound + 1) + ".log";
                                    File tmp = createLogFile(logFile);
                                    if (tmp != null) {
                                        String localFileFullName = tmp.getAbsolutePath();
                                        if (ftpClient.uploadFile(localFileFullName, logFile)) {
                                            logger.log("Scritto file " + logFile + " su ftp");
                                            MainActivity.logSamples.clear();
                                        }
                                        // The local temporary copy is deleted whether or not the
                                        // upload succeeded; samples are cleared only when
                                        // uploadFile reports success.
                                        tmp.delete();
                                    }
                                } else if (fileFound != -1) {
                                    logger.log("File già presente ");
                                } else {
                                    // No log files were counted, so the first upload in this
                                    // folder is named Log0.log.
                                    logger.log("File non trovato, creo Log0.log");
                                    File tmp = createLogFile("Log0.log");
                                    if (tmp != null) {
                                        String localFileFullName = tmp.getAbsolutePath();
                                        if (ftpClient.uploadFile(localFileFullName, "Log0.log")) {
                                            logger.log("Scritto file Log0.log su ftp");
                                            MainActivity.logSamples.clear();
                                        }
                                        tmp.delete();
                                    }
                                }
                            }
                        }
                    }
                    // Every connected attempt ends here, whatever happened inside. The connection
                    // is closed and the job reports success even when nothing was uploaded.
                    ftpClient.disconnect();
                    MainActivity.logUploading = false;
                    // MainActivity.getInstance() must be non-null whenever this bit is set.
                    if ((MainActivity.statusBytes[0] & 0x40) == 0x40)
                        MainActivity.getInstance().setLogControls(true);
                    return Result.success();
                } else {
                    // A stop request only ends the loop at this point, after a failed connect, and
                    // the worker then reports success.
                    if (stopped) {
                        logger.log("Fine work");
                        MainActivity.logUploading = false;
                        if ((MainActivity.statusBytes[0] & 0x40) == 0x40)
                            MainActivity.getInstance().setLogControls(true);
                        return Result.success();
                    } else {
                        timeout--;
                        if (timeout == 0) {
                            logger.log("Fine work");
                            MainActivity.logUploading = false;
                            if ((MainActivity.statusBytes[0] & 0x40) == 0x40)
                                MainActivity.getInstance().setLogControls(true);
                            return Result.success();
                        }

                        logger.log("Timeout: " + timeout);
                        long time = 5 * 1000;
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so it is not lost; the loop still goes
                            // on to the next attempt.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } while (true);
        } else return Result.success();
    }

    /**
     * Copies MainActivity.logSamples in records of 17 strings and writes one text line per record
     * to a temporary file in the cache folder. Each record is a timestamp followed by four groups
     * of original flag, map, input value and output value. It returns the file, or null when the
     * file cannot be created or written. The list size must be a multiple of 17 and every flag and
     * value entry must parse as an integer. Otherwise get or valueOf throws, and those exceptions
     * are not caught here.
     */
    public File createLogFile(String logFile) {
        List<String> myList = new ArrayList<>();
        File tempFile;
        FileOutputStream outputStream;

        try {
            // logFile becomes the prefix of the temporary name, followed by a generated part and
            // ".txt". The local name therefore differs from the remote name given to uploadFile.
            // The prefix must be at least three characters long.
            tempFile = File.createTempFile(logFile, ".txt", getApplicationContext().getCacheDir());
            tempFile.setWritable(true, true);
        } catch (IOException e) {
            logger.log("Impossibile creare il file " + logFile + " " + e);
            // A creation failure returns before the samples are touched, so they stay for a later
            // run.
            return null;
        }

        // The copy keeps the order of logSamples, so index j+k in myList is the same entry as j+k
        // in logSamples.
        for (int j = 0; j < MainActivity.logSamples.size(); j = j + 17) {
            String time = MainActivity.logSamples.get(j);
            myList.add(time);
            logger.log("Scrivo Tempo: " + time);
            String c1 = MainActivity.logSamples.get(j + 1);
            myList.add(c1);
            logger.log("Scrivo originale can 1: " + c1);
            String c2 = MainActivity.logSamples.get(j + 2);
            myList.add(c2);
            logger.log("Scrivo originale can 2: " + c2);
            String c3 = MainActivity.logSamples.get(j + 3);
            myList.add(c3);
            logger.log("Scrivo originale can 3: " + c3);
            String c4 = MainActivity.logSamples.get(j + 4);
            myList.add(c4);
            logger.log("Scrivo originale can 4: " + c4);
            String msel1 = MainActivity.logSamples.get(j + 5);
            myList.add(msel1);
            logger.log("Scrivo mappa sel can 1: " + msel1);
            String msel2 = MainActivity.logSamples.get(j + 6);
            myList.add(msel2);
            logger.log("Scrivo mappa sel can 2: " + msel2);
            String msel3 = MainActivity.logSamples.get(j + 7);
            myList.add(msel3);
            logger.log("Scrivo mappa sel can 3: " + msel3);
            String msel4 = MainActivity.logSamples.get(j + 8);
            myList.add(msel4);
            logger.log("Scrivo mappa sel can 4: " + msel4);
            String vi0 = MainActivity.logSamples.get(j + 9);
            myList.add(vi0);
            logger.log("Scrivo vi0: " + vi0);
            String vo0 = MainActivity.logSamples.get(j + 10);
            myList.add(vo0);
            logger.log("Scrivo vo0: " + vo0);
            String vi1 = MainActivity.logSamples.get(j + 11);
            myList.add(vi1);
            logger.log("Scrivo vi1: " + vi1);
            String vo1 = MainActivity.logSamples.get(j + 12);
            myList.add(vo1);
            logger.log("Scrivo vo1: " + vo1);
            String vi2 = MainActivity.logSamples.get(j + 13);
            myList.add(vi2);
            logger.log("Scrivo vi2: " + vi2);
            String vo2 = MainActivity.logSamples.get(j + 14);
            myList.add(vo2);
            logger.log("Scrivo vo2: " + vo2);
            String vi3 = MainActivity.logSamples.get(j + 15);
            myList.add(vi3);
            logger.log("Scrivo vi3: " + vi3);
            String vo3 = MainActivity.logSamples.get(j + 16);
            myList.add(vo3);
            logger.log("Scrivo vo3: " + vo3);
        }

        logger.log("Scrivo file temp " + tempFile.getName());
        try {
            outputStream = new FileOutputStream(tempFile);
        } catch (IOException e) {
            logger.log("Impossibile scrivere il file " + tempFile.getName());
            MainActivity.logSamples.clear();
            return null;
        }
        try {
            try {
                // Bounded by logSamples.size(), which equals myList's size because every entry was
                // copied above.
                for (int j = 0; j < MainActivity.logSamples.size(); j = j + 17) {
                    outputStream.write((myList.get(j) + ", ").getBytes(StandardCharsets.UTF_8));
                    outputStream.write("C1-".getBytes(StandardCharsets.UTF_8));
                    Integer originalFlag = Integer.valueOf(myList.get(j + 1));
                    // A flag of 0 prints MOD; any other number prints ORI.
                    if (originalFlag == 0) {
                        outputStream.write("MOD, ".getBytes(StandardCharsets.UTF_8));
                    } else {
                        outputStream.write("ORI, ".getBytes(StandardCharsets.UTF_8));
                    }
                    outputStream.write(("M:" + myList.get(j + 2) + ", ").getBytes(StandardCharsets.UTF_8));
                    Integer vi = Integer.valueOf(myList.get(j + 3));
                    Integer vo = Integer.valueOf(myList.get(j + 4));
                    // vs is input minus output. For vi 120 and vo 95 the text is "V: 120-095-25".
                    // A negative vs or values above three digits widen the field rather than being
                    // cut.
                    Integer vs = vi - vo;
                    String tmpstr = String.format("V: %03d-%03d-%02d        ", vi, vo, vs);
                    outputStream.write(tmpstr.getBytes(StandardCharsets.UTF_8));
                    logger.log("Vo: " + tmpstr);
                    outputStream.write("C2-".getBytes(StandardCharsets.UTF_8));
                    originalFlag = Integer.valueOf(myList.get(j + 5));
                    if (originalFlag == 0) {
                        outputStream.write("MOD, ".getBytes(StandardCharsets.UTF_8));
                    } else {
                        outputStream.write("ORI, ".getBytes(StandardCharsets.UTF_8));
                    }
                    outputStream.write(("M:" + myList.get(j + 6) + ", ").getBytes(StandardCharsets.UTF_8));
                    vi = Integer.valueOf(myList.get(j + 7));
                    vo = Integer.valueOf(myList.get(j + 8));
                    vs = vi - vo;
                    tmpstr = String.format("V: %03d-%03d-%02d        ", vi, vo, vs);
                    outputStream.write(tmpstr.getBytes(StandardCharsets.UTF_8));
                    outputStream.write("C3-".getBytes(StandardCharsets.UTF_8));
                    originalFlag = Integer.valueOf(myList.get(j + 9));
                    if (originalFlag == 0) {
                        outputStream.write("MOD, ".getBytes(StandardCharsets.UTF_8));
                    } else {
                        outputStream.write("ORI, ".getBytes(StandardCharsets.UTF_8));
                    }
                    outputStream.write(("M:" + myList.get(j + 10) + ", ").getBytes(StandardCharsets.UTF_8));
                    vi = Integer.valueOf(myList.get(j + 11));
                    vo = Integer.valueOf(myList.get(j + 12));
                    vs = vi - vo;
                    tmpstr = String.format("V: %03d-%03d-%02d        ", vi, vo, vs);
                    outputStream.write(tmpstr.getBytes(StandardCharsets.UTF_8));
                    outputStream.write("C4-".getBytes(StandardCharsets.UTF_8));
                    originalFlag = Integer.valueOf(myList.get(j + 13));
                    if (originalFlag == 0) {
                        outputStream.write("MOD, ".getBytes(StandardCharsets.UTF_8));
                    } else {
                        outputStream.write("ORI, ".getBytes(StandardCharsets.UTF_8));
                    }
                    outputStream.write(("M:" + myList.get(j + 14) + ", ").getBytes(StandardCharsets.UTF_8));
                    vi = Integer.valueOf(myList.get(j + 15));
                    vo = Integer.valueOf(myList.get(j + 16));
                    vs = vi - vo;
                    // Only the fourth group ends with CRLF; the first three are followed by
                    // spaces, so each record becomes a single line.
                    tmpstr = String.format("V: %03d-%03d-%02d\r\n", vi, vo, vs);
                    outputStream.write(tmpstr.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                }
            } finally {
                // The finally block closes the stream even when a write fails. An IOException from
                // close itself is caught below like a write error.
                logger.log("Output: " + outputStream.toString());
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            logger.log("Impossibile scrivere il file " + tempFile.getName());
            // Unlike a creation failure, a write failure clears the samples, so they are not kept
            // for another try.
            MainActivity.logSamples.clear();
            return null;
        }
        // The samples are cleared once the file is uploaded, so a failed upload keeps them.
        return tempFile;
    }
}

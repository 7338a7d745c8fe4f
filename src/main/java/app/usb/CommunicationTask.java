/*
 * Runs one background loop that handles all traffic with a control unit. Commands come from a
 * shared queue, each becomes one or more request frames, and the matching replies are decoded into
 * static fields of MainActivity and of this class. Request methods build a frame with appendByte
 * in outBuffer, append the low 16 bits of a CRC32 and an end byte, send it under sendLock, and
 * call receiveResponse, which rebuilds reply frames from receivedBytes and pendingBytes into
 * response. The loop opens the session with a fixed read sequence, then polls channel status and
 * live data whenever the queue is empty. It stops when cancelRequested is seen or when
 * timeoutCounter runs out, and passes UI changes to the activities through runOnUiThread.
 */
package app.usb;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.CRC32;

import model.ChannelData;
import model.UsbCommand;
import logging.Logger;
import caltavia.com.pkmap.R;
import caltavia.com.pkmap.app.StartActivity;
import caltavia.com.pkmap.ui.ClientRegistrazione;
import caltavia.com.pkmap.ui.MainActivity;
import caltavia.com.pkmap.ui.ScaricaMappe;
import caltavia.com.pkmap.ui.SettingsActivity;

/**
 * Background task that talks to the control unit over Bluetooth LE, driven by a queue of commands.
 */
public final class CommunicationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set by doInBackground when the loop starts; getInstance throws until that has happened.
     */
    public static CommunicationTask instance;
    /**
     * Holds the whole frame of the last reply that passed the CRC check: start byte, command,
     * length, payload, CRC and end byte, so payload byte k is at index 3 + k. Request methods set
     * it to null before sending so an old frame is not decoded as the new answer.
     */
    public static byte[] response;
    /**
     * Bytes received but not yet used up as a whole frame. receiveResponse keeps here whatever
     * follows a complete frame, so a reply that arrives late or split across reads is still found
     * by the next call.
     */
    public static byte[] pendingBytes;
    /**
     * Loop passes left before the connection is given up. Many successful steps set it back to 10,
     * and each pass that reaches the end of the loop takes one off, so ten such passes in a row
     * without a reset close the connection.
     */
    public static int timeoutCounter;
    public static final String TAG = CommunicationTask.class.getSimpleName();
    /**
     * Read and cleared inside stateLock at the top of each loop pass; raising it anywhere stops
     * the loop on its next pass.
     */
    public static boolean cancelRequested = false;
    /**
     * Incoming bytes in arrival order; receiveResponse moves everything queued here into
     * pendingBytes each time it looks.
     */
    public static LinkedBlockingDeque<Byte> receivedBytes = new LinkedBlockingDeque<>();
    /**
     * Work for the loop, taken one command per pass; when it is empty the loop polls with
     * WM_USB_LEGGEINDM instead.
     */
    public static LinkedBlockingDeque<UsbCommand> commandQueue = new LinkedBlockingDeque<>();
    /**
     * One entry per channel for the four channels used throughout; filled from channel status and
     * live data replies when frameLimit is 200 or more.
     */
    public static byte[] ramBytes = new byte[4];
    /**
     * Per-channel original flag as reported by the unit; the map-stepping cases in the loop treat
     * 1 as the original setting being on for that channel.
     */
    public static byte[] originalFlags = new byte[4];
    /**
     * Set when the stored start date is more than seven days old; while monitoring, the loop turns
     * it into a cancel.
     */
    public static boolean expired = false;
    public static boolean connecting = false;
    /**
     * Keeps the end dialog to one showing per run of the loop.
     */
    public static boolean shutdownSent = false;
    public UsbCommand currentCommand;
    /**
     * Frame being built; appendByte replaces it with a copy one byte longer on each call.
     */
    public byte[] outBuffer;
    /**
     * Count of bytes appended so far. It must match outBuffer's length, and be 0 while outBuffer
     * is null, which is why request methods reset the two together.
     */
    public int outLength;
    /**
     * Set by readVersion from a bit count n sent by the unit as (2^n − 1) / 5; writeMapTable
     * multiplies curve values by it before sending.
     */
    public int scale;
    /**
     * While true, refreshChannelViews picks the first channel whose mode is 1, 2 or 3 as the
     * active one; set at the start of each run.
     */
    public boolean resetSelection;
    public Logger log = new Logger(CommunicationTask.TAG);
    /**
     * Guards the cancel check at the top of the loop.
     */
    public Object stateLock = new Object();
    /**
     * Held around each sendPacket call in this class so one frame is handed over at a time.
     */
    public Object sendLock = new Object();
    /**
     * Held while one channel's live-data values are written into MainActivity's arrays.
     */
    public Object settingsLock = new Object();
    /**
     * Flipped at the start of every loop pass and passed to the blinking log indicator, the pedal
     * image and the button updates.
     */
    public boolean blinkState = false;
    /**
     * Set once the session is open; enables the expiry check and the view refresh at the top of
     * the loop.
     */
    public boolean monitoring = false;
    /**
     * Payload size of the map-name frames, 64 bytes; readMapName accepts only a reply of exactly
     * this length.
     */
    public int blockSize = 64;

    /**
     * Sleeps, and on interruption prints the trace and returns early with the interrupted status
     * clear, so the retry loops that call this keep going instead of ending.
     */
    public static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.interrupted();
        }
    }

    /**
     * CRC32 over the first len bytes of buffer. The request builders and receiveResponse use only
     * its low 16 bits, high byte first in the frame.
     */
    public static long checksum(int len, byte[] buffer) {
        CRC32 crc = new CRC32();
        crc.update(buffer, 0, len);
        return crc.getValue();
    }

    /**
     * Gives the running task; throws NullPointerException before doInBackground has registered
     * itself.
     */
    public static CommunicationTask getInstance() {
        CommunicationTask task = instance;
        if (task == null) {
            throw new NullPointerException("App instance hasn't registered");
        }
        return task;
    }

    /**
     * Returns a time difference in milliseconds, first argument minus second. The caller divides
     * by the milliseconds in a day, so a gap of three days gives 259200000 and then 3.
     */
    public static long daysBetween(GregorianCalendar gCal, GregorianCalendar now) {
        long endMillis = now.getTimeInMillis();
        long diffMillis = gCal.getTimeInMillis() - endMillis;
        return diffMillis;
    }

    /**
     * Grows outBuffer by one byte: copies the old bytes into a new array of outLength + 1, stores
     * value at outLength and advances it. This relies on outLength equalling the old buffer's
     * length, or on outBuffer being null with outLength 0.
     */
    public final void appendByte(byte value) {
        byte[] grown = new byte[outLength + 1];
        if (this.outBuffer != null) {
            for (int i = 0; i < this.outBuffer.length; i++) {
                grown[i] = this.outBuffer[i];
            }
        }
        grown[outLength++] = value;
        this.outBuffer = grown.clone();
    }

    /**
     * Queues a one-time registration job under a fixed unique name. With ExistingWorkPolicy.KEEP,
     * a call made while that job is still pending or running is dropped instead of starting a
     * second one.
     */
    public final void enqueueRegistration() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("address", "");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ClientRegistrazione.class)
                .setInputData(new Data.Builder().putAll(map).build()).build();
        WorkManager.getInstance().enqueueUniqueWork("CLIENT_REGISTRATION_DATA", ExistingWorkPolicy.KEEP, request);
        log.info("Start work client");
    }

    /**
     * Sends command 31 with a one-byte zero payload. On a reply frame of at least 11 bytes it
     * copies the first eight payload bytes into MainActivity's txBuffer and rxBuffer and returns
     * true.
     */
    public final boolean readLinkConfig() {
        this.outLength = 0;
        this.log.info("Legge Link");
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.appendByte((byte) 2);
        this.appendByte((byte) 31);
        this.appendByte((byte) 1);
        this.appendByte((byte) 0);
        byte[] checksumInput = this.outBuffer;
        // The CRC covers start byte, command, length and payload, but not the CRC or end byte that
        // follow; every request method in this class builds its frame this way.
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        if (this.receiveResponse((byte) 31) > 0 && CommunicationTask.response != null
                && CommunicationTask.response.length >= 11) {
            // Payload bytes alternate between the two buffers: payload 0 goes to txBuffer[0],
            // payload 1 to rxBuffer[0], payload 2 to txBuffer[1], and so on, ending at frame index
            // 10.
            int respIdx = 3;
            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                MainActivity.getInstance().txBuffer[byteIndex] = CommunicationTask.response[respIdx++];
                MainActivity.getInstance().rxBuffer[byteIndex] = CommunicationTask.response[respIdx++];
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the stored map name with command 40 and puts it in settingReserveThree. A reply whose
     * payload length differs from blockSize counts as a failure, so the open sequence tries again.
     */
    public final boolean readMapName() {
        this.outLength = 0;
        this.log.info("Legge Nome Mappa");
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.appendByte((byte) 2);
        this.appendByte((byte) 40);
        this.appendByte((byte) 1);
        this.appendByte((byte) 1);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        int responseLen = this.receiveResponse((byte) 40);
        this.log.info("Len Risposta=" + responseLen);
        int size = this.blockSize;
        if (responseLen == size) {
            byte[] tempBuffer = new byte[size];
            // nameLen counts non-zero bytes across the whole payload, and that many bytes from the
            // start become the name. For a zero-padded name this is the text before the padding.
            // An all-zero payload gives "Base".
            int nameLen = 0;
            int respIdx = 3;
            for (int i = 0; i < this.blockSize; i++) {
                if ((tempBuffer[i] = CommunicationTask.response[respIdx++]) != 0) {
                    nameLen++;
                }
            }
            if (nameLen > 0) {
                byte[] trimmedName = new byte[nameLen];
                System.arraycopy(tempBuffer, 0, trimmedName, 0, nameLen);
                MainActivity.getInstance().settingReserveThree = new String(trimmedName);
            } else {
                MainActivity.getInstance().settingReserveThree = "Base";
            }
            this.log.info("Nome Mappa " + MainActivity.getInstance().settingReserveThree);
            return true;
        }
        return false;
    }

    /**
     * Reads the unit's identification reply with command 25 and spreads it over MainActivity:
     * frameLimit and modeCount, 12 bytes into pendingBytes, scale, 8 status bytes, the model
     * string chosen by connectTarget, then two zero-terminated strings for compile date and time.
     * Returns false when there is no reply or the frame is shorter than 35 bytes.
     */
    public final boolean readVersion() {
        this.outLength = 0;
        this.log.info("Legge Versione");
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.appendByte((byte) 2);
        this.appendByte((byte) 25);
        this.appendByte((byte) 1);
        // Sends the current active channel. WM_USB_OPEN sets it to -1 just before calling this, so
        // 0xff goes out then.
        this.appendByte((byte) (MainActivity.activeIndex & 0xff));
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        int responseLen = this.receiveResponse((byte) 25);
        this.log.info("Len Risposta=" + responseLen);
        if (responseLen <= 0) {
            return false;
        }
        // The fixed fields end at frame index 34: version at 4 and 5, pendingBytes at 6 to 17,
        // scale exponent at 18, status at 19 to 26, model at 27 to 34. The 35-byte minimum keeps
        // all those reads in range, and the two strings after them check the frame end themselves.
        if (CommunicationTask.response == null || CommunicationTask.response.length < 35) {
            return false;
        }
        LinkedList<Integer> nameBuffer = new LinkedList<>();
        MainActivity.frameLimit = CommunicationTask.response[4] & 0xff;
        MainActivity.frameLimit = MainActivity.frameLimit << 8;
        // Version is a big-endian 16-bit value at frame indexes 4 and 5.
        int version = MainActivity.frameLimit | CommunicationTask.response[5] & 0xff;
        MainActivity.frameLimit = version;
        int respIdx = 6;
        // A value above 1000 carries a sub-version in its last digit: 2057 gives modeCount 7 and
        // frameLimit 205. Values of 1000 or less leave modeCount as it was.
        if (version > 1000) {
            MainActivity.modeCount = version - version / 10 * 10;
            MainActivity.frameLimit /= 10;
        }
        this.log.info("Versione: " + MainActivity.frameLimit);
        MainActivity.getInstance().pendingBytes = new byte[12];
        for (int i = 0; i < MainActivity.getInstance().pendingBytes.length; i++) {
            MainActivity.getInstance().pendingBytes[i] = CommunicationTask.response[respIdx++];
        }
        // The unit sends a bit count n, and scale = (2^n − 1) / 5 in integer arithmetic, so n = 12
        // gives 4095 / 5 = 819.
        this.scale = ((1 << CommunicationTask.response[respIdx++]) - 1) / 5;
        for (int i = 0; i < 8; i++) {
            MainActivity.getInstance().statusBytes[i] = CommunicationTask.response[respIdx++];
        }
        byte[] serialBytes = new byte[8];
        // Same counting as readMapName: all non-zero bytes are counted and that many are kept from
        // the start.
        int serialLen = 0;
        for (int i = 0; i < 8; i++) {
            if ((serialBytes[i] = CommunicationTask.response[respIdx++]) != 0) {
                serialLen++;
            }
        }
        String model;
        if (serialLen > 0) {
            byte[] trimmedSerial = new byte[serialLen];
            System.arraycopy(serialBytes, 0, trimmedSerial, 0, serialLen);
            // Only the field for the current connectTarget is set; targets other than 1 to 3 set
            // none, and an empty model clears all three.
            int target = MainActivity.connectTarget;
            if (target == 1) {
                MainActivity.getInstance().motorPendingSerial = new String(trimmedSerial);
            } else if (target == 2) {
                MainActivity.getInstance().pedalPendingSerial = new String(trimmedSerial);
            } else if (target == 3) {
                MainActivity.getInstance().scaricoPendingSerial = new String(trimmedSerial);
            }
            model = new String(trimmedSerial);
        } else {
            MainActivity.getInstance().motorPendingSerial = "";
            MainActivity.getInstance().pedalPendingSerial = "";
            MainActivity.getInstance().scaricoPendingSerial = "";
            model = "";
        }
        MainActivity.pendingSerial = model;
        this.log.info("Modello centralina " + MainActivity.connectTarget);
        // Reads up to 32 bytes, stopping at a zero byte or at the frame end. The zero is used up,
        // so the time string starts just after it.
        for (int i = 0; i < 32; i++) {
            if (respIdx >= CommunicationTask.response.length) {
                break;
            }
            byte value = CommunicationTask.response[respIdx++];
            if (value == 0) {
                break;
            }
            nameBuffer.add(value & 0xff);
        }
        // Removing every element here leaves nameBuffer empty for the time string that follows.
        int tmpLen = nameBuffer.size();
        byte[] dateBytes = new byte[tmpLen];
        for (int i = 0; i < tmpLen; i++) {
            dateBytes[i] = (byte) nameBuffer.remove().intValue();
        }
        MainActivity.getInstance().settingReserveOne = new String(dateBytes);
        this.log.info("Data compilazione " + MainActivity.settingReserveOne);
        for (int i = 0; i < 32; i++) {
            if (respIdx >= CommunicationTask.response.length) {
                break;
            }
            byte value = CommunicationTask.response[respIdx++];
            if (value == 0) {
                break;
            }
            nameBuffer.add(value & 0xff);
        }
        tmpLen = nameBuffer.size();
        byte[] timeBytes = new byte[tmpLen];
        for (int i = 0; i < tmpLen; i++) {
            timeBytes[i] = (byte) nameBuffer.remove().intValue();
        }
        MainActivity.getInstance().settingReserveTwo = new String(timeBytes);
        // Chooses the active channel from the motor model: 1 when it contains "BT", otherwise 0.
        // Later requests that send activeIndex use this value.
        if (MainActivity.getInstance().motorPendingSerial.contains("BT")) {
            MainActivity.activeIndex = 1;
        } else {
            MainActivity.activeIndex = 0;
        }
        this.log.info("Ora compilazione " + MainActivity.settingReserveTwo);
        return true;
    }

    /**
     * Reads live channel data with command 24 and writes four channels of values into
     * MainActivity. The reply must carry at least 89 payload bytes and a frame as long as the
     * layout for this frameLimit needs; otherwise nothing is decoded and the result is false.
     */
    public final boolean readLiveData(int dataType) {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.appendByte((byte) 2);
        this.appendByte((byte) 24);
        this.appendByte((byte) 2);
        this.appendByte((byte) (MainActivity.activeIndex & 0xff));
        this.appendByte((byte) 0);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        if (this.receiveResponse((byte) 24) < 89) {
            return false;
        }
        // Bytes per channel: 12 for level, offset and limit, 4 more for the single-byte fields
        // from 200 up, and 4 more for the target from 103 up. At frameLimit 205 that is 20, so 4 +
        // 4 × 20 = 84 bytes, or 92 for a "VS" unit with the trailing extra bytes.
        int channelSize = 12;
        if (MainActivity.frameLimit >= 200) {
            channelSize += 4;
        }
        if (MainActivity.frameLimit >= 103) {
            channelSize += 4;
        }
        int requiredLen = 4 + 4 * channelSize;
        if (MainActivity.frameLimit >= 200 && MainActivity.pendingSerial.toUpperCase().contentEquals("VS")) {
            requiredLen += 8;
        }
        if (CommunicationTask.response == null || CommunicationTask.response.length < requiredLen) {
            return false;
        }
        byte channelIndex = CommunicationTask.response[3];
        // Channel blocks start after payload byte 0 and run in channel order 0 to 3.
        int responseIdx = 4;
        for (int i = 0; i < 4; i++) {
            synchronized (settingsLock) {
                // From 200 up each block opens with four single bytes: ram byte, original flag,
                // default map and current map. readChannelStatus reads the same fields in a
                // different order.
                if (MainActivity.frameLimit >= 200) {
                    CommunicationTask.ramBytes[i] = CommunicationTask.response[responseIdx++];
                    CommunicationTask.originalFlags[i] = CommunicationTask.response[responseIdx++];
                    MainActivity.slotDefaults[i] = CommunicationTask.response[responseIdx++];
                    MainActivity.slotCurrent[i] = CommunicationTask.response[responseIdx++];
                }
                // 32-bit big-endian values, built in place
                MainActivity.slotLevels[i] = CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLevels[i] <<= 8;
                MainActivity.slotLevels[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLevels[i] <<= 8;
                MainActivity.slotLevels[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLevels[i] <<= 8;
                MainActivity.slotLevels[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotOffsets[i] = CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotOffsets[i] <<= 8;
                MainActivity.slotOffsets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotOffsets[i] <<= 8;
                MainActivity.slotOffsets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotOffsets[i] <<= 8;
                MainActivity.slotOffsets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLimits[i] = CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLimits[i] <<= 8;
                MainActivity.slotLimits[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLimits[i] <<= 8;
                MainActivity.slotLimits[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                MainActivity.slotLimits[i] <<= 8;
                MainActivity.slotLimits[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                if (MainActivity.frameLimit >= 103) {
                    MainActivity.slotTargets[i] = CommunicationTask.response[responseIdx++] & 0xff;
                    MainActivity.slotTargets[i] <<= 8;
                    MainActivity.slotTargets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                    MainActivity.slotTargets[i] <<= 8;
                    MainActivity.slotTargets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                    MainActivity.slotTargets[i] <<= 8;
                    MainActivity.slotTargets[i] |= CommunicationTask.response[responseIdx++] & 0xff;
                }
            }
        }
        if (MainActivity.frameLimit >= 200) {
            // six bytes that are not used here
            responseIdx += 6;
            // After the six skipped bytes, a "VS" unit has two gate bytes: the secondary one
            // first, then the main one.
            if (MainActivity.pendingSerial.toUpperCase().contentEquals("VS")) {
                MainActivity.secondaryGateState = CommunicationTask.response[responseIdx] & 0xff;
                MainActivity.gateState = CommunicationTask.response[responseIdx + 1] & 0xff;
            }
        }
        return true;
    }

    @Override
    public final Void doInBackground(Void... voids) {
        CommunicationTask.instance = this;
        CommunicationTask.cancelRequested = false;
        CommunicationTask.shutdownSent = false;
        CommunicationTask.expired = false;
        this.resetSelection = true;
        ChannelData[] channels = MainActivity.motorSlots;
        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_OPEN);
        this.log.info("Communication Task Start");
        CommunicationTask.timeoutCounter = 10;
        MainActivity.connectionState = -1;
        // Clearing the three view locks lets configureModelView, refreshChannelViews and
        // configureMapView each run once more for this session.
        MainActivity.modeLockA = false;
        MainActivity.modeLockB = false;
        MainActivity.modeLockC = false;
        // Set by WM_USB_RESORIGINALE so that the next successful channel status read checks the
        // active channel's map.
        boolean pendingMapCheck = false;
        while (true) {
            this.blinkState ^= true;
            if (MainActivity.logStarted) {
                MainActivity.getInstance().blinkLogIndicator(this.blinkState);
            }
            // Cancel is handled before anything else, so a request made during the previous pass
            // stops the loop before more frames go out. Clearing the queue keeps old commands out
            // of the next run.
            synchronized (stateLock) {
                if (CommunicationTask.cancelRequested) {
                    CommunicationTask.cancelRequested = false;
                    CommunicationTask.connecting = false;
                    CommunicationTask.commandQueue.clear();
                    MainActivity.getInstance().disconnectDevice();
                    this.log.info("Communication Task Stop");
                    this.log.info(" ");
                    this.blinkState = false;
                    this.monitoring = false;
                    if (MainActivity.logStarted) {
                        MainActivity activity = MainActivity.getInstance();
                        activity.logger.info("Stop Log");
                        if (MainActivity.logStarted) {
                            activity.logTimer.onFinish();
                            activity.logTimer.cancel();
                        }
                    }
                    return null;
                }
            }
            if (this.monitoring) {
                // An expired demo becomes a cancel that the next pass acts on; shutdownSent limits
                // the end dialog to one showing.
                if (CommunicationTask.expired) {
                    CommunicationTask.cancelRequested = true;
                    this.log.info("Cancella async 6");
                    if (!CommunicationTask.shutdownSent) {
                        CommunicationTask.shutdownSent = true;
                        MainActivity.getInstance().showFineDemoDialog();
                    }
                    continue;
                }
                // Views are set up only from frameLimit 200. With a sub-version the channel views
                // are refreshed. Otherwise the condition, with frameLimit already at least 200
                // here, calls configureModelView, and a true result (a cancel pending) skips the
                // rest of the pass.
                if (MainActivity.frameLimit >= 200) {
                    if (MainActivity.modeCount > 0) {
                        this.refreshChannelViews();
                    } else if (MainActivity.frameLimit >= 200 ? this.configureModelView() : this.configureMapView()) {
                        continue;
                    }
                    // With a sub-version, a pedal channel gets its image updated and other
                    // non-rail, non-turbo modes get nothing. Rail and turbo channels, and units
                    // without a sub-version, get the buttons updated.
                    if (MainActivity.modeCount > 0 && MainActivity.slotModes[MainActivity.activeIndex] != 1
                            && MainActivity.slotModes[MainActivity.activeIndex] != 2) {
                        if (MainActivity.slotModes[MainActivity.activeIndex] == 3) {
                            MainActivity.getInstance().updatePedalImage(this.blinkState);
                        }
                    } else {
                        MainActivity activity = MainActivity.getInstance();
                        boolean blink = this.blinkState;
                        activity.runOnUiThread(new UpdateButtonsRunnable(activity, blink));
                    }
                }
            }
            // Because the counter is set back to 10 here, passes that start with an empty queue
            // cannot run it down to zero; the timeout builds up only across passes that take
            // queued commands.
            if (CommunicationTask.commandQueue.size() > 0) {
                this.currentCommand = CommunicationTask.commandQueue.remove();
            } else {
                CommunicationTask.timeoutCounter = 10;
                this.currentCommand = UsbCommand.WM_USB_LEGGEINDM;
            }
            switch (this.currentCommand) {
                case WM_USB_NULL:
                    CommunicationTask.timeoutCounter = 10;
                    break;
                // Opening sequence: MTU request, then version, map name and link config, each
                // tried up to ten times 200 ms apart. Running out of tries raises cancelRequested,
                // and the continue hands it to the cancel check at the top of the loop.
                case WM_USB_OPEN: {
                    this.log.info(" ");
                    this.log.info("OPEN USB");
                    CommunicationTask.connecting = true;
                    MainActivity.modeLockA = false;
                    MainActivity.modeLockB = false;
                    MainActivity.modeLockC = false;
                    MainActivity.activeIndex = -1;
                    MainActivity.getInstance().requestMtu();
                    CommunicationTask.sleep(200);
                    int retryCount = 10;
                    while (!this.readVersion()) {
                        if (--retryCount <= 0) {
                            this.log.info("Cancella async 9");
                            CommunicationTask.cancelRequested = true;
                            break;
                        }
                        CommunicationTask.sleep(200);
                    }
                    if (CommunicationTask.cancelRequested) {
                        this.log.info("Cancella async 10");
                        continue;
                    }
                    MainActivity.getInstance().showOpeningToast();
                    this.log.info("Letto Versione: " + MainActivity.frameLimit);
                    this.log.info("Sub Versione: " + MainActivity.modeCount);
                    // Units below version 106 are refused with a toast and the session is
                    // cancelled.
                    if (MainActivity.frameLimit < 106) {
                        CommunicationTask.cancelRequested = true;
                        this.log.info("Cancella async 11");
                        MainActivity.getInstance().showIncompatibleToast();
                        continue;
                    }
                    byte[] status = MainActivity.statusBytes;
                    byte dateHigh = status[5];
                    // The top bit of status byte 5 is the flag that WM_USB_ABILITA_APP sets. While
                    // it is clear, status bytes 4 and 5 hold a start date and the seven-day period
                    // applies; when it is set, the unit is not treated as expired.
                    if ((dateHigh & ~0x7f) == 0) {
                        // demo start date packed as day << 9 | month << 5 | (year - 2020)
                        int packedDate = (Byte.toUnsignedInt(dateHigh) << 8 | Byte.toUnsignedInt(status[4])) & 0x7fff;
                        int day = packedDate >> 9;
                        int month = packedDate >> 5 & 0xf;
                        int year = packedDate & 0x1f;
                        // With no stored date, today's date is packed, written to the unit and
                        // seven sessions are shown. For day 15, month 6, year offset 5 the value
                        // is 5 | (6 | 15 << 4) << 5 = 7877, stored as status[4] = 197 and
                        // status[5] = 30, which the decode above turns back into 15, 6 and 5.
                        if (year == 0 && day == 0 && month == 0) {
                            Calendar now = Calendar.getInstance();
                            now.setTimeInMillis(System.currentTimeMillis());
                            int currentMonth = now.get(Calendar.MONTH) + 1;
                            int currentDay = now.get(Calendar.DAY_OF_MONTH);
                            int packed = now.get(Calendar.YEAR) - 2020 & 0x1f | (currentMonth | currentDay << 4) << 5;
                            status[4] = (byte) (packed & 0xff);
                            status[5] = (byte) (packed >> 8 & 0x7f);
                            // The setup write is repeated with no limit until the unit
                            // acknowledges it.
                            while (!this.writeSetup()) {
                                CommunicationTask.sleep(200);
                            }
                            MainActivity.sessionCounter = 7;
                            MainActivity.getInstance().runOnUiThread(new ShowExpiryRunnable());
                            CommunicationTask.expired = false;
                        } else {
                            Calendar now = Calendar.getInstance();
                            now.setTimeInMillis(System.currentTimeMillis());
                            // Difference is today minus the stored date in milliseconds. More than
                            // seven days marks the unit expired; otherwise sessionCounter is 7
                            // minus the whole days elapsed, so three days gives 4.
                            long diffMs = CommunicationTask.daysBetween(
                                    new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                                    new GregorianCalendar(year + 2020, month, day));
                            if (diffMs > 604800000L) {
                                CommunicationTask.expired = true;
                            } else {
                                MainActivity.sessionCounter = 7 - (int) (diffMs / 86400000L);
                                MainActivity.getInstance().runOnUiThread(new ShowExpiryRunnable());
                            }
                        }
                    } else {
                        CommunicationTask.expired = false;
                    }
                    // Each channel's mode comes from three bitmasks where bit n belongs to channel
                    // n: status[2] gives 2, else status[1] gives 1, else status[3] gives 3, else
                    // 0. With status[2] = 0x01 and status[1] = 0x03, channel 0 gets 2 and channel
                    // 1 gets 1.
                    for (int ch = 0; ch < 4; ch++) {
                        MainActivity.slotModes[ch] = 0;
                        byte[] flags = MainActivity.statusBytes;
                        int bit = 1 << ch;
                        if ((flags[2] & bit) == bit) {
                            MainActivity.slotModes[ch] = 2;
                        } else if ((flags[1] & bit) == bit) {
                            MainActivity.slotModes[ch] = 1;
                        } else if ((flags[3] & bit) == bit) {
                            MainActivity.slotModes[ch] = 3;
                        }
                    }
                    retryCount = 10;
                    while (!this.readMapName()) {
                        if (--retryCount <= 0) {
                            this.log.info("Cancella async 12");
                            CommunicationTask.cancelRequested = true;
                            break;
                        }
                        CommunicationTask.sleep(200);
                    }
                    if (CommunicationTask.cancelRequested) {
                        this.log.info("Cancella async 13");
                        continue;
                    }
                    this.log.info("Legge nome mappa Ok");
                    retryCount = 10;
                    while (!this.readLinkConfig()) {
                        if (--retryCount <= 0) {
                            this.log.info("Cancella async 14");
                            CommunicationTask.cancelRequested = true;
                            break;
                        }
                        CommunicationTask.sleep(200);
                    }
                    if (CommunicationTask.cancelRequested) {
                        this.log.info("Cancella async 15");
                        continue;
                    }
                    this.log.info("Legge link Ok");
                    // Channel status is tried only once here; a failure costs 200 ms and the
                    // sequence continues.
                    if (!this.readChannelStatus()) {
                        CommunicationTask.sleep(200);
                    }
                    if (CommunicationTask.cancelRequested) {
                        this.log.info("Cancella async 2");
                        continue;
                    }
                    // Each channel starts out on its default map as just read.
                    for (int ch = 0; ch < 4; ch++) {
                        MainActivity.getInstance();
                        MainActivity.slotCurrent[ch] = MainActivity.slotDefaults[ch];
                    }
                    CommunicationTask.timeoutCounter = 10;
                    // A non-zero status byte 6 holds a state written by WM_USB_SALVA_PEDALE, and
                    // WM_USB_DISATTIVA_ANTIFURTO restores it before monitoring starts. Otherwise
                    // monitoring begins right away.
                    if (MainActivity.statusBytes[6] != 0) {
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_DISATTIVA_ANTIFURTO);
                    } else {
                        this.monitoring = true;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    }
                    SettingsActivity.SettingsFragment.firmwareVersion();
                    this.enqueueRegistration();
                    MainActivity.logSamples.clear();
                    CommunicationTask.timeoutCounter = 10;
                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_GETRITARDO);
                    continue;
                }
                // Stops logging and leaves the stop itself to the cancel check on the next pass.
                case WM_USB_CLOSE:
                    CommunicationTask.cancelRequested = true;
                    MainActivity.logStarted = false;
                    this.log.info("Cancella async 7");
                    continue;
                // Writes the whole configuration to the unit, repeating each step until it is
                // acknowledged: eight map tables per channel, the channel's selected map and
                // original flag, then setup, model name, links, map name, per-channel link
                // settings and, above version 700, the revolution values. Progress grows by 20 per
                // channel to 80, reaches 88 after the map name, then jumps to 100. The session is
                // cancelled at the end.
                case WM_USB_SCARICA_MAPPE: {
                    ScaricaMappe.getInstance().reset();
                    ScaricaMappe downloader = ScaricaMappe.getInstance();
                    int progressCounter = 0;
                    downloader.updateProgress(0);
                    for (int ch = 0; ch < 4; ch++) {
                        this.log.info("Scrive can: " + ch);
                        int map = 0;
                        while (true) {
                            // The increment also runs on the pass that exits the loop, so a
                            // channel's eight maps add 18 before the select step adds 2 more.
                            progressCounter += 2;
                            if (map >= 8) {
                                break;
                            }
                            while (!this.writeMapTable(ch, map)) {
                                CommunicationTask.sleep(200);
                            }
                            ScaricaMappe.getInstance().updateProgress(progressCounter);
                            CommunicationTask.sleep(100);
                            map++;
                        }
                        // Selects again the map the unit last reported as current for this
                        // channel.
                        MainActivity.motorSlots[ch].selectedMap = MainActivity.slotCurrent[ch];
                        ChannelData[] slots;
                        while (true) {
                            slots = MainActivity.motorSlots;
                            if (this.selectMap(ch, slots[ch].selectedMap)) {
                                break;
                            }
                            CommunicationTask.sleep(200);
                        }
                        ScaricaMappe.getInstance().updateProgress(progressCounter);
                        CommunicationTask.sleep(100);
                        progressCounter += 2;
                        // The original flag from the last channel read is copied into the channel
                        // data and then written back to the unit.
                        slots[ch].original = CommunicationTask.originalFlags[ch] > 0;
                        while (!this.setOriginal(ch, MainActivity.motorSlots[ch].original ? 1 : 0)) {
                            CommunicationTask.sleep(200);
                        }
                        ScaricaMappe.getInstance().updateProgress(progressCounter);
                        CommunicationTask.sleep(100);
                    }
                    progressCounter += 2;
                    while (!this.writeSetup()) {
                        CommunicationTask.sleep(200);
                    }
                    ScaricaMappe.getInstance().updateProgress(progressCounter);
                    CommunicationTask.sleep(100);
                    progressCounter += 2;
                    while (!this.writeModelName()) {
                        CommunicationTask.sleep(200);
                    }
                    ScaricaMappe.getInstance().updateProgress(progressCounter);
                    CommunicationTask.sleep(100);
                    progressCounter += 2;
                    while (!this.writeLinks()) {
                        CommunicationTask.sleep(200);
                    }
                    ScaricaMappe.getInstance().updateProgress(progressCounter);
                    CommunicationTask.sleep(100);
                    progressCounter += 2;
                    while (!this.writeMapName()) {
                        CommunicationTask.sleep(200);
                    }
                    ScaricaMappe.getInstance().updateProgress(progressCounter);
                    for (int ch = 0; ch < 4; ch++) {
                        while (!this.readChannelLink((byte) ch)) {
                            CommunicationTask.sleep(200);
                        }
                        CommunicationTask.sleep(100);
                    }
                    if (MainActivity.frameLimit > 700) {
                        while (!this.writeRevolutions()) {
                            CommunicationTask.sleep(200);
                        }
                        while (!this.writeProportionalRevs()) {
                            CommunicationTask.sleep(200);
                        }
                    }
                    ScaricaMappe.getInstance().updateProgress(100);
                    CommunicationTask.sleep(3000);
                    ScaricaMappe finishing = ScaricaMappe.getInstance();
                    finishing.runOnUiThread(new FinishDownloadRunnable(finishing));
                    // Saves the three model strings from the version read into the app settings.
                    StartActivity.getInstance().setValue(MainActivity.getInstance().motorPendingSerial, "settings_modello_motore");
                    StartActivity.getInstance().setValue(MainActivity.getInstance().pedalPendingSerial, "settings_modello_pedale");
                    StartActivity.getInstance().setValue(MainActivity.getInstance().scaricoPendingSerial, "settings_modello_scarico");
                    ScaricaMappe.getInstance().complete();
                    CommunicationTask.sleep(3000);
                    ScaricaMappe finished = ScaricaMappe.getInstance();
                    finished.runOnUiThread(new FinishDownloadRunnable(finished));
                    ScaricaMappe.getInstance().finish();
                    CommunicationTask.cancelRequested = true;
                    this.log.info("Cancella async 8");
                    break;
                }
                // Turns on the original setting for the active channel. From 200 up the flag array
                // is updated first, and the UI follows when there is a sub-version. A failure
                // requeues this same command, so it is repeated until the unit accepts it.
                case WM_USB_SETORIGINALE: {
                    this.log.info("Setta originale 1");
                    if (MainActivity.frameLimit >= 200) {
                        int ch = MainActivity.activeIndex;
                        CommunicationTask.originalFlags[ch] = 1;
                        if (this.setOriginal(ch, CommunicationTask.originalFlags[ch])) {
                            this.log.info("Set riuscito");
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                            if (MainActivity.modeCount > 0) {
                                MainActivity.getInstance().setOriginaleState(CommunicationTask.originalFlags[MainActivity.activeIndex]);
                            }
                        } else {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                        }
                    } else if (this.setOriginal(MainActivity.activeIndex, 1)) {
                        this.log.info("Set riuscito");
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    } else {
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                    }
                    CommunicationTask.timeoutCounter = 10;
                    break;
                }
                // Same steps as the case above with the flag cleared; it also sets pendingMapCheck
                // for the next channel status read.
                case WM_USB_RESORIGINALE: {
                    this.log.info("Setta originale 0");
                    if (MainActivity.frameLimit >= 200) {
                        int ch = MainActivity.activeIndex;
                        CommunicationTask.originalFlags[ch] = 0;
                        if (this.setOriginal(ch, CommunicationTask.originalFlags[ch])) {
                            this.log.info("Set riuscito");
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                            if (MainActivity.modeCount > 0) {
                                MainActivity.getInstance().setOriginaleState(CommunicationTask.originalFlags[MainActivity.activeIndex]);
                            }
                        } else {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                        }
                    } else if (this.setOriginal(MainActivity.activeIndex, 0)) {
                        this.log.info("Set riuscito");
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    } else {
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                    }
                    CommunicationTask.timeoutCounter = 10;
                    pendingMapCheck = true;
                    break;
                }
                // Each of the three request commands queues its matching read command and skips
                // the pause and countdown.
                case WM_USB_RICHIEDI_VIVO:
                    CommunicationTask.timeoutCounter = 10;
                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEVIVO);
                    continue;
                case WM_USB_RICHIEDI_RITARDO:
                    CommunicationTask.timeoutCounter = 10;
                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_GETRITARDO);
                    continue;
                case WM_USB_RICHIEDI_LINK:
                    CommunicationTask.timeoutCounter = 10;
                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_GETLINK);
                    continue;
                // The counter is reset only after a good read, so repeated failures count toward
                // the timeout.
                case WM_USB_LEGGEVIVO:
                    if (this.readLiveData(0)) {
                        CommunicationTask.timeoutCounter = 10;
                    }
                    if (MainActivity.logStarted) {
                        MainActivity.getInstance().runOnUiThread(new LogLiveDataRunnable());
                    }
                    break;
                // Regular poll: channel status, then live data 50 ms later. A failed live read
                // ends the pass without resetting the counter.
                case WM_USB_LEGGEINDM: {
                    if (this.readChannelStatus()) {
                        CommunicationTask.timeoutCounter = 10;
                        this.monitoring = true;
                        // Below 200, a current map of 0 after clearing the original setting is
                        // moved to 7 and an increment is queued. That increment selects slot 8,
                        // which is unit map 7. The queue is cleared so this step runs next.
                        if (pendingMapCheck) {
                            if (MainActivity.frameLimit < 200 && MainActivity.slotCurrent[MainActivity.activeIndex] == 0) {
                                this.log.info("Mappa in selezione = " + MainActivity.slotCurrent[MainActivity.activeIndex]);
                                MainActivity.slotCurrent[MainActivity.activeIndex] = 7;
                                CommunicationTask.commandQueue.clear();
                                CommunicationTask.commandQueue.add(UsbCommand.WM_INCREMENTA_MAPPA);
                            }
                            pendingMapCheck = false;
                        }
                    } else {
                        this.log.info("Errore lettura canale");
                    }
                    CommunicationTask.sleep(50);
                    if (!this.readLiveData(MainActivity.activeIndex)) {
                        this.log.info("Errore lettura vivo");
                        break;
                    }
                    CommunicationTask.timeoutCounter = 10;
                    if (MainActivity.pendingSerial.toUpperCase().contentEquals("VS")) {
                        MainActivity.getInstance().updateValveImages();
                    }
                    if (MainActivity.logStarted) {
                        MainActivity.getInstance().runOnUiThread(new LogLiveDataRunnable());
                    }
                    break;
                }
                // Sends the active channel's current map as stored and requeues itself until the
                // unit echoes the channel.
                case WM_USB_SETMAPPA1: {
                    this.log.info("Cambio Mappa Canale: " + MainActivity.activeIndex
                            + " " + (MainActivity.slotCurrent[MainActivity.activeIndex] - 1));
                    int ch = MainActivity.activeIndex;
                    if (this.selectMap(ch, MainActivity.slotCurrent[ch])) {
                        this.log.info("Cambio mappa riuscito");
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    } else {
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETMAPPA1);
                    }
                    CommunicationTask.timeoutCounter = 10;
                    break;
                }
                // Steps the active channel's map up, using one of three schemes depending on
                // frameLimit, sub-version and channel mode.
                case WM_INCREMENTA_MAPPA: {
                    if (MainActivity.frameLimit >= 200) {
                        // Pedal channels with a sub-version step 1, 2, original, 3 … 7. From 2 the
                        // original setting is turned on; with it on, the next step selects 3 and
                        // queues clearing it; at 7 nothing happens.
                        if (MainActivity.modeCount > 0 && MainActivity.slotModes[MainActivity.activeIndex] == 3) {
                            int ch = MainActivity.activeIndex;
                            int current = MainActivity.slotCurrent[ch];
                            if (CommunicationTask.originalFlags[ch] == 1) {
                                int channel = MainActivity.activeIndex;
                                MainActivity.slotCurrent[channel] = 3;
                                if (this.selectMap(channel, 3)) {
                                    this.log.info("Cambio mappa riuscito 3");
                                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                                }
                                break;
                            }
                            if (current == 2) {
                                CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                                break;
                            }
                            if (current < 7) {
                                current++;
                                byte map = (byte) current;
                                int channel = MainActivity.activeIndex;
                                MainActivity.slotCurrent[channel] = map;
                                if (this.selectMap(channel, map)) {
                                    this.log.info("Cambio mappa riuscito " + map);
                                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                                }
                            }
                            break;
                        }
                        // Other channels from 200 up: with original on, a step up only turns it
                        // off; otherwise the map rises by one up to 7 through WM_USB_SETMAPPA1.
                        if (CommunicationTask.originalFlags[MainActivity.activeIndex] == 1) {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                            break;
                        }
                        int current = MainActivity.slotCurrent[MainActivity.activeIndex];
                        if (current >= 7) {
                            break;
                        }
                        current++;
                        MainActivity.slotCurrent[MainActivity.activeIndex] = (byte) current;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETMAPPA1);
                        break;
                    }
                    // Below 200, slotCurrent is one above the unit's map number, and 0 is treated
                    // as the original setting. A step from 0 only clears the original flag on the
                    // unit. From 1 to 7 the new value n selects unit map n − 1, so 3 becomes 4 and
                    // selects unit map 3.
                    int ch = MainActivity.activeIndex;
                    int current = MainActivity.slotCurrent[ch];
                    if (current == 0) {
                        if (this.setOriginal(ch, 0)) {
                            this.log.info("Reset Originale Ok");
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                        } else {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                        }
                        CommunicationTask.timeoutCounter = 10;
                        break;
                    }
                    if (current >= 8) {
                        break;
                    }
                    current++;
                    byte map = (byte) current;
                    if (map > 8) {
                        map = 8;
                    }
                    int channel = MainActivity.activeIndex;
                    MainActivity.slotCurrent[channel] = map;
                    if (this.selectMap(channel, map - 1)) {
                        this.log.info("Cambio mappa riuscito " + map);
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    } else {
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETMAPPA1);
                    }
                    break;
                }
                // Steps the active channel's map down, following the same three schemes as the
                // increment.
                case WM_DECREMENTA_MAPPA: {
                    if (MainActivity.frameLimit >= 200) {
                        // Pedal channels with a sub-version: with original on, map 2 is selected
                        // and clearing original is queued. At 3 original is turned on, and above 1
                        // the map goes down by one.
                        if (MainActivity.modeCount > 0 && MainActivity.slotModes[MainActivity.activeIndex] == 3) {
                            int ch = MainActivity.activeIndex;
                            int current = MainActivity.slotCurrent[ch];
                            if (CommunicationTask.originalFlags[ch] == 1) {
                                int channel = MainActivity.activeIndex;
                                MainActivity.slotCurrent[channel] = 2;
                                if (this.selectMap(channel, 2)) {
                                    this.log.info("Cambio mappa riuscito 2");
                                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_RESORIGINALE);
                                }
                                break;
                            }
                            if (current == 3) {
                                CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                                break;
                            }
                            if (current > 1) {
                                current--;
                                byte map = (byte) current;
                                int channel = MainActivity.activeIndex;
                                MainActivity.slotCurrent[channel] = map;
                                if (this.selectMap(channel, map)) {
                                    this.log.info("Cambio mappa riuscito " + map);
                                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                                }
                            }
                            break;
                        }
                        // Other channels from 200 up: nothing while original is on. From 0 a step
                        // down turns original on; otherwise the map goes down by one and is
                        // selected directly.
                        if (CommunicationTask.originalFlags[MainActivity.activeIndex] == 1) {
                            break;
                        }
                        int current = MainActivity.slotCurrent[MainActivity.activeIndex];
                        if (current == 0) {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                            break;
                        }
                        current--;
                        byte map = (byte) current;
                        int channel = MainActivity.activeIndex;
                        MainActivity.slotCurrent[channel] = map;
                        if (this.selectMap(channel, map)) {
                            this.log.info("Cambio mappa riuscito " + map);
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                        }
                        break;
                    }
                    // Below 200: nothing happens at 0. Reaching 0 turns original on; otherwise the
                    // unit map one below the new value is selected, so going from 5 to 4 selects
                    // unit map 3.
                    if (MainActivity.slotCurrent[MainActivity.activeIndex] == 0) {
                        break;
                    }
                    byte map = (byte) (MainActivity.slotCurrent[MainActivity.activeIndex] - 1);
                    int ch = MainActivity.activeIndex;
                    MainActivity.slotCurrent[ch] = map;
                    if (map == 0) {
                        if (this.setOriginal(ch, 1)) {
                            this.log.info("Set Originale Ok");
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                        } else {
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_SETORIGINALE);
                        }
                        CommunicationTask.timeoutCounter = 10;
                        break;
                    }
                    if (this.selectMap(ch, map - 1)) {
                        this.log.info("Cambio mappa riuscito " + map);
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    }
                    break;
                }
                // The pedal limit is sent again and again until accepted, then live data is read;
                // the counter is reset either way.
                case WM_SETPED_MIN:
                    if (this.setPedalMin()) {
                        CommunicationTask.timeoutCounter = 10;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEVIVO);
                    } else {
                        CommunicationTask.timeoutCounter = 10;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_SETPED_MIN);
                    }
                    break;
                case WM_SETPED_MAX:
                    if (this.setPedalMax()) {
                        CommunicationTask.timeoutCounter = 10;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEVIVO);
                    } else {
                        CommunicationTask.timeoutCounter = 10;
                        CommunicationTask.commandQueue.add(UsbCommand.WM_SETPED_MAX);
                    }
                    break;
                // Sets the top bit of status byte 5 and writes setup once, without retry. The byte
                // is sign-extended in the test, so a set top bit reads as -128 and an already
                // enabled unit is left alone.
                case WM_USB_ABILITA_APP: {
                    byte[] status = MainActivity.statusBytes;
                    if ((status[5] & ~0x7f) != -128) {
                        CommunicationTask.sleep(250);
                        this.log.info("Abilita app");
                        status[5] = -128;
                        this.writeSetup();
                        CommunicationTask.expired = false;
                    }
                    continue;
                }
                // Acts on the first pedal channel only. Stores its current map in status byte 6,
                // adds 0x10 when original is on and 0x20 in every case, writes setup, then sets
                // the unit to map 0 with original off. For map 5 with original on, the byte
                // becomes 0x35.
                case WM_USB_SALVA_PEDALE:
                    for (int ch = 0; ch < 4; ch++) {
                        if (MainActivity.slotModes[ch] == 3) {
                            byte[] status = MainActivity.statusBytes;
                            byte flags = status[6] |= MainActivity.slotCurrent[ch];
                            if (CommunicationTask.originalFlags[ch] == 1) {
                                status[6] = (byte) (flags | 0x10);
                            }
                            status[6] |= 0x20;
                            this.writeSetup();
                            CommunicationTask.sleep(200);
                            CommunicationTask.originalFlags[ch] = 0;
                            boolean success;
                            do {
                                success = this.setOriginal(ch, CommunicationTask.originalFlags[ch]);
                                CommunicationTask.sleep(200);
                            } while (!success);
                            MainActivity.slotCurrent[ch] = 0;
                            while (!this.selectMap(ch, 0)) {
                                CommunicationTask.sleep(200);
                            }
                            break;
                        }
                    }
                    break;
                // Restores the state WM_USB_SALVA_PEDALE saved for the first pedal channel:
                // original on when bit 0x10 is set, and the map from the low four bits. It then
                // clears byte 6 except its top bit and writes setup. With 0x35 that means original
                // on and map 5. Monitoring starts afterwards even when no channel is a pedal.
                case WM_USB_DISATTIVA_ANTIFURTO:
                    for (int ch = 0; ch < 4; ch++) {
                        if (MainActivity.slotModes[ch] == 3) {
                            if ((MainActivity.statusBytes[6] & 0x10) == 16) {
                                CommunicationTask.originalFlags[ch] = 1;
                                while (!this.setOriginal(ch, CommunicationTask.originalFlags[ch])) {
                                    CommunicationTask.sleep(200);
                                }
                                if (MainActivity.modeCount > 0) {
                                    MainActivity.getInstance().setOriginaleState(CommunicationTask.originalFlags[ch]);
                                }
                            }
                            MainActivity.slotCurrent[ch] = (byte) (0xf & MainActivity.statusBytes[6]);
                            CommunicationTask.sleep(200);
                            boolean selected;
                            do {
                                selected = this.selectMap(ch, MainActivity.slotCurrent[ch]);
                                CommunicationTask.sleep(200);
                            } while (!selected);
                            MainActivity.statusBytes[6] &= 0x80;
                            this.writeSetup();
                            this.monitoring = true;
                            CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                            break;
                        }
                    }
                    this.monitoring = true;
                    CommunicationTask.commandQueue.add(UsbCommand.WM_USB_LEGGEINDM);
                    break;
                // Repeated until the unit echoes the selected valve.
                case WM_USB_SET_SCARICO:
                    while (!this.writeDischarge()) {
                        CommunicationTask.sleep(200);
                    }
                    break;
                default:
                    break;
            }
            // Pause, then count down; reaching 0 leaves the loop, and the code after it
            // disconnects and ends the task.
            CommunicationTask.sleep(50);
            if (--CommunicationTask.timeoutCounter == 0) {
                break;
            }
        }
        CommunicationTask.connecting = false;
        MainActivity.getInstance().disconnectDevice();
        this.log.info("Chiusura connessione per timeout");
        this.blinkState = false;
        this.monitoring = false;
        return null;
    }

    /**
     * Reads channel status with command 29 and needs at least 16 payload bytes. From 200 up it
     * fills current, default, original and ram bytes for four channels; from 105 to 199 it fills
     * current and default. Lower versions decode nothing but still return true.
     */
    public final boolean readChannelStatus() {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.appendByte((byte) 2);
        this.appendByte((byte) 29);
        this.appendByte((byte) 1);
        this.appendByte((byte) 0);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        if (this.receiveResponse((byte) 29) >= 16 && CommunicationTask.response != null) {
            int version = MainActivity.frameLimit;
            int responseIdx = 3;
            if (version >= 200) {
                for (int i = 0; i < 4; i++) {
                    MainActivity.slotCurrent[i] = CommunicationTask.response[responseIdx++];
                    MainActivity.slotDefaults[i] = CommunicationTask.response[responseIdx++];
                    CommunicationTask.originalFlags[i] = CommunicationTask.response[responseIdx++];
                    CommunicationTask.ramBytes[i] = CommunicationTask.response[responseIdx++];
                }
            } else if (version >= 105) {
                for (int i = 0; i < 4; i++) {
                    MainActivity.slotCurrent[i] = CommunicationTask.response[responseIdx++];
                    MainActivity.slotDefaults[i] = CommunicationTask.response[responseIdx++];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Waits for a frame STX(2), command, length, payload, CRC (2 bytes), ETX(3) answering
     * the expected command and returns its payload length, or 0.
     */
    public final int receiveResponse(byte expectedCode) {
        // Allows up to 50 idle waits of 10 ms, about half a second without usable data, before
        // returning 0. The counter is shared by the empty and the incomplete-frame waits.
        int countdown = 50;
        while (true) {
            // With nothing new but bytes left from an earlier call, parsing goes on with what is
            // already pending.
            if (CommunicationTask.receivedBytes.isEmpty()) {
                byte[] pending = CommunicationTask.pendingBytes;
                if (pending == null || pending.length <= 0) {
                    CommunicationTask.sleep(10);
                    if (--countdown == 0) {
                        return 0;
                    }
                    continue;
                }
            }
            int packetLen = CommunicationTask.receivedBytes.size();
            byte[] packetCopy = new byte[packetLen];
            for (int i = 0; i < packetLen; i++) {
                packetCopy[i] = CommunicationTask.receivedBytes.remove();
            }
            byte[] pending = CommunicationTask.pendingBytes;
            if (pending != null) {
                byte[] merged = new byte[pending.length + packetLen];
                System.arraycopy(pending, 0, merged, 0, pending.length);
                System.arraycopy(packetCopy, 0, merged, CommunicationTask.pendingBytes.length, packetLen);
                CommunicationTask.pendingBytes = merged.clone();
            } else {
                CommunicationTask.pendingBytes = packetCopy.clone();
            }
            byte[] buffer = CommunicationTask.pendingBytes;
            // At least four bytes are needed to read the length byte; the full frame length is
            // payload length + 6.
            if (buffer != null && buffer.length > 3) {
                if (buffer[0] == 2) {
                    byte dataLen = buffer[2];
                    int frameLen = dataLen + 6;
                    if (buffer.length >= frameLen) {
                        // An end byte missing where the length says it should be ends the wait
                        // with 0, and pendingBytes stay as they are.
                        if (buffer[frameLen - 1] == 3) {
                            int crcOffset = dataLen + 3;
                            // Only the low 16 bits of the CRC32 over header and payload are
                            // compared with the two CRC bytes, high byte first.
                            long crc = CommunicationTask.checksum(crcOffset, buffer) & 0xffffL;
                            byte[] current = CommunicationTask.pendingBytes;
                            long crcHigh = (long) (current[crcOffset] & 0xff) << 8;
                            if (crc == (current[crcOffset + 1] & 0xff | crcHigh)) {
                                // A valid frame is copied into response and removed from
                                // pendingBytes. A frame for another command is dropped and the
                                // search goes on, with response still holding that frame until a
                                // later one replaces it.
                                System.arraycopy(current, 0, CommunicationTask.response = new byte[frameLen], 0, frameLen);
                                byte[] rest = CommunicationTask.pendingBytes;
                                int remainingBytesCount = rest.length - frameLen;
                                if (remainingBytesCount > 0) {
                                    byte[] remainingBytes = new byte[remainingBytesCount];
                                    System.arraycopy(rest, frameLen, remainingBytes, 0, remainingBytesCount);
                                    CommunicationTask.pendingBytes = remainingBytes.clone();
                                } else {
                                    CommunicationTask.pendingBytes = null;
                                }
                                if (CommunicationTask.response[1] == expectedCode) {
                                    return dataLen;
                                }
                            } else {
                                // Bad CRC: the start byte is dropped so the next start byte can be
                                // tried.
                                CommunicationTask.pendingBytes = Arrays.copyOfRange(current, 1, current.length);
                            }
                            continue;
                        }
                        this.log.info("No ETX");
                        return 0;
                    }
                    // Frame not complete yet: wait 10 ms for more bytes.
                    CommunicationTask.sleep(10);
                    if (--countdown == 0) {
                        return 0;
                    }
                    continue;
                }
                // The first byte is not a start byte: it is dropped and parsing retries at once.
                byte[] shifted = new byte[buffer.length - 1];
                System.arraycopy(buffer, 1, shifted, 0, buffer.length - 1);
                CommunicationTask.pendingBytes = shifted.clone();
                continue;
            }
            CommunicationTask.sleep(10);
            if (--countdown == 0) {
                return 0;
            }
        }
    }

    /**
     * Writes the map name with command 41 as exactly blockSize bytes, cut or padded with zeros.
     * The string is encoded with the platform default charset. Success is a reply with a one-byte
     * payload.
     */
    public final boolean writeMapName() {
        this.outLength = 0;
        byte[] rawName = MainActivity.settingReserveThree.getBytes();
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Scrive Nome mappa: " + MainActivity.settingReserveThree);
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 41);
        this.appendByte((byte) this.blockSize);
        for (int i = 0; i < this.blockSize; i++) {
            if (i < rawName.length) {
                this.appendByte(rawName[i]);
            } else {
                this.appendByte((byte) 0);
            }
        }
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 41) == 1;
    }

    /**
     * Sends one map of one channel with command 20. The payload is: channel, map, original flag,
     * selected map, seven values of each curve as 4-byte big-endian ints, an optional extra byte,
     * a byte setting and a 16-bit word. That is 63 bytes, or 64 when extraSetting is included.
     */
    public final boolean writeMapTable(int canAddress, int mapAddress) {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Scrive mappa can: " + canAddress + " mappa: " + mapAddress);
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 20);
        // Same condition as the extraSetting byte below, so the length byte matches the payload
        // actually sent.
        this.appendByte(MainActivity.frameLimit >= 702 && MainActivity.modeCount >= 3 || MainActivity.frameLimit >= 703 ? (byte) 64 : (byte) 63);
        this.appendByte((byte) canAddress);
        this.appendByte((byte) mapAddress);
        ChannelData[] slots = MainActivity.motorSlots;
        this.appendByte((byte) (slots[canAddress].original ? 1 : 0));
        this.appendByte(slots[canAddress].selectedMap);
        for (int i = 0; i < 7; i++) {
            int version = MainActivity.frameLimit;
            int scaledValue;
            // Older units (below 205, or 205 with a sub-version under 7) get value × scale. Newer
            // ones get value / 100 × scale, cut to an int, so with scale 819 a value of 50 is sent
            // as 409.
            if (version <= 205 && (version != 205 || MainActivity.modeCount < 7)) {
                scaledValue = (int) (((double[]) MainActivity.motorSlots[canAddress].maps[mapAddress].firstCurve)[i] * this.scale);
            } else {
                scaledValue = (int) (((double[]) MainActivity.motorSlots[canAddress].maps[mapAddress].firstCurve)[i] / 100.0 * this.scale);
            }
            this.appendByte((byte) (scaledValue >> 24));
            this.appendByte((byte) (scaledValue >> 16));
            this.appendByte((byte) (scaledValue >> 8));
            this.appendByte((byte) (scaledValue >> 0));
        }
        for (int i = 0; i < 7; i++) {
            int version = MainActivity.frameLimit;
            int scaledValue;
            if (version <= 205 && (version != 205 || MainActivity.modeCount < 7)) {
                double value = ((double[]) MainActivity.motorSlots[canAddress].maps[mapAddress].secondCurve)[i];
                scaledValue = (int) (this.scale * value);
            } else {
                scaledValue = (int) (((double[]) MainActivity.motorSlots[canAddress].maps[mapAddress].secondCurve)[i] / 100.0 * this.scale);
            }
            this.appendByte((byte) (scaledValue >> 24));
            this.appendByte((byte) (scaledValue >> 16));
            this.appendByte((byte) (scaledValue >> 8));
            this.appendByte((byte) (scaledValue >> 0));
        }
        if (MainActivity.frameLimit >= 702 && MainActivity.modeCount >= 3 || MainActivity.frameLimit >= 703) {
            this.appendByte(MainActivity.motorSlots[canAddress].extraSetting);
        }
        ChannelData[] channelSlots = MainActivity.motorSlots;
        this.appendByte((byte) channelSlots[canAddress].byteSetting);
        int wordSetting = channelSlots[canAddress].wordSetting;
        this.appendByte((byte) (wordSetting >> 8));
        this.appendByte((byte) (wordSetting >> 0));
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 20) == 1;
    }

    /**
     * Sends the eight status bytes with command 45 from version 205 up, else 39. Callers change
     * MainActivity.statusBytes first and then call this to store them on the unit.
     */
    public final boolean writeSetup() {
        this.outLength = 0;
        int command;
        if (MainActivity.frameLimit >= 205) {
            command = 45;
        } else {
            command = 39;
        }
        this.log.info("Setup bytes");
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) command);
        this.appendByte((byte) 8);
        for (int i = 0; i < 8; i++) {
            this.appendByte(MainActivity.statusBytes[i]);
        }
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) command) > 0;
    }

    /**
     * Sends 56 bytes with command 54: for each of the four channels, seven thresholds as 16-bit
     * big-endian values, thresholdsOne through thresholdsSeven. Values outside the short range
     * wrap through shortValue.
     */
    public final boolean writeRevolutions() {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Set Giri");
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 54);
        this.appendByte((byte) 56);
        for (int i = 0; i < 4; i++) {
            this.appendByte((byte) (MainActivity.thresholdsOne[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsOne[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsTwo[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsTwo[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsThree[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsThree[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsFour[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsFour[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsFive[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsFive[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsSix[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsSix[i].shortValue() & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsSeven[i].shortValue() >> 8 & 0xff));
            this.appendByte((byte) (MainActivity.thresholdsSeven[i].shortValue() & 0xff));
        }
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 54) > 0;
    }

    /**
     * Sends two flags per channel, 8 bytes in all, with command 30; success is a reply with a
     * one-byte payload.
     */
    public final boolean writeLinks() {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Scrive link");
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 30);
        this.appendByte((byte) 8);
        for (int i = 0; i < 4; i++) {
            ChannelData[] slots = MainActivity.motorSlots;
            this.appendByte((byte) (slots[i].linkFirst ? 1 : 0));
            this.appendByte((byte) (slots[i].linkSecond ? 1 : 0));
        }
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 30) == 1;
    }

    /**
     * Selects a map on a channel with command 26. Success needs a reply whose first payload byte
     * echoes the channel.
     */
    public final boolean selectMap(int slot, int mapla) {
        this.outLength = 0;
        this.log.info("Seleziona mappa can: " + slot + " mappa " + mapla);
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 26);
        this.appendByte((byte) 2);
        this.appendByte((byte) slot);
        this.appendByte((byte) mapla);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        if (this.receiveResponse((byte) 26) > 0) {
            byte[] resp = CommunicationTask.response;
            if (resp != null && slot == resp[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the model string for the current connectTarget with command 38 as 8 bytes, cut or
     * zero-padded. Any other target sends eight zeros.
     */
    public final boolean writeModelName() {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Set modello: " + MainActivity.motorPendingSerial);
        this.log.info("Set modello: " + MainActivity.pedalPendingSerial);
        this.log.info("Set modello: " + MainActivity.scaricoPendingSerial);
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 38);
        this.appendByte((byte) 8);
        byte[] data = "".getBytes();
        int target = MainActivity.connectTarget;
        if (target == 1) {
            data = MainActivity.motorPendingSerial.getBytes();
        } else if (target == 2) {
            data = MainActivity.pedalPendingSerial.getBytes();
        } else if (target == 3) {
            data = MainActivity.scaricoPendingSerial.getBytes();
        }
        for (int i = 0; i < 8; i++) {
            if (data.length > i) {
                this.appendByte(data[i]);
            } else {
                this.appendByte((byte) 0);
            }
        }
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 38) > 0;
    }

    /**
     * Sets or clears the original setting of a channel with command 27. Success needs a 2-byte
     * payload whose first byte echoes the channel.
     */
    public final boolean setOriginal(int canAddress, int originalFlag) {
        this.outLength = 0;
        this.log.info("Set originale can: " + canAddress + " mappa:" + originalFlag + " ori: " + MainActivity.motorSlots[canAddress].original);
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 27);
        this.appendByte((byte) 2);
        this.appendByte((byte) canAddress);
        this.appendByte((byte) originalFlag);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        int responseLen = this.receiveResponse((byte) 27);
        if (responseLen > 0) {
            byte[] resp = CommunicationTask.response;
            if (resp != null && responseLen == 2 && canAddress == resp[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends command 49 only on units with version 205 and sub-version 5 or more, or above 205.
     * Otherwise it returns true without sending, so the callers' retry loops end.
     */
    public final boolean setPedalMax() {
        this.outLength = 0;
        if (MainActivity.frameLimit >= 205 && MainActivity.modeCount >= 5 || MainActivity.frameLimit > 205) {
            this.log.info("SetPed Max");
            this.outBuffer = null;
            CommunicationTask.response = null;
            this.appendByte((byte) 2);
            this.appendByte((byte) 49);
            this.appendByte((byte) 1);
            this.appendByte((byte) 0);
            byte[] checksumInput = this.outBuffer;
            long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
            this.appendByte((byte) ((cs >> 8) & 255));
            this.appendByte((byte) ((cs >> 0) & 255));
            this.appendByte((byte) 3);
            synchronized (sendLock) {
                MainActivity.getInstance().sendPacket(this.outBuffer);
            }
            return this.receiveResponse((byte) 49) > 0;
        }
        return true;
    }

    @Override
    public final void onCancelled() {
        // Only raises the flag; the loop sees it at the top of its next pass and disconnects
        // there.
        CommunicationTask.cancelRequested = true;
        this.log.info("Cancella async 3");
    }

    @Override
    public final void onPreExecute() {
        this.log.setLevel(6);
    }

    @Override
    public final void onProgressUpdate(Void... values) {
    }

    /**
     * Command 48, sent under the same version rule as setPedalMax, with the same true result when
     * skipped.
     */
    public final boolean setPedalMin() {
        this.outLength = 0;
        if (MainActivity.frameLimit == 205 && MainActivity.modeCount >= 5 || MainActivity.frameLimit > 205) {
            this.log.info("SetPed Min");
            this.outBuffer = null;
            CommunicationTask.response = null;
            this.appendByte((byte) 2);
            this.appendByte((byte) 48);
            this.appendByte((byte) 1);
            this.appendByte((byte) 0);
            byte[] checksumInput = this.outBuffer;
            long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
            this.appendByte((byte) ((cs >> 8) & 255));
            this.appendByte((byte) ((cs >> 0) & 255));
            this.appendByte((byte) 3);
            synchronized (sendLock) {
                MainActivity.getInstance().sendPacket(this.outBuffer);
            }
            return this.receiveResponse((byte) 48) > 0;
        }
        return true;
    }

    /**
     * Sends zoomFactor with command 57 as its IEEE 754 bits, low byte first, unlike the big-endian
     * fields in the other frames.
     */
    public final boolean writeProportionalRevs() {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Set Prop Giri");
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 57);
        this.appendByte((byte) 4);
        int floatBits = Float.floatToIntBits(MainActivity.zoomFactor);
        this.appendByte((byte) ((floatBits >> 0) & 255));
        this.appendByte((byte) ((floatBits >> 8) & 255));
        this.appendByte((byte) ((floatBits >> 16) & 255));
        this.appendByte((byte) ((floatBits >> 24) & 255));
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 57) > 0;
    }

    /**
     * Command 52 with the selected valve. Success needs any reply whose first payload byte equals
     * that valve number.
     */
    public final boolean writeDischarge() {
        this.outLength = 0;
        this.log.info("Set Scarico: " + MainActivity.selectedValve);
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 52);
        this.appendByte((byte) 1);
        this.appendByte((byte) MainActivity.selectedValve);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 52) > 0 && CommunicationTask.response != null
                && MainActivity.selectedValve == CommunicationTask.response[3];
    }

    /**
     * Sends the channel and its linkSetting with command 32; success is a reply with a one-byte
     * payload.
     */
    public final boolean readChannelLink(byte channelIndex) {
        this.outLength = 0;
        this.outBuffer = null;
        CommunicationTask.response = null;
        this.log.info("Legge link");
        this.outLength = 0;
        this.appendByte((byte) 2);
        this.appendByte((byte) 32);
        this.appendByte((byte) 2);
        this.appendByte(channelIndex);
        this.appendByte(MainActivity.motorSlots[channelIndex].linkSetting);
        byte[] checksumInput = this.outBuffer;
        long cs = CommunicationTask.checksum(checksumInput.length, checksumInput);
        this.appendByte((byte) ((cs >> 8) & 255));
        this.appendByte((byte) ((cs >> 0) & 255));
        this.appendByte((byte) 3);
        synchronized (sendLock) {
            MainActivity.getInstance().sendPacket(this.outBuffer);
        }
        return this.receiveResponse((byte) 32) == 1;
    }

    /**
     * Runs once per session because of modeLockA. It sets the original button from originalFlags,
     * dims the screen, and picks which controls show from a substring of the motor model: GT1 rail
     * only, GT2 rail and turbo, BT1 and BT2 turbo, with uiState 1 to 4. Unknown models get a
     * message. Returns cancelRequested, so the loop skips the pass when a cancel is pending;
     * repeat calls return false.
     */
    public final boolean configureModelView() {
        if (MainActivity.modeLockA) {
            return false;
        }
        MainActivity.modeLockA = true;
        if (originalFlags[MainActivity.activeIndex] == 1) {
            MainActivity.getInstance().setOriginaleState(1);
        } else {
            MainActivity.getInstance().setOriginaleState(0);
        }
        MainActivity.getInstance().dimScreen();
        if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("GT1")) {
            MainActivity.getInstance().applyRailMode(true);
            MainActivity.getInstance().applyTurboMode(false);
            MainActivity.getInstance().applyPedalMode(false);
            MainActivity.getInstance().uiState = 1;
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("GT2")) {
            MainActivity.getInstance().applyRailMode(true);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
            MainActivity.getInstance().uiState = 2;
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("BT1")) {
            MainActivity.getInstance().uiState = 3;
            MainActivity.getInstance().applyRailMode(false);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("BT2")) {
            MainActivity.getInstance().uiState = 4;
            MainActivity.getInstance().applyRailMode(false);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
        } else {
            MainActivity.getInstance().runOnUiThread(new ShowUnknownModelRunnable());
            return cancelRequested;
        }
        return cancelRequested;
    }

    /**
     * Runs once per session because of modeLockB. It picks an active channel when needed and
     * enables controls for each channel mode, then sets button states for "VS" units. It marks the
     * active channel's button with state 3, then shows the pedal map view, the "VS" view or an
     * unknown-model message; for rail or turbo it shows the original state and updates the
     * buttons.
     */
    public final void refreshChannelViews() {
        if (MainActivity.modeLockB) {
            return;
        }
        // Takes the first channel with mode 1, 2 or 3; when none has one, activeIndex keeps its
        // value.
        if (this.resetSelection || MainActivity.activeIndex < 0) {
            this.resetSelection = false;
            for (int i = 0; i < 4; i++) {
                int mode = MainActivity.slotModes[i];
                if (mode == 1 || mode == 2 || mode == 3) {
                    MainActivity.activeIndex = i;
                    break;
                }
            }
        }
        MainActivity.modeLockB = true;
        for (int i = 0; i < 4; i++) {
            int mode = MainActivity.slotModes[i];
            if (mode == 1) {
                MainActivity.getInstance().applyRailMode(true);
            } else if (mode == 2) {
                MainActivity.getInstance().applyTurboMode(true);
            } else if (mode == 3) {
                MainActivity.getInstance().applyPedalMode(true);
            }
        }
        if (MainActivity.pendingSerial.toUpperCase().contentEquals("VS")) {
            MainActivity activity = MainActivity.getInstance();
            // Every button starts at state 1 and channel types that are present move to 2;
            // discharge then moves to 3.
            if (MainActivity.modeCount > 0) {
                activity.setRailState(1);
                activity.setTurboState(1);
                activity.setPedalState(1);
                activity.setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    int mode = MainActivity.slotModes[i];
                    if (mode == 2) {
                        activity.setTurboState(2);
                    } else if (mode == 1) {
                        activity.setRailState(2);
                    } else if (mode == 3) {
                        activity.setPedalState(2);
                    }
                }
                if (MainActivity.pendingSerial.toUpperCase().contentEquals("VS")) {
                    activity.setScaricoState(3);
                }
            }
        }
        if (MainActivity.slotModes[MainActivity.activeIndex] == 1) {
            MainActivity.getInstance().setRailState(3);
        } else if (MainActivity.slotModes[MainActivity.activeIndex] == 2) {
            MainActivity.getInstance().setTurboState(3);
        } else if (MainActivity.slotModes[MainActivity.activeIndex] == 3) {
            MainActivity.getInstance();
            MainActivity.getInstance().setPedalState(3);
        } else if (MainActivity.pendingSerial.toUpperCase().contains("VS")) {
            MainActivity.getInstance().setScaricoState(3);
        }
        if (MainActivity.slotModes[MainActivity.activeIndex] != 1 && MainActivity.slotModes[MainActivity.activeIndex] != 2) {
            if (MainActivity.slotModes[MainActivity.activeIndex] == 3) {
                MainActivity.getInstance();
                MainActivity activity = MainActivity.getInstance();
                // screenDimmed makes the grey background and locked view get set up only the first
                // time.
                if (!activity.screenDimmed) {
                    activity.screenDimmed = true;
                    activity.resetStates();
                    Drawable background = activity.getResources().getDrawable(R.drawable.sfondo_grigio_web);
                    activity.runOnUiThread(new SetBackgroundRunnable(activity, background, false));
                    activity.runOnUiThread(new ShowLockedViewRunnable(activity));
                    activity.invalidateOptionsMenu();
                }
                MainActivity mapActivity = MainActivity.getInstance();
                mapActivity.runOnUiThread(new ShowMapRunnable(mapActivity));
            } else if (MainActivity.pendingSerial.toUpperCase().contains("VS")) {
                MainActivity activity = MainActivity.getInstance();
                // Same one-time set-up as for the pedal view, here for a "VS" unit.
                if (!activity.screenDimmed) {
                    activity.screenDimmed = true;
                    activity.resetStates();
                    Drawable background = activity.getResources().getDrawable(R.drawable.sfondo_grigio_web);
                    activity.runOnUiThread(new SetBackgroundRunnable(activity, background, false));
                    activity.runOnUiThread(new ShowVsViewRunnable(activity));
                    activity.invalidateOptionsMenu();
                }
                MainActivity menuActivity = MainActivity.getInstance();
                menuActivity.runOnUiThread(new ShowVsMenuRunnable(menuActivity));
            } else {
                MainActivity.getInstance().runOnUiThread(new ShowUnknownModelRunnable());
            }
        } else {
            if (originalFlags[MainActivity.activeIndex] == 1) {
                MainActivity.getInstance().setOriginaleState(1);
            } else {
                MainActivity.getInstance().setOriginaleState(0);
            }
            MainActivity.getInstance().dimScreen();
            MainActivity activity = MainActivity.getInstance();
            boolean blink = this.blinkState;
            activity.runOnUiThread(new UpdateButtonsRunnable(activity, blink));
            MainActivity.getInstance();
        }
    }

    /**
     * Same as configureModelView, but guarded by modeLockC and showing the original state when the
     * active channel's current map is 0.
     */
    public final boolean configureMapView() {
        if (MainActivity.modeLockC) {
            return false;
        }
        MainActivity.modeLockC = true;
        if (MainActivity.slotCurrent[MainActivity.activeIndex] == 0) {
            MainActivity.getInstance().setOriginaleState(1);
        } else {
            MainActivity.getInstance().setOriginaleState(0);
        }
        MainActivity.getInstance().dimScreen();
        if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("GT1")) {
            MainActivity.getInstance().applyRailMode(true);
            MainActivity.getInstance().applyTurboMode(false);
            MainActivity.getInstance().applyPedalMode(false);
            MainActivity.getInstance().uiState = 1;
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("GT2")) {
            MainActivity.getInstance().applyRailMode(true);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
            MainActivity.getInstance().uiState = 2;
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("BT1")) {
            MainActivity.getInstance().uiState = 3;
            MainActivity.getInstance().applyRailMode(false);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
        } else if (MainActivity.getInstance().motorPendingSerial.toUpperCase().contains("BT2")) {
            MainActivity.getInstance().uiState = 4;
            MainActivity.getInstance().applyRailMode(false);
            MainActivity.getInstance().applyTurboMode(true);
            MainActivity.getInstance().applyPedalMode(false);
        } else {
            MainActivity.getInstance().runOnUiThread(new ShowUnknownModelRunnable());
            return cancelRequested;
        }
        return cancelRequested;
    }
}

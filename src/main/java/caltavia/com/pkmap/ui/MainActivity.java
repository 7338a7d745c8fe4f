/*
 * Drives the main screen that connects over Bluetooth LE to up to three control units (motor,
 * pedal and scarico), whose serials are read from StartActivity settings in onResume. A connect
 * click turns the unit's serial into a device address with serialToMac, closes any earlier GATT
 * link and calls connectGatt with gattCallback. On connection the callback starts service
 * discovery, picks the write and notify characteristics from the serial service, enables
 * notifications and starts a CommunicationTask. Notification bytes go into
 * CommunicationTask.receivedBytes, and sendPacket sends outgoing data in 20-byte chunks that
 * onCharacteristicWrite continues. Buttons put UsbCommand values on the task's queue, and much of
 * the state is static so app.usb classes reach it through getInstance.
 */
package caltavia.com.pkmap.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import app.usb.BoosterClickListener;
import app.usb.ClearStatusRunnable;
import app.usb.CommunicationTask;
import app.usb.GattUuids;
import app.usb.PrivacyAcceptListener;
import app.usb.PrivacyDeclineListener;
import app.usb.RefreshViewsRunnable;
import app.usb.ResetViewsRunnable;
import app.usb.SetBackgroundRunnable;
import app.usb.ShowDisconnectedViewRunnable;

import model.ChannelData;
import model.UsbCommand;

import logging.Logger;

import util.EcoTouchListener;
import util.FineDemoTouchListener;
import util.MinimoTouchListener;
import util.SportTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.app.StartActivity;

/**
 * Single screen instance; onCreate stores it in mainInstance, and the app.usb runnables and
 * listeners reach it through getInstance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public Logger logger = new Logger("MainActivity");

    /**
     * Read by the rail, turbo and pedal click listeners to choose the neighbouring buttons' states
     * when modeCount is 0.
     */
    public int uiState = 0;

    /**
     * Last state passed to the matching setXxxState: 0 hidden, 1 shown but disabled, 2 enabled, 3
     * pressed; resetStates puts -1 here so the next call redraws.
     */
    public int railState;
    public int turboState;
    public int pedalState;
    public int scaricoState;
    /**
     * Orientation captured in onCreate before portrait is forced, and given back in onDestroy.
     */
    public int savedOrientation;
    public static MainActivity mainInstance;

    public ImageView motorModelImage;
    public ImageView pedalModelImage;
    public ImageView scaricoModelImage;

    /**
     * Main-looper handler created in onCreate; it posts disconnectRunnable 10 ms after a GATT
     * disconnect and removes it again on a new connection or in onPause.
     */
    public Handler mainHandler;

    /**
     * Set true on STATE_CONNECTED and false by disconnectDevice; sendPacket drops every packet
     * while it is false, and a disconnect event calls disconnectDevice only when it was true.
     */
    public boolean connected = false;
    public static int connectionState = 0;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt gatt;

    public Dialog minimoDialog;
    public ImageButton setMinimoButton;

    public ImageButton learnButton;
    public ImageView pedalImage;
    public ImageButton ecoButton;
    public ImageButton sportButton;

    public ImageButton startLogButton;
    public ImageButton stopLogButton;

    public ImageButton disconnectButton;
    public ImageButton originalButton;

    public ImageButton closedValveButton;
    public ImageButton halfValveButton;
    public ImageButton openValveButton;
    public ImageView closedValveImage;
    /**
     * updateValveImages maps 0 to the closed indicator image, 1 to the half-open one and any other
     * value to the open one.
     */
    public static int gateState;
    /**
     * In updateValveImages, 0, 1 and 2 highlight the closed, half-open or open button; any other
     * value leaves the three buttons as they are.
     */
    public static int secondaryGateState;
    public ImageButton boosterButton;

    public ImageButton turboButton;
    public ImageButton railButton;
    public ImageButton scaricoButton;
    public ImageButton pedalButton;

    public static float zoomFactor = 1f;
    public ImageButton c1PlusButton;
    public ImageButton c1MinusButton;
    public ImageView c1ImageView;

    /**
     * Four ChannelData entries per unit, one per slot, created in onCreate.
     */
    public static ChannelData[] motorSlots = new ChannelData[4];
    public static ChannelData[] pedalSlots = new ChannelData[4];

    /**
     * Seven four-entry threshold arrays; the entries are null until onCreate sets each of them to
     * 100.
     */
    public static Short[] thresholdsOne = new Short[4];
    public static Short[] thresholdsTwo = new Short[4];
    public static Short[] thresholdsThree = new Short[4];
    public static Short[] thresholdsFour = new Short[4];
    public static Short[] thresholdsFive = new Short[4];
    public static Short[] thresholdsSix = new Short[4];
    public static Short[] thresholdsSeven = new Short[4];

    public static String motorSerial;
    public static String pedalSerial;
    public static String scaricoSerial;
    public static String activeSerial;

    public boolean screenDimmed = false;

    /**
     * In sendPacket a value above 304 sends the whole packet in one write, and anything lower
     * splits it into chunks; originalClickListener uses 200 as its own cut-off.
     */
    public static int frameLimit = 0;

    /**
     * Above 0, the mode buttons are derived from slotModes; at 0 the listeners fall back to fixed
     * slot indices and uiState.
     */
    public static int modeCount = 0;
    public static int[] slotLevels = new int[4];
    public static int[] slotOffsets = new int[4];
    public static int[] slotLimits = new int[4];
    public static int[] slotTargets = new int[4];
    /**
     * Valve choice set by the three valve click listeners (0 closed, 1 half, 2 open) just before
     * they queue WM_USB_SET_SCARICO.
     */
    public static int selectedValve = 0;
    /**
     * Index into the four-slot arrays (slotModes, slotCurrent, CommunicationTask.originalFlags);
     * it starts at -1, so onCreate sets it to 0 before any of those reads can happen.
     */
    public static int activeIndex = -1;
    /**
     * setRecordingIcon only changes the log icon while bit 6 (mask 64) of the first byte is set.
     */
    public static byte[] statusBytes = new byte[8];
    /**
     * Per-slot mode: in the listeners 1 selects the rail button, 2 turbo and 3 pedal, while other
     * values enable none of them.
     */
    public static int[] slotModes = new int[4];
    /**
     * slotDefaults and slotCurrent both start at 8 (set in onCreate); updatePedalImage compares
     * them and maps slotCurrent 1 to 7 to a scale image.
     */
    public static byte[] slotDefaults = new byte[4];
    public static byte[] slotCurrent = new byte[4];

    /**
     * Unit being connected: 1 motor, 2 pedal, 3 scarico; set by the connect listeners and read on
     * connection to turn the matching button green.
     */
    public static int connectTarget = 0;
    /**
     * Overwritten by a connect listener with that unit's pending serial only when that one is
     * non-empty; otherwise the earlier value stays.
     */
    public static String pendingSerial = "";
    public static String motorPendingSerial = "";
    public static String pedalPendingSerial = "";
    public static String scaricoPendingSerial = "";

    public static String settingReserveOne = "";
    public static String settingReserveTwo = "";
    public static String settingReserveThree = "";
    public static String settingMail = "";
    public static String settingName = "";
    public static String settingSurname = "";
    public static String settingAddress = "";
    public static String settingCity = "";
    public static String settingPostalCode = "";
    public static String settingExtra = "";
    public static String settingBrand = "";
    public static String settingCarModel = "";
    public static String settingP1 = "";
    public static String settingP2 = "";
    public static String settingP3 = "";
    public static String settingP5 = "";

    /**
     * The pedal listener clears all three flags when it picks a slot from slotModes.
     */
    public static boolean modeLockA = false;
    public static boolean modeLockB = false;
    public static boolean modeLockC = false;

    /**
     * Last value drawn by setOriginaleState; -1 matches no real value, so the next call always
     * redraws.
     */
    public static int lastLedState = -1;

    public static ArrayList<String> logSamples = new ArrayList<>();

    /**
     * logStarted is set by the start-log click and cleared when the log finishes; logUploading is
     * set once an upload worker is enqueued and blocks further uploads while it stays true.
     */
    public static boolean logStarted = false;
    public static boolean logUploading = false;

    public static int sessionCounter = 0;

    public BluetoothDevice remoteDevice;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Used as the request code for every BLUETOOTH_CONNECT permission request;
     * onRequestPermissionsResult only passes results on to the superclass.
     */
    private static final int REQUEST_ACCESS_LOCATION = 2;
    /**
     * Request code for the settings screen, whose result onActivityResult ignores.
     */
    private static final int OPZIONI_RETURN = 6;

    /**
     * Both are picked in onServicesDiscovered from the serial service and are null until then;
     * sendPacket and onCharacteristicWrite use writeCharacteristic directly.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Parsed from GattUuids strings when the class loads; UUID.fromString throws
     * IllegalArgumentException for a malformed string.
     */
    public static final UUID primaryCharUuid = UUID.fromString(GattUuids.primaryCharUuid);
    public static final UUID altCharUuid = UUID.fromString(GattUuids.altCharUuid);

    public static final UUID notifyUuid = UUID.fromString(GattUuids.notifyUuid);

    /**
     * Chunk state shared by sendPacket and onCharacteristicWrite: chunkIndex is the next chunk to
     * write and chunkCount the number of chunks.
     */
    public static byte[][] dataChunks;
    public static int chunkCount;
    public static int chunkIndex;

    public Button connectMotorButton;
    public Button connectPedalButton;
    public Button connectScaricoButton;

    /**
     * Navigation item that is made visible and enabled once a GATT connection comes up.
     */
    public MenuItem scaricoMenuItem;

    public final Semaphore writeSemaphore = new Semaphore(0, true);

    public byte[] pendingBytes;
    public byte[] txBuffer = new byte[4];
    public byte[] rxBuffer = new byte[4];

    /**
     * Throws NullPointerException until onCreate has stored the instance, so callers such as the
     * toast runnables need the activity to have been created.
     */
    public static MainActivity getInstance(){
        if (mainInstance == null) throw new NullPointerException("App instance hasn't registered");
        return mainInstance;
    }

    /**
     * With modeCount above 0, turbo, pedal and scarico first drop to disabled, then each slot
     * re-enables its own button; the slot with mode 1 becomes activeIndex and presses rail.
     * Example: slotModes {2,1,0,3} gives turbo 2, activeIndex 1 with rail 3, and pedal 2. If
     * several slots have mode 1, the last one wins.
     */
    public View.OnClickListener railClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (modeCount > 0) {
                setTurboState(1);
                setPedalState(1);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 1) {
                        activeIndex = i;
                        setRailState(3);
                        setOriginaleState(CommunicationTask.originalFlags[MainActivity.activeIndex]);
                    } else if (slotModes[i] == 2) {
                        setTurboState(2);
                    } else if (slotModes[i] == 3) {
                        setPedalState(2);
                    }
                }
                runOnUiThread(new RefreshViewsRunnable(MainActivity.this));
                return;
            }
            // Fallback with no slot modes: rail is slot 0; uiState 1 disables turbo, 2 or 3
            // enables it, both then disable pedal, and any other uiState returns with only rail
            // pressed.
            activeIndex = 0;
            setRailState(3);
            switch (uiState) {
                case 1:
                    setTurboState(1);
                    break;
                case 2:
                case 3:
                    setTurboState(2);
                    break;
                default:
                    return;
            }
            setPedalState(1);
        }
    };

    /**
     * Same scheme as railClickListener, but for mode-2 slots, which press the turbo button and
     * become activeIndex.
     */
    public View.OnClickListener turboClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (modeCount > 0) {
                setTurboState(1);
                setPedalState(1);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 2) {
                        activeIndex = i;
                        setTurboState(3);
                        setOriginaleState(CommunicationTask.originalFlags[MainActivity.activeIndex]);
                    } else if (slotModes[i] == 1) {
                        setRailState(2);
                    } else if (slotModes[i] == 3) {
                        setPedalState(2);
                    }
                }
                runOnUiThread(new RefreshViewsRunnable(MainActivity.this));
                return;
            }
            // Fallback: turbo is slot 1; for uiState 1 or 2 rail is enabled and pedal disabled,
            // while other values leave only turbo pressed.
            activeIndex = 1;
            setTurboState(3);
            switch (uiState) {
                case 1:
                case 2:
                    setRailState(2);
                    setPedalState(1);
            }
        }
    };

    /**
     * Slot-mode path for the pedal button: pedal starts at enabled (2) rather than disabled, and a
     * mode-3 slot then becomes activeIndex with pedal pressed; the three mode locks are cleared
     * afterwards.
     */
    public View.OnClickListener pedalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (modeCount > 0) {
                setTurboState(1);
                setPedalState(2);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 3) {
                        activeIndex = i;
                        setPedalState(3);
                        setOriginaleState(CommunicationTask.originalFlags[MainActivity.activeIndex]);
                    } else if (slotModes[i] == 2) {
                        setTurboState(2);
                    } else if (slotModes[i] == 1) {
                        setRailState(2);
                    }
                }
                modeLockA = false;
                modeLockB = false;
                modeLockC = false;
                return;
            }
            // Fallback: pedal is slot 3; uiState 1 and 2 set rail and turbo, then pedal is set to
            // 1, and any other uiState returns with pedal left pressed.
            activeIndex = 3;
            setPedalState(3);
            switch (uiState) {
                case 1:
                    setRailState(2);
                    setTurboState(1);
                    break;
                case 2:
                    setRailState(2);
                    setTurboState(2);
                    break;
                default:
                    return;
            }
            setPedalState(1);
        }
    };

    /**
     * Client characteristic configuration descriptor written by enableNotifications to switch on
     * remote notifications.
     */
    private static final UUID CONFIG_DESCRIPTOR_UUID =
            UUID.fromString(GattUuids.clientConfigUuid);

    /**
     * Posted 10 ms after a GATT disconnect and removed when a new connection arrives or on pause.
     * It closes the link under the activity lock, then puts the connect buttons of the configured
     * units back.
     */
    public Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (MainActivity.this) {
                if (gatt != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        // The permission request is asynchronous, so disconnect and close below
                        // still run in this pass.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                    }
                    // disconnectDevice closes gatt under the same lock, so the null check above
                    // guards every later use.
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            }

            // Rebuilds the options menu so it reflects the dropped connection.
            invalidateOptionsMenu();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set true when a connection comes up; while it stays true the connect buttons
                    // are not restored here.
                    if (!CommunicationTask.connecting) {

                        // Each button is null when onResume found no valid serial for that unit,
                        // so only configured units get their button back.
                        if (connectMotorButton != null) {
                            connectMotorButton.setBackground(getDrawable(R.drawable.connetti_motore));
                            connectMotorButton.setVisibility(View.VISIBLE);
                            connectMotorButton.setEnabled(true);
                            motorModelImage.setVisibility(View.VISIBLE);
                        }

                        if (connectPedalButton != null) {
                            connectPedalButton.setBackground(getDrawable(R.drawable.connetti_pedale));
                            connectPedalButton.setVisibility(View.VISIBLE);
                            connectPedalButton.setEnabled(true);
                            pedalModelImage.setVisibility(View.VISIBLE);
                        }

                        if (connectScaricoButton != null) {
                            connectScaricoButton.setBackground(getDrawable(R.drawable.connetti_scarico));
                            connectScaricoButton.setVisibility(View.VISIBLE);
                            connectScaricoButton.setEnabled(true);
                            scaricoModelImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    /**
     * Overwritten with the serialToMac result before every connect attempt.
     */
    public String defaultAddress = "34:81:F4:D7:BD:C8";

    public ValveOffClickListener valveOffClickListener = new ValveOffClickListener();
    public ValveHalfClickListener valveHalfClickListener = new ValveHalfClickListener();
    public ValveOpenClickListener valveOpenClickListener = new ValveOpenClickListener();

    public BoosterClickListener boosterClickListener = new BoosterClickListener();

    /**
     * Connects to the motor unit. The button is disabled and greyed first, so a second tap cannot
     * start another attempt while this one runs.
     */
    public View.OnClickListener connectMotorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectMotorButton.setEnabled(false);
            connectMotorButton.setBackground(getDrawable(R.drawable.connettigrigio_trasp));

            // An unset serial reads as the all-zero default, which the check below rejects.
            motorSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_motore");
            activeSerial = motorSerial;

            connectTarget = 1;

            if (!motorPendingSerial.isEmpty()) {
                pendingSerial = motorPendingSerial;
            }

            // An empty serial, the all-zero placeholder or a serial that makes no address (a group
            // above 255) aborts here, and the button then stays disabled.
            if (!motorSerial.isEmpty() && !motorSerial.contains("000000000000000000")
                    && BluetoothAdapter.checkBluetoothAddress(serialToMac(MainActivity.this, motorSerial))) {
                defaultAddress = serialToMac(MainActivity.this, motorSerial);
                remoteDevice = bluetoothAdapter.getRemoteDevice(defaultAddress);
                // Any earlier connection is closed first so only one BluetoothGatt is held in the
                // gatt field.
                if (gatt != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                    }
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                // Without BLUETOOTH_CONNECT on Android 12 and later, it asks for it and returns
                // without connecting, and the button stays disabled.
                if (remoteDevice != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                        return;
                    }
                    // autoConnect false makes a direct attempt; the outcome arrives in
                    // gattCallback.onConnectionStateChange.
                    gatt = remoteDevice.connectGatt(MainActivity.getInstance().getApplicationContext(),
                            false, gattCallback);
                }
            } else {
                return;
            }
        }
    };

    /**
     * Same flow as the motor listener, using the pedal serial and connectTarget 2.
     */
    public View.OnClickListener connectPedalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectPedalButton.setEnabled(false);
            connectPedalButton.setBackground(getDrawable(R.drawable.connettigrigio_trasp));

            pedalSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_pedale");
            activeSerial = pedalSerial;

            connectTarget = 2;

            if (!pedalPendingSerial.isEmpty()) {
                pendingSerial = pedalPendingSerial;
            }

            if (!pedalSerial.isEmpty() && !pedalSerial.contains("000000000000000000")
                    && BluetoothAdapter.checkBluetoothAddress(serialToMac(MainActivity.this, pedalSerial))) {
                defaultAddress = serialToMac(MainActivity.this, pedalSerial);
                remoteDevice = bluetoothAdapter.getRemoteDevice(defaultAddress);

                if (gatt != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                    }
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                if (remoteDevice != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                        return;
                    }
                    gatt = remoteDevice.connectGatt(MainActivity.getInstance().getApplicationContext(),
                            false, gattCallback);
                }
            } else {
                return;
            }
        }
    };

    /**
     * Same flow as the motor listener, using the scarico serial and connectTarget 3.
     */
    public View.OnClickListener connectScaricoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectScaricoButton.setEnabled(false);
            connectScaricoButton.setBackground(getDrawable(R.drawable.connettigrigio_trasp));

            scaricoSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_scarico");
            activeSerial = scaricoSerial;

            connectTarget = 3;

            if (!scaricoPendingSerial.isEmpty()) {
                pendingSerial = scaricoPendingSerial;
            }

            if (!scaricoSerial.isEmpty() && !scaricoSerial.contains("000000000000000000")
                    && BluetoothAdapter.checkBluetoothAddress(serialToMac(MainActivity.this, scaricoSerial))) {
                defaultAddress = serialToMac(MainActivity.this, scaricoSerial);
                remoteDevice = bluetoothAdapter.getRemoteDevice(defaultAddress);
                if (gatt != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                    }
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                if (remoteDevice != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                        return;
                    }
                    gatt = remoteDevice.connectGatt(MainActivity.getInstance().getApplicationContext(),
                            false, gattCallback);
                }
            } else {
                return;
            }
        }
    };

    // log timer: 5 minutes, ticking every second
    public CountDownTimer logTimer = new CountDownTimer(300000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            logger.log("Timer 1 Sec");
        }

        // Runs when the timer expires and is also called directly by the stop-log click; the guard
        // lets only a started, not-yet-uploading log enqueue a worker.
        @Override
        public void onFinish() {
            logger.log("Timer log onFinisch");

            if (!logUploading && logStarted) {
                logUploading = true;
                logStarted = false;
                // true sets the idle start-log icon, provided setRecordingIcon's status bit is
                // set.
                getInstance().setRecordingIcon(true);
                getInstance().setLogControls(false);

                logger.log("Scrivo file log");

                // Enqueue the log upload worker
                HashMap inputValues = new HashMap<>();
                // The worker receives an empty "address" entry.
                inputValues.put("address", "");
                OneTimeWorkRequest clientLogRequest = new OneTimeWorkRequest.Builder(LogRegistrazione.class)
                        .setInputData(new Data.Builder().putAll(inputValues).build()).build();
                // With ExistingWorkPolicy.KEEP, a request is dropped while a "CLIENT_LOG" work
                // item is still pending or running.
                WorkManager.getInstance().enqueueUniqueWork("CLIENT_LOG", ExistingWorkPolicy.KEEP, clientLogRequest);
                logger.log("Start log client");
            }
        }
    };

    /**
     * GATT events arrive off the main thread, so every view change here is posted to the UI
     * thread.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.log("Connected to GATT server.");
                connected = true;
                // Cancels a disconnect tear-down still pending from an earlier drop, so it cannot
                // close this new link.
                mainHandler.removeCallbacks(disconnectRunnable);
                CommunicationTask.connecting = true;
                final BluetoothGatt finalGatt = bluetoothGatt;
                // Service discovery is started from the main looper; its result comes back in
                // onServicesDiscovered.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                        PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                    REQUEST_ACCESS_LOCATION);
                        }
                        boolean bSds = finalGatt.discoverServices();
                        logger.log("Discover Services started: " + bSds);
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        scaricoMenuItem.setVisible(true);
                        scaricoMenuItem.setEnabled(true);

                        // The first branch whose unit has a real serial and matches connectTarget
                        // turns that unit's button green; otherwise nothing is recoloured.
                        if (!motorSerial.equalsIgnoreCase("000000000000000000") && connectTarget == 1) {
                            connectMotorButton.setBackground(getDrawable(R.drawable.connettiverde));
                        } else if (!pedalSerial.equalsIgnoreCase("000000000000000000") && connectTarget == 2) {
                            connectPedalButton.setBackground(getDrawable(R.drawable.connettiverde));
                        } else if (!scaricoSerial.equalsIgnoreCase("000000000000000000") && connectTarget == 3) {
                            connectScaricoButton.setBackground(getDrawable(R.drawable.connettiverde));
                        } else {
                            return;
                        }
                    }
                });

                invalidateOptionsMenu();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.log("Disconnected from GATT server.");
                // The tear-down is always scheduled; disconnectDevice runs right away as well only
                // if a connection had been established, and it sleeps 500 ms on this callback
                // thread.
                mainHandler.postDelayed(disconnectRunnable, 10);
                if (connected) {
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {

            // On a failed discovery nothing happens and the link stays open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_ACCESS_LOCATION);
                }
                // Asks the stack for the high-priority (short-interval) connection parameters.
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                List<BluetoothGattService> services = null;
                // Services are read from the stored gatt, not from the callback argument; with
                // gatt null nothing is searched.
                if (gatt != null) {
                    services = gatt.getServices();
                }

                if (services != null) {
                    String unknownServiceString =
                            getResources().getString(R.string.unknown_service);
                    ArrayList<HashMap<String, String>> gattServiceData =
                            new ArrayList<HashMap<String, String>>();
                    boolean isSerial = false;
                    for (BluetoothGattService gattService : services) {
                        HashMap<String, String> currentServiceData = new HashMap<String, String>();
                        String uuid = gattService.getUuid().toString();
                        String sNameP1 = "";
                        String sNameP2 = "";
                        sNameP1 = GattUuids.serviceNames.get(uuid);
                        if (sNameP1 != null) {
                            currentServiceData.put(
                                    "NAME", sNameP1);
                        } else {
                            currentServiceData.put(
                                    "NAME", unknownServiceString);
                        }
                        sNameP2 = GattUuids.serviceNames.get(uuid);
                        if (sNameP2 == null) {
                            sNameP2 = unknownServiceString;
                        }
                        // The match is by reference (==), so the looked-up name must be the same
                        // String object as GattUuids.serialServiceName.
                        if (sNameP2 == GattUuids.serialServiceName) {
                            isSerial = true;
                        }

                        currentServiceData.put("UUID", uuid);
                        gattServiceData.add(currentServiceData);
                        // Taken from the serial service only, so a service found after it leaves
                        // them as they are.
                        if (sNameP2 == GattUuids.serialServiceName) {
                            // The write characteristic is the primary UUID, falling back to the
                            // alternate one; the notify characteristic is the primary UUID,
                            // falling back to the notify UUID.
                            writeCharacteristic = gattService.getCharacteristic(primaryCharUuid);
                            if (writeCharacteristic == null) {
                                writeCharacteristic = gattService.getCharacteristic(altCharUuid);
                            }
                            notifyCharacteristic = gattService.getCharacteristic(primaryCharUuid);
                            if (notifyCharacteristic == null) {
                                notifyCharacteristic = gattService.getCharacteristic(notifyUuid);
                            }
                        }
                    }
                    logger.log("isSerial " + isSerial);

                    // Only a device with the serial service gets notifications and a
                    // CommunicationTask; any other device is disconnected at once.
                    if (isSerial) {
                        enableNotifications(notifyCharacteristic);
                        new CommunicationTask().execute(new Void[0]);
                    } else {
                        disconnectDevice();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            logger.log("onCharacteristicRead " + characteristic);
        }

        // Continues a chunked send, one write per callback. Example: a 45-byte packet gives
        // chunkCount 3; sendPacket wrote chunk 0 with chunkIndex 1, then callbacks write chunks 1
        // and 2, and the next one finds 3 == 3 and re-enables notifications. A failed status ends
        // the chain.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            logger.log("onCharacteristicWrite" + characteristic);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (chunkIndex < chunkCount) {
                    writeCharacteristic.setValue(dataChunks[chunkIndex]);
                    writeCharacteristic(writeCharacteristic);
                    chunkIndex++;
                } else {
                    enableNotifications(notifyCharacteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notified byte is appended in order to CommunicationTask.receivedBytes, where
            // the task reads the incoming data.
            final byte[] data = characteristic.getValue();

            logger.log("Arrivati " + data.length);
            CommunicationTask.getInstance();
            for (int i = 0; i < data.length; i++) {
                CommunicationTask.receivedBytes.add(data[i]);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            logger.log("Send rssi and status " + rssi + " " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            logger.log("Richiesta len MTU: " + mtu + " Status: " + status);
        }
    };

    // Each three-digit decimal group of the serial becomes one byte of the MAC address.
    public static String serialToMac(MainActivity mainActivity, String serialNumber) {
        String serialDevice01 = "";
        String serialDevice02 = "";
        String serialDevice03 = "";
        String serialDevice04 = "";
        String serialDevice05 = "";
        String serialDevice06 = "";
        // Fixed offsets need at least 18 characters, otherwise substring throws
        // StringIndexOutOfBoundsException; characters after the 18th are ignored.
        serialDevice01 = serialNumber.substring(0, 3);
        serialDevice02 = serialNumber.substring(3, 6);
        serialDevice03 = serialNumber.substring(6, 9);
        serialDevice04 = serialNumber.substring(9, 12);
        serialDevice05 = serialNumber.substring(12, 15);
        serialDevice06 = serialNumber.substring(15, 18);

        // parseInt throws NumberFormatException for a group that is not a number.
        int dev01 = Integer.parseInt(serialDevice01);
        int dev02 = Integer.parseInt(serialDevice02);
        int dev03 = Integer.parseInt(serialDevice03);
        int dev04 = Integer.parseInt(serialDevice04);
        int dev05 = Integer.parseInt(serialDevice05);
        int dev06 = Integer.parseInt(serialDevice06);

        final StringBuilder macAddress = new StringBuilder();
        Formatter formatter = new Formatter(macAddress);
        // Example: "001002003004005255" becomes "01:02:03:04:05:FF". Upper-case hex suits
        // checkBluetoothAddress, and a group above 255 gives three hex digits that it rejects.
        formatter.format("%02X:%02X:%02X:%02X:%02X:%02X", dev01, dev02, dev03, dev04, dev05, dev06);

        return macAddress.toString();
    }

    /**
     * Queues the command on the CommunicationTask instance; the task takes commands from this
     * queue.
     */
    public static void enqueueCommand(UsbCommand cmd) {
        CommunicationTask.getInstance().commandQueue.add(cmd);
    }

    /**
     * Switches to the grey connected background; the screenDimmed flag makes repeat calls return
     * at once. resetStates runs first so the views refreshed next redraw every button.
     */
    public final void dimScreen() {
        if (screenDimmed) {
            return;
        }

        screenDimmed = true;

        resetStates();

        Drawable newBackground = getResources().getDrawable(R.drawable.sfondo_grigio_web);
        runOnUiThread(new SetBackgroundRunnable(this, newBackground, false));
        runOnUiThread(new RefreshViewsRunnable(this));
        invalidateOptionsMenu();
    }

    /**
     * The state is stored on the calling thread straight away, and only the view update is posted
     * to the UI thread; a call with the current state does nothing.
     */
    public final void setPedalState(int state) {
        if (pedalState == state) {
            return;
        }
        pedalState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        pedalButton.setVisibility(View.GONE);
                        pedalButton.setEnabled(false);
                        return;
                    case 1:
                        pedalButton.setBackground(getDrawable(R.drawable.pedal_ok_trasp));
                        pedalButton.setVisibility(View.VISIBLE);
                        pedalButton.setEnabled(false);
                        return;
                    case 2:
                        pedalButton.setBackground(getDrawable(R.drawable.pedal_ok));
                        pedalButton.setVisibility(View.VISIBLE);
                        pedalButton.setEnabled(true);
                        return;
                    // A pressed pedal also redraws the original/modified indicator for the active
                    // slot.
                    case 3:
                        pedalButton.setBackground(getDrawable(R.drawable.pedal_ok_press));
                        pedalButton.setVisibility(View.VISIBLE);
                        pedalButton.setEnabled(true);
                        setOriginaleState(CommunicationTask.originalFlags[activeIndex]);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Same four states as setPedalState, applied to the rail button.
     */
    public final void setRailState(int state) {
        if (railState == state) {
            return;
        }
        railState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        railButton.setVisibility(View.GONE);
                        railButton.setEnabled(false);
                        return;
                    case 1:
                        railButton.setBackground(getDrawable(R.drawable.rail_ok_trasp));
                        railButton.setVisibility(View.VISIBLE);
                        railButton.setEnabled(false);
                        return;
                    case 2:
                        railButton.setBackground(getDrawable(R.drawable.rail_ok));
                        railButton.setVisibility(View.VISIBLE);
                        railButton.setEnabled(true);
                        return;
                    case 3:
                        railButton.setBackground(getDrawable(R.drawable.rail_ok_press));
                        railButton.setVisibility(View.VISIBLE);
                        railButton.setEnabled(true);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Same four states as setPedalState, applied to the scarico button.
     */
    public final void setScaricoState(int state) {
        if (scaricoState == state) {
            return;
        }
        scaricoState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        scaricoButton.setVisibility(View.GONE);
                        scaricoButton.setEnabled(false);
                        return;
                    case 1:
                        scaricoButton.setBackground(getDrawable(R.drawable.scarico_ok_trasp));
                        scaricoButton.setVisibility(View.VISIBLE);
                        scaricoButton.setEnabled(false);
                        return;
                    case 2:
                        scaricoButton.setBackground(getDrawable(R.drawable.scarico_ok));
                        scaricoButton.setVisibility(View.VISIBLE);
                        scaricoButton.setEnabled(true);
                        return;
                    case 3:
                        scaricoButton.setBackground(getDrawable(R.drawable.scarico_ok_press));
                        scaricoButton.setVisibility(View.VISIBLE);
                        scaricoButton.setEnabled(true);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Same four states as setPedalState, applied to the turbo button.
     */
    public final void setTurboState(int iState) {
        if (turboState == iState) {
            return;
        }
        turboState = iState;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (iState) {
                    case 0:
                        turboButton.setVisibility(View.GONE);
                        turboButton.setEnabled(false);
                        return;
                    case 1:
                        turboButton.setBackground(getDrawable(R.drawable.turbo_ok_trasp));
                        turboButton.setVisibility(View.VISIBLE);
                        turboButton.setEnabled(false);
                        return;
                    case 2:
                        turboButton.setBackground(getDrawable(R.drawable.turbo_ok));
                        turboButton.setVisibility(View.VISIBLE);
                        turboButton.setEnabled(true);
                        return;
                    case 3:
                        turboButton.setBackground(getDrawable(R.drawable.turbo_ok_press));
                        turboButton.setVisibility(View.VISIBLE);
                        turboButton.setEnabled(true);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Redraws the valve indicator from gateState and the three valve buttons from
     * secondaryGateState on the UI thread.
     */
    public final void updateValveImages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gateState == 0) {
                    closedValveImage.setImageDrawable(getDrawable(R.drawable.vstato_chiusa));
                } else if (gateState == 1) {
                    closedValveImage.setImageDrawable(getDrawable(R.drawable.vstato_50));
                } else {
                    closedValveImage.setImageDrawable(getDrawable(R.drawable.vstato_aperta));
                }
                if (secondaryGateState == 0) {
                    closedValveButton.setImageDrawable(getDrawable(R.drawable.vchiuso_press));
                    halfValveButton.setImageDrawable(getDrawable(R.drawable.v50_grigio));
                    openValveButton.setImageDrawable(getDrawable(R.drawable.vaperto_grigio));
                } else if (secondaryGateState == 1) {
                    closedValveButton.setImageDrawable(getDrawable(R.drawable.vchiuso_grigio));
                    halfValveButton.setImageDrawable(getDrawable(R.drawable.v50_press));
                    openValveButton.setImageDrawable(getDrawable(R.drawable.vaperto_grigio));
                } else if (secondaryGateState == 2) {
                    closedValveButton.setImageDrawable(getDrawable(R.drawable.vchiuso_grigio));
                    halfValveButton.setImageDrawable(getDrawable(R.drawable.v50_grigio));
                    openValveButton.setImageDrawable(getDrawable(R.drawable.vaperto_press));
                }
            }
        });
    }

    /**
     * Undoes dimScreen: it puts the normal background back and hides every connected-only control.
     * It does nothing unless screenDimmed is true, which is why callers set that flag to force a
     * full reset.
     */
    public final void restoreScreen() {
        if (!screenDimmed) {
            return;
        }

        screenDimmed = false;

        Drawable newBackground = getResources().getDrawable(R.drawable.sfondo_app_jpg);
        runOnUiThread(new SetBackgroundRunnable(this, newBackground, true));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These calls redraw only when the stored state differs from 0, as it does after
                // resetStates puts -1 there.
                MainActivity.this.setRailState(0);
                MainActivity.this.setTurboState(0);
                MainActivity.this.setPedalState(0);
                MainActivity.this.setScaricoState(0);
                ecoButton.setVisibility(View.GONE);
                sportButton.setVisibility(View.GONE);
                pedalImage.setVisibility(View.GONE);
                learnButton.setVisibility(View.GONE);
                c1MinusButton.setVisibility(View.GONE);
                c1MinusButton.setEnabled(false);
                c1PlusButton.setVisibility(View.GONE);
                c1PlusButton.setEnabled(false);
                c1ImageView = (ImageView) findViewById(R.id.imageViewC1);
                c1ImageView.setVisibility(View.GONE);
                originalButton.setEnabled(false);
                originalButton.setVisibility(View.GONE);
                disconnectButton.setEnabled(false);
                disconnectButton.setVisibility(View.GONE);
                closedValveButton.setEnabled(false);
                closedValveButton.setVisibility(View.GONE);
                halfValveButton.setEnabled(false);
                halfValveButton.setVisibility(View.GONE);
                openValveButton.setEnabled(false);
                openValveButton.setVisibility(View.GONE);
                boosterButton.setEnabled(false);
                boosterButton.setVisibility(View.GONE);
                closedValveImage.setVisibility(View.GONE);
                setLogControls(false);
            }
        });
    }

    /**
     * Sends a packet over the write characteristic and does nothing while not connected. The write
     * characteristic must have been found by service discovery.
     */
    public final void sendPacket(byte[] txPacket) {
        if (!connected) {
            return;
        }

        if (frameLimit > 304) {
            writeCharacteristic.setValue(txPacket);
            writeCharacteristic(writeCharacteristic);
            return;
        }
        // Split into 20-byte chunks; the first is written here, the rest from onCharacteristicWrite.
        chunkCount = (int) Math.ceil(txPacket.length / 20.0);
        // Example: 45 bytes give ceil(2.25) = 3 chunks; copyOfRange replaces the preallocated
        // rows, so the last chunk holds 5 bytes, not 20. An empty packet gives 0 chunks, and
        // reading dataChunks[0] then throws ArrayIndexOutOfBoundsException.
        dataChunks = new byte[chunkCount][20];
        int offset = 0;
        // Starts at 1 because chunk 0 is written below; onCharacteristicWrite takes over from
        // there.
        chunkIndex = 1;
        for (int i = 0; i < dataChunks.length; i++) {
            int endOfChunk = offset + 20;
            if (endOfChunk > txPacket.length) {
                endOfChunk = txPacket.length;
            }
            dataChunks[i] = Arrays.copyOfRange(txPacket, offset, endOfChunk);
            offset += 20;
        }
        writeCharacteristic.setValue(dataChunks[0]);
        writeCharacteristic(writeCharacteristic);
    }

    /**
     * -1 matches no real state, so the next call to each setter, including setOriginaleState,
     * redraws.
     */
    public final void resetStates() {
        railState = -1;
        turboState = -1;
        pedalState = -1;
        scaricoState = -1;
        lastLedState = -1;
    }

    /**
     * 1 shows the original-map icon and any other value the modified one; lastLedState is updated
     * at once, before the posted redraw runs.
     */
    public final void setOriginaleState(final int iState) {
        if (lastLedState == iState) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (iState == 1) {
                    originalButton.setBackground(getDrawable(R.drawable.ori));
                } else {
                    originalButton.setBackground(getDrawable(R.drawable.mod));
                }
            }
        });
        lastLedState = iState;
    }

    public final void showOpeningToast() {
        runOnUiThread(new OpeningToastRunnable());
    }

    /**
     * true shows the idle start-log icon and false the recording icon, and only while bit 6 of
     * statusBytes[0] is set.
     */
    public final void setRecordingIcon(final boolean stop) {
        if ((statusBytes[0] & 64) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (stop) {
                        startLogButton.setImageResource(R.drawable.start_log);
                    } else {
                        startLogButton.setImageResource(R.drawable.start_rec_press);
                    }
                }
            });
        }
    }

    /**
     * Tears down a session in order: status cleared, flag dropped, disconnected view shown, then
     * CommunicationTask told to cancel. Setting screenDimmed and resetting the states makes the
     * second restoreScreen run in full whatever the first one did. The gatt is then closed under
     * the same lock as disconnectRunnable, and the calling thread sleeps 500 ms.
     */
    public final void disconnectDevice() {
        runOnUiThread(new ClearStatusRunnable());
        connected = false;
        runOnUiThread(new ShowDisconnectedViewRunnable(this));
        invalidateOptionsMenu();
        restoreScreen();
        CommunicationTask.cancelRequested = true;
        screenDimmed = true;
        resetStates();
        restoreScreen();
        runOnUiThread(new ResetViewsRunnable(this));
        synchronized (this) {
            if (gatt != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_ACCESS_LOCATION);
                }
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.interrupted();
        }
    }

    /**
     * Asks for a 512-byte MTU; the result is only logged in onMtuChanged. gatt must be non-null.
     */
    public final void requestMtu() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_ACCESS_LOCATION);
        }
        gatt.requestMtu(512);
    }

    /**
     * Stops background work and kills the process; onDestroy ends here.
     */
    public final void exitApp() {
        // Cancel all pending work before stopping the registration workers.
        WorkManager.getInstance().cancelAllWork();
        try {
            ClientRegistrazione clientInstance = ClientRegistrazione.instance;
            // The exception is caught just below, so a missing ClientRegistrazione also skips
            // setting the LogRegistrazione flag.
            if (clientInstance == null) {
                throw new NullPointerException("App instance hasn't registered");
            }
            clientInstance.stopRequested = true;
            LogRegistrazione logInstance = LogRegistrazione.instance;
            if (logInstance == null) {
                throw new NullPointerException("App instance hasn't registered");
            }
            logInstance.stopped = true;
        } catch (NullPointerException e3) {
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.interrupted();
        }
        // finishAffinity closes this task's activities, then System.exit ends the process.
        finishAffinity();
        System.exit(0);
    }

    /**
     * true shows both log buttons and enables them, false hides and disables them; views change on
     * the UI thread.
     */
    public final void setLogControls(final boolean bLog) {
        if (bLog) {
            logger.log("setbLog = " + bLog);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bLog) {
                    startLogButton.setVisibility(View.VISIBLE);
                    stopLogButton.setVisibility(View.VISIBLE);
                    startLogButton.setEnabled(true);
                } else {
                    startLogButton.setVisibility(View.GONE);
                    stopLogButton.setVisibility(View.GONE);
                    startLogButton.setEnabled(false);
                }
                stopLogButton.setEnabled(bLog);
            }
        });
    }

    /**
     * Enables local notifications, then writes the client-config descriptor. On the primary and
     * notify UUIDs it first switches to the default write type and writes the characteristic, so
     * two GATT operations can be queued back to back.
     */
    public final void enableNotifications(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            logger.log("BluetoothAdapter not initialized");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_ACCESS_LOCATION);
        }
        gatt.setCharacteristicNotification(characteristic, true);
        // Other characteristics, such as the alternate write one, get local notifications only and
        // no descriptor write.
        if (primaryCharUuid.equals(characteristic.getUuid()) || notifyUuid.equals(characteristic.getUuid())) {
            if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                writeCharacteristic(characteristic);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // Without the configuration descriptor, no remote notification is requested.
            if (gatt != null && descriptor != null) {
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Maps a threshold level to a pedal scale image: 0 original, 2 and 3 eco, 4 to 8 sport. Level
     * 1 and other values keep the current image. It touches the view directly, so it must run on
     * the UI thread.
     */
    public final void setPedalImageLevel(int iLivelloTh) {
        switch (iLivelloTh) {
            case 0:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavaloriori));
                return;
            case 2:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorieco2));
                return;
            case 3:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorieco1));
                return;
            case 4:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorisport1));
                return;
            case 5:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorisport2));
                return;
            case 6:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorisport3));
                return;
            case 7:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorisport4));
                return;
            case 8:
                pedalImage.setImageDrawable(getDrawable(R.drawable.scalavalorisport5));
                return;
            default:
                return;
        }
    }

    /**
     * Non-cancelable warning dialog: "yes" opens settings for result with EXTRAS_RUNNING false,
     * and "cancel" closes this activity.
     */
    public final void showAlertDialog(String sMessageYes) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.alert_custom);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        TextView title = (TextView) dialog.findViewById(R.id.id_title);
        TextView message = (TextView) dialog.findViewById(R.id.id_message);
        title.setText("Attenzione!");
        message.setText(sMessageYes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra("ACTIVITY_NAME", "MainActivity");
                intent.putExtra("EXTRAS_RUNNING", false);
                MainActivity.this.startActivityForResult(intent, OPZIONI_RETURN);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    public final void showIncompatibleToast() {
        runOnUiThread(new IncompatibleToastRunnable());
    }

    /**
     * false only disables the pedal button. true with slot modes rebuilds all mode buttons from
     * slotModes and presses pedal when the active slot has mode 3; with modeCount 0 it changes
     * nothing. activeIndex must be 0 to 3.
     */
    public final void applyPedalMode(boolean bSetPress) {
        if (!bSetPress) {
            setPedalState(1);
        } else {
            if (modeCount > 0) {
                setRailState(1);
                setTurboState(1);
                setPedalState(1);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 2) {
                        setTurboState(2);
                    } else if (slotModes[i] == 1) {
                        setRailState(2);
                    } else if (slotModes[i] == 3) {
                        setPedalState(2);
                    }
                }
                if (slotModes[activeIndex] == 3) {
                    setPedalState(3);
                }
            }
        }
    }

    /**
     * Like applyPedalMode for the rail button (mode 1); with no slot modes, rail is pressed when
     * activeIndex is 0 and enabled otherwise.
     */
    public final void applyRailMode(boolean bSetPress) {
        if (!bSetPress) {
            setRailState(1);
        } else {
            if (modeCount > 0) {
                setRailState(1);
                setTurboState(1);
                setPedalState(1);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 2) {
                        setTurboState(2);
                    } else if (slotModes[i] == 1) {
                        setRailState(2);
                    } else if (slotModes[i] == 3) {
                        setPedalState(2);
                    }
                }
                if (slotModes[activeIndex] == 1) {
                    setRailState(3);
                }
            } else if (activeIndex == 0) {
                setRailState(3);
            } else {
                setRailState(2);
            }
        }
    }

    /**
     * Like applyPedalMode for the turbo button (mode 2); with no slot modes, turbo is pressed when
     * activeIndex is 1 and enabled otherwise.
     */
    public final void applyTurboMode(boolean bSetPress) {
        if (!bSetPress) {
            setTurboState(1);
        } else {
            if (modeCount > 0) {
                setRailState(1);
                setTurboState(1);
                setPedalState(1);
                setScaricoState(1);
                for (int i = 0; i < 4; i++) {
                    if (slotModes[i] == 2) {
                        setTurboState(2);
                    } else if (slotModes[i] == 1) {
                        setRailState(2);
                    } else if (slotModes[i] == 3) {
                        setPedalState(2);
                    }
                }
                if (slotModes[activeIndex] == 2) {
                    setTurboState(3);
                }
            } else if (activeIndex == 1) {
                setTurboState(3);
            } else {
                setTurboState(2);
            }
        }
    }

    public Dialog fineDemoDialog;
    public ImageButton setFineDemoButton;

    public EcoTouchListener ecoTouchListener;
    public SportTouchListener sportTouchListener;

    /**
     * Builds a new cancelable dialog on the UI thread at each call and keeps the latest one in
     * fineDemoDialog; its button is handled by FineDemoTouchListener.
     */
    public final void showFineDemoDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fineDemoDialog = new Dialog(MainActivity.this);
                fineDemoDialog.setContentView(R.layout.alert_fine_demo);
                fineDemoDialog.setCancelable(true);
                fineDemoDialog.show();
                fineDemoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                setFineDemoButton = (ImageButton) fineDemoDialog.findViewById(R.id.btn_set_finedemo);
                setFineDemoButton.setOnTouchListener(new FineDemoTouchListener());
            }
        });
    }

    /**
     * Chooses the pedal scale image for the active slot on the UI thread; nothing happens before
     * pedalImage is bound in onCreate.
     */
    public final void updatePedalImage(final boolean bFinalPress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pedalImage != null) {
                    // Generic scale only while the slot differs from its defaults.
                    if (slotCurrent[activeIndex] != slotDefaults[activeIndex] ||
                            (CommunicationTask.getInstance().originalFlags[activeIndex] !=
                                    CommunicationTask.getInstance().ramBytes[activeIndex])) {
                        // Only a final press shows the generic scale; otherwise the checks below
                        // pick the specific image.
                        if (bFinalPress) {
                            pedalImage.setImageResource(R.drawable.scalavalori);
                            invalidateOptionsMenu();
                            return;
                        }
                    }
                    if (CommunicationTask.getInstance().originalFlags[activeIndex] == 1) {
                        pedalImage.setImageResource(R.drawable.scalavaloriori);
                        return;
                    }
                    // slotCurrent 1 to 7 maps to eco2, eco1 and sport1 to sport5, one step lower
                    // than setPedalImageLevel; the start value 8 matches no case and keeps the
                    // current image.
                    switch (slotCurrent[activeIndex]) {
                        case 1:
                            pedalImage.setImageResource(R.drawable.scalavalorieco2);
                            return;
                        case 2:
                            pedalImage.setImageResource(R.drawable.scalavalorieco1);
                            return;
                        case 3:
                            pedalImage.setImageResource(R.drawable.scalavalorisport1);
                            return;
                        case 4:
                            pedalImage.setImageResource(R.drawable.scalavalorisport2);
                            return;
                        case 5:
                            pedalImage.setImageResource(R.drawable.scalavalorisport3);
                            return;
                        case 6:
                            pedalImage.setImageResource(R.drawable.scalavalorisport4);
                            return;
                        case 7:
                            pedalImage.setImageResource(R.drawable.scalavalorisport5);
                            return;
                        default:
                            return;
                    }
                }
            }
        });
    }

    /**
     * Queues one characteristic write; it returns silently when the adapter or gatt is missing,
     * and the boolean result is not checked. Android runs one GATT operation at a time, which is
     * why chunked sends wait for onCharacteristicWrite.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (bluetoothAdapter == null || gatt == null) {
            logger.log("BluetoothAdapter not initialized");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_ACCESS_LOCATION);
        }
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent resultIntent) {
        // Settings results and a refused Bluetooth-enable request are dropped without reaching the
        // superclass.
        if (requestCode == OPZIONI_RETURN) {
            return;
        }
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The back button closes an open start drawer before leaving.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the screen once: portrait lock, instance registration, BLE checks, notification
     * channel, slot defaults and listener wiring. Views tied to unit serials are bound later in
     * onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            savedOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Registered before the layout is set, so getInstance works for anything the setup below
        // triggers.
        mainInstance = this;
        setContentView(R.layout.activity_main);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Every slot of all seven threshold arrays starts at 100.
        for (int i = 0; i < 4; i++) {
            thresholdsOne[i] = 100;
            thresholdsTwo[i] = 100;
            thresholdsThree[i] = 100;
            thresholdsFour[i] = 100;
            thresholdsFive[i] = 100;
            thresholdsSix[i] = 100;
            thresholdsSeven[i] = 100;
        }

        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        logger.setLevel(6);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        getSupportActionBar().show();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        // Bring the toggle indicator in line with the drawer's current state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();
        scaricoMenuItem = menu.findItem(R.id.scarico_mappe);

        mainHandler = new Handler(Looper.getMainLooper());

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        boolean bleSupported = true;

        // Without an adapter or BLE support, the activity finishes and returns here, before the
        // channel and views are set up.
        if (bluetoothAdapter == null) {
            logger.log("Bluetooth is not supported");
            bleSupported = false;
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logger.log("Bluetooth LE is not supported");
            bleSupported = false;
        }
        if (!bleSupported) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String id = getString(R.string.default_notification_channel_id);
        String title = getString(R.string.default_notification_channel_name);
        // Low-importance channel, created under the ids from string resources.
        NotificationChannel channel = new NotificationChannel(id, title,
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                logger.log("Key: " + key
                        + " Value: " + value);
            }
        }

        // Slot 0 is active and each slot's default and current value is 8; updatePedalImage
        // compares these two.
        activeIndex = 0;
        for (int i = 0; i < 4; i++) {
            slotDefaults[i] = 8;
            slotCurrent[i] = 8;
        }

        learnButton = (ImageButton) findViewById(R.id.bt_apprendimento);
        ecoTouchListener = new EcoTouchListener();
        sportTouchListener = new SportTouchListener();
        ecoButton = (ImageButton) findViewById(R.id.bt_eco);
        ecoButton.setOnTouchListener(ecoTouchListener);
        sportButton = (ImageButton) findViewById(R.id.bt_sport);
        sportButton.setOnTouchListener(sportTouchListener);

        pedalImage = (ImageView) findViewById(R.id.imagePedale);

        c1PlusButton = (ImageButton) findViewById(R.id.imageButtonC1piu);
        c1MinusButton = (ImageButton) findViewById(R.id.imageButtonC1meno);
        c1ImageView = (ImageView) findViewById(R.id.imageViewC1);

        railButton = (ImageButton) findViewById(R.id.imageRail);
        turboButton = (ImageButton) findViewById(R.id.imageTurbo);
        pedalButton = (ImageButton) findViewById(R.id.imagePedal);

        scaricoButton = (ImageButton) findViewById(R.id.imageScarico);

        startLogButton = (ImageButton) findViewById(R.id.start_log);
        stopLogButton = (ImageButton) findViewById(R.id.stop_log);

        startLogButton.setEnabled(false);
        startLogButton.setVisibility(View.GONE);
        stopLogButton.setEnabled(false);
        stopLogButton.setVisibility(View.GONE);

        startLogButton.setOnClickListener(startLogClickListener);
        stopLogButton.setOnClickListener(stopLogClickListener);

        disconnectButton = (ImageButton) findViewById(R.id.bt_disconnetti);

        originalButton = (ImageButton) findViewById(R.id.bt_originale);

        // Marked dimmed so the restoreScreen call in onResume runs its full reset.
        screenDimmed = true;

        learnButton.setOnTouchListener(learnTouchListener);

        ecoButton.setOnClickListener(incrementClickListener);
        sportButton.setOnClickListener(decrementClickListener);
        c1PlusButton.setOnClickListener(incrementMapClickListener);
        c1MinusButton.setOnClickListener(decrementMapClickListener);
        railButton.setOnClickListener(railClickListener);
        turboButton.setOnClickListener(turboClickListener);
        scaricoButton.setOnClickListener(scaricoClickListener);
        pedalButton.setOnClickListener(pedalClickListener);
        disconnectButton.setOnClickListener(disconnectClickListener);
        originalButton.setOnClickListener(originalClickListener);

        // Creates a fresh ChannelData for each of the four slots of both units.
        for (int i = 0; i < 4; i++) {
            motorSlots[i] = new ChannelData();
            pedalSlots[i] = new ChannelData();
        }

        closedValveButton = (ImageButton) findViewById(R.id.bt_chiuso);
        halfValveButton = (ImageButton) findViewById(R.id.bt_aperto50);
        openValveButton = (ImageButton) findViewById(R.id.bt_aperto100);
        boosterButton = (ImageButton) findViewById(R.id.bt_booster);

        closedValveImage = (ImageView) findViewById(R.id.vaperto_chiuso);
        closedValveImage.setVisibility(View.GONE);

        closedValveButton.setOnClickListener(valveOffClickListener);
        halfValveButton.setOnClickListener(valveHalfClickListener);
        openValveButton.setOnClickListener(valveOpenClickListener);
        boosterButton.setOnClickListener(boosterClickListener);
    }

    /**
     * Restores the orientation, resets the UI and task, closes any GATT link, waits 100 ms and
     * then ends the process through exitApp.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        setRequestedOrientation(savedOrientation);
        resetStates();
        restoreScreen();
        CommunicationTask.cancelRequested = true;
        if (gatt != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                            PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_ACCESS_LOCATION);
            }
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.interrupted();
        }
        MainActivity.this.exitApp();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops a scheduled tear-down from running while the activity is paused.
        mainHandler.removeCallbacks(disconnectRunnable);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reloads serials and profile settings at every resume and binds connect buttons. A serial
     * counts only when it is not all zeros and is exactly 18 characters. Then it checks privacy
     * consent and the serial setup.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Together with resetStates this makes the restoreScreen call below do a full reset.
        screenDimmed = true;
        resetStates();

        motorSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_motore");
        pedalSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_pedale");
        scaricoSerial = (String) StartActivity.getInstance().getValue("000000000000000000", "settings_serialnum_scarico");

        settingP1 = (String) StartActivity.getInstance().getValue("", "settings_p1");
        settingP2 = (String) StartActivity.getInstance().getValue("", "settings_p2");
        settingP3 = (String) StartActivity.getInstance().getValue("", "settings_p3");
        settingP5 = (String) StartActivity.getInstance().getValue("", "settings_p5");

        settingMail = (String) StartActivity.getInstance().getValue("", "setting_mail");

        settingName = (String) StartActivity.getInstance().getValue("", "settings_nome");
        settingSurname = (String) StartActivity.getInstance().getValue("", "settings_cognome");
        settingAddress = (String) StartActivity.getInstance().getValue("", "settings_via");
        settingCity = (String) StartActivity.getInstance().getValue("", "settings_citta");
        settingPostalCode = (String) StartActivity.getInstance().getValue("", "settings_cap");
        settingBrand = (String) StartActivity.getInstance().getValue("", "settings_marca");
        settingCarModel = (String) StartActivity.getInstance().getValue("", "settings_modauto");

        Button btConnettiMotore = (Button) findViewById(R.id.bt_connetti_motore);
        btConnettiMotore.setVisibility(View.GONE);
        btConnettiMotore.setEnabled(false);

        Button btConnettiPedale = (Button) findViewById(R.id.bt_connetti_pedale);
        btConnettiPedale.setVisibility(View.GONE);
        btConnettiPedale.setEnabled(false);

        Button btConnettiScarico = (Button) findViewById(R.id.bt_connetti_scarico);
        btConnettiScarico.setVisibility(View.GONE);
        btConnettiScarico.setEnabled(false);

        View imageModelMotore = findViewById(R.id.imageModelMotore);
        imageModelMotore.setVisibility(View.GONE);

        View imageModelPedale = findViewById(R.id.imageModelPedale);
        imageModelPedale.setVisibility(View.GONE);

        View imageModelScarico = findViewById(R.id.imageModelScarico);
        imageModelScarico.setVisibility(View.GONE);

        // Configured units fill the button slots in order motor, pedal, scarico. Example: with
        // motor unset and pedal and scarico set, pedal uses the motor slot and scarico the pedal
        // slot.
        if (!motorSerial.equalsIgnoreCase("000000000000000000") && motorSerial.length() == 18) {
            connectMotorButton = (Button) findViewById(R.id.bt_connetti_motore);
            motorModelImage = (ImageView) findViewById(R.id.imageModelMotore);
        } else {
            connectMotorButton = null;
            motorModelImage = null;
        }

        if (!pedalSerial.equalsIgnoreCase("000000000000000000") && pedalSerial.length() == 18) {
            if (connectMotorButton == null) {
                connectPedalButton = (Button) findViewById(R.id.bt_connetti_motore);
                pedalModelImage = (ImageView) findViewById(R.id.imageModelMotore);
            } else {
                connectPedalButton = (Button) findViewById(R.id.bt_connetti_pedale);
                pedalModelImage = (ImageView) findViewById(R.id.imageModelPedale);
            }
        } else {
            connectPedalButton = null;
            pedalModelImage = null;
        }

        if (!scaricoSerial.equalsIgnoreCase("000000000000000000") && scaricoSerial.length() == 18) {
            if (connectMotorButton == null && connectPedalButton == null) {
                connectScaricoButton = (Button) findViewById(R.id.bt_connetti_motore);
                scaricoModelImage = (ImageView) findViewById(R.id.imageModelMotore);
            } else if (connectMotorButton == null && connectPedalButton != null || connectMotorButton != null && connectPedalButton == null) {
                connectScaricoButton = (Button) findViewById(R.id.bt_connetti_pedale);
                scaricoModelImage = (ImageView) findViewById(R.id.imageModelPedale);
            } else {
                connectScaricoButton = (Button) findViewById(R.id.bt_connetti_scarico);
                scaricoModelImage = (ImageView) findViewById(R.id.imageModelScarico);
            }
        } else {
            connectScaricoButton = null;
            scaricoModelImage = null;
        }

        if (motorModelImage != null) {
            motorModelImage.setBackground(getDrawable(R.drawable.centralina_motore));
            motorModelImage.setEnabled(false);
            motorModelImage.setVisibility(View.GONE);
        }

        if (pedalModelImage != null) {
            pedalModelImage.setBackground(getDrawable(R.drawable.centralina_pedale));
            pedalModelImage.setEnabled(false);
            pedalModelImage.setVisibility(View.GONE);
        }

        if (scaricoModelImage != null) {
            scaricoModelImage.setBackground(getDrawable(R.drawable.centralina_scarico));
            scaricoModelImage.setEnabled(false);
            scaricoModelImage.setVisibility(View.GONE);
        }

        MainActivity.this.restoreScreen();

        String privacy = (String) StartActivity.getInstance().getValue("false", "settings_privacy");
        // Until settings_privacy is "yes", only the consent dialog is shown and the rest of the
        // checks wait for a later resume.
        if (!privacy.equalsIgnoreCase("yes")) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.setContentView(R.layout.alert_custom);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            ImageView dialog_ico = (ImageView) dialog.findViewById(R.id.dialog_ico);
            TextView title = (TextView) dialog.findViewById(R.id.id_title);
            TextView message = (TextView) dialog.findViewById(R.id.id_message);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            message.setGravity(Gravity.LEFT);
            message.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            dialog_ico.setImageDrawable(getDrawable(R.drawable.icona_pk));
            title.setText(getResources().getString(R.string.permesso_dati_personali));
            message.setPadding(10, 10, 10, 10);
            SpannableString sDataPrivacy = new SpannableString(getResources().getString(R.string.PrivatyPermissionText));
            Linkify.addLinks(sDataPrivacy, Linkify.WEB_URLS);
            message.setText(sDataPrivacy);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            btn_yes.setOnClickListener(new PrivacyAcceptListener(MainActivity.this, dialog));
            btn_cancel.setOnClickListener(new PrivacyDeclineListener(MainActivity.this, dialog));
            dialog.show();
            return;
        }

        int resourceId;

        if (!motorSerial.equalsIgnoreCase("000000000000000000") || !pedalSerial.equalsIgnoreCase("000000000000000000")
                || !scaricoSerial.equalsIgnoreCase("000000000000000000")) {
            // If no serial is exactly 18 characters long, the length warning is shown.
            if (motorSerial.length() != 18 && pedalSerial.length() != 18 && scaricoSerial.length() != 18) {
                resourceId = R.string.lunghezza_seriale;
            } else {
                // Bluetooth being off only triggers the enable request; the views are reset either
                // way and no alert is shown.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_ACCESS_LOCATION);
                    }
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                runOnUiThread(new ResetViewsRunnable(this));
                return;
            }
        } else {
            // All three serials are still all zeros, so the user is asked to fill in the fields.
            resourceId = R.string.compilare_campi_star;
        }

        showAlertDialog(getString(resourceId));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Bound to the sport button's click; queues a map decrement.
     */
    public View.OnClickListener decrementClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            enqueueCommand(UsbCommand.WM_DECREMENTA_MAPPA);
        }
    };

    /**
     * Press shows the pressed learn image; release restores it and opens the idle-setting dialog,
     * whose button MinimoTouchListener handles. Returning true consumes every event, so no click
     * listener fires.
     */
    public View.OnTouchListener learnTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {

                    learnButton.setBackgroundResource(R.drawable.apprendimentopress);
                    break;
                }
                case MotionEvent.ACTION_UP:
                    learnButton.setBackgroundResource(R.drawable.apprendimento);
                    minimoDialog = new Dialog(MainActivity.this);
                    minimoDialog.setContentView(R.layout.alert_minimo);
                    minimoDialog.setCancelable(true);
                    minimoDialog.show();
                    minimoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    setMinimoButton = (ImageButton) minimoDialog.findViewById(R.id.btn_set_minimo);
                    setMinimoButton.setOnTouchListener(new MinimoTouchListener());
                    break;
            }
            return true;
        }
    };

    /**
     * Bound to the eco button's click; queues a map increment.
     */
    public View.OnClickListener incrementClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            enqueueCommand(UsbCommand.WM_INCREMENTA_MAPPA);
        }
    };

    /**
     * C1 minus button; queues the same decrement command as the sport button.
     */
    public View.OnClickListener decrementMapClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            enqueueCommand(UsbCommand.WM_DECREMENTA_MAPPA);
        }
    };

    /**
     * C1 plus button; queues the same increment command as the eco button.
     */
    public View.OnClickListener incrementMapClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            enqueueCommand(UsbCommand.WM_INCREMENTA_MAPPA);
        }
    };

    /**
     * Only queues the close command; the screen is not torn down here.
     */
    public View.OnClickListener disconnectClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            enqueueCommand(UsbCommand.WM_USB_CLOSE);
        }
    };

    /**
     * Above frameLimit 200, the active slot's originalFlags toggles between reset (flag 1) and
     * set; otherwise slotCurrent 0 queues a reset and any other value a set.
     */
    public View.OnClickListener originalClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (frameLimit > 200) {
                if (CommunicationTask.getInstance().originalFlags[activeIndex] == 1) {
                    enqueueCommand(UsbCommand.WM_USB_RESORIGINALE);
                    return;
                }
                enqueueCommand(UsbCommand.WM_USB_SETORIGINALE);
            } else if (slotCurrent[activeIndex] == 0) {
                enqueueCommand(UsbCommand.WM_USB_RESORIGINALE);
            } else {
                enqueueCommand(UsbCommand.WM_USB_SETORIGINALE);
            }
        }
    };

    /**
     * The scarico button is bound to a listener that ignores clicks.
     */
    public View.OnClickListener scaricoClickListener = new NoOpClickListener();

    /**
     * Opens the map download or settings screen (settings receives the connection flag), then
     * closes the drawer; returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scarico_mappe) {
            startActivity(new Intent(this, ScaricaMappe.class));
        } else if (item.getItemId() == R.id.impostazioni) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("ACTIVITY_NAME", "MainActivity");
            intent.putExtra("EXTRAS_RUNNING", connected);
            startActivityForResult(intent, OPZIONI_RETURN);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Called on each pass of CommunicationTask while a log runs: the icon alternates between
     * recording and idle.
     */
    public final void blinkLogIndicator(boolean blink) {
        setRecordingIcon(blink);
    }

    /**
     * A tap while a log runs is ignored; the log ends after 300 s from the timer, or earlier from
     * the stop button.
     */
    public View.OnClickListener startLogClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (!logStarted) {
                logger.log("Start Log");
                logStarted = true;
                logTimer.start();
            }
        }
    };

    /**
     * onFinish is called directly so the upload starts now, and cancel stops the timer so its own
     * onFinish does not run later. The icon and controls are reset even when no log was running.
     */
    public View.OnClickListener stopLogClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            logger.log("Stop Log");
            if (logStarted) {
                logTimer.onFinish();
                logTimer.cancel();
            }
            setRecordingIcon(true);
            setLogControls(false);
        }
    };

}

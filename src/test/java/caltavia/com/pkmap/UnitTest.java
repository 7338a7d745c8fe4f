package caltavia.com.pkmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.robolectric.Robolectric;

import app.usb.CommunicationTask;
import caltavia.com.pkmap.app.StartActivity;
import caltavia.com.pkmap.ui.ScaricaMappe;
import caltavia.com.pkmap.ui.SettingsActivity;
import caltavia.com.pkmap.ui.MainActivity;
import centralina.Centralina;

/**
 * The jobs on a connected unit, with the stand-in control unit answering over Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitTest {
    /**
     * The activity under test; connect and the tests that start it by hand set it, and visible
     * reads it.
     */
    MainActivity main;
    Centralina unit;

    /**
     * Static fields can survive from one test to the next in the same Robolectric sandbox. Without
     * this reset, queued commands, buffered bytes, log samples or status bytes from a previous
     * unit would leak into the next test.
     */
    @Before
    public void forgetTheLastUnit() {
        CommunicationTask.commandQueue.clear();
        CommunicationTask.receivedBytes.clear();
        CommunicationTask.pendingBytes = null;
        CommunicationTask.connecting = false;
        MainActivity.modeCount = 0;
        MainActivity.logStarted = false;
        MainActivity.logUploading = false;
        MainActivity.logSamples.clear();
        Arrays.fill(MainActivity.statusBytes, (byte) 0);
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        // Cancelling all work gives workOf an empty start, so get(0) refers to this test's
        // registration job.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork();
    }

    @After
    public void endTheTask() {
        // Only a task that is still running is asked to stop. Its end is awaited so the next
        // connect does not start a second task next to it.
        CommunicationTask task = CommunicationTask.instance;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            CommunicationTask.cancelRequested = true;
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        }
        // Clearing instance lets the next connection's task be the one that tests look up.
        CommunicationTask.instance = null;
    }

    /**
     * Polls up to 1000 rounds of 20 ms, about 20 seconds. Each round first idles the main looper,
     * so UI updates posted by the task are applied before the condition is checked again.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After the final idle the condition is checked once more, so a timeout fails the test
        // with an AssertionError rather than letting it go on.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Stores the unit's serial under the key for its kind, starts the app as a phone does, taps
     * the connect button and waits until the unit is monitored.
     */
    MainActivity connect(Centralina unit, String serialKey) {
        // The field is set before anything else, because later checks and helpers use this.unit
        // rather than the argument.
        this.unit = unit;
        // AppTest.store takes alternating keys and values; here privacy is accepted and the unit's
        // serial is stored under the key for its kind.
        AppTest.store("settings_privacy", "yes", serialKey, unit.serial);
        unit.install(RuntimeEnvironment.getApplication());
        main = AppTest.startMain();
        main.findViewById(R.id.bt_connetti_motore).performClick();
        // Returns once the unit has recorded command 29, the last of the four opening commands
        // that motorUnitOpensAndShowsTheRailScreen checks in order.
        waitFor(() -> unit.commands.contains(29));
        return main;
    }

    boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the resource id that a view's picture was created from: the ImageView drawable when
     * there is one, otherwise the background. Tests compare the result with an R.drawable id.
     */
    static int drawn(View view) {
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    /**
     * Sends a single action at point 0,0. Tests send DOWN and UP separately to check what happens
     * in between, for example that pedalMinCount stays 0 until the finger lifts.
     */
    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void motorUnitOpensAndShowsTheRailScreen() {
        connect(Centralina.gt1(), "settings_serialnum_motore");
        // The first four commands must arrive in exactly this order, not merely be present.
        assertEquals(Arrays.asList(25, 40, 31, 29), unit.commands.subList(0, 4));
        waitFor(() -> visible(R.id.imageButtonC1piu));
        assertEquals(R.drawable.connettiverde, drawn(main.findViewById(R.id.bt_connetti_motore)));
        assertEquals(R.drawable.rail_ok_press, drawn(main.findViewById(R.id.imageRail)));
        assertEquals(205, MainActivity.frameLimit);
        assertEquals("GT1", MainActivity.motorPendingSerial);
        assertEquals("Base GT1", MainActivity.settingReserveThree);
        assertTrue(visible(R.id.bt_originale) && visible(R.id.bt_disconnetti) && visible(R.id.start_log));
        assertTrue(main.scaricoMenuItem.isVisible());
    }

    @Test
    public void mapStepsAndOriginalReachTheUnit() {
        Centralina unit = Centralina.gt1();
        // Map and default map both start at 3 for a known baseline: one plus gives 4, then two
        // minus give 2.
        unit.map[0] = 3;
        unit.defaultMap[0] = 3;
        connect(unit, "settings_serialnum_motore");
        waitFor(() -> visible(R.id.imageButtonC1piu));
        main.findViewById(R.id.imageButtonC1piu).performClick();
        waitFor(() -> unit.map[0] == 4);
        main.findViewById(R.id.imageButtonC1meno).performClick();
        main.findViewById(R.id.imageButtonC1meno).performClick();
        waitFor(() -> unit.map[0] == 2);
        main.findViewById(R.id.bt_originale).performClick();
        // Each tap on the original button flips the unit's original flag, 1 and then 0, and the
        // button image follows it, ori then mod.
        waitFor(() -> unit.original[0] == 1);
        waitFor(() -> drawn(main.findViewById(R.id.bt_originale)) == R.drawable.ori);
        main.findViewById(R.id.bt_originale).performClick();
        waitFor(() -> unit.original[0] == 0);
        waitFor(() -> drawn(main.findViewById(R.id.bt_originale)) == R.drawable.mod);
    }

    @Test
    public void oldFirmwareStepsDownFromTheFirstMapToTheOriginal() {
        Centralina unit = Centralina.gt1();
        // With version 150 the first slot reads 1 after opening. One decrement from there must
        // switch the unit to its original map instead of stepping below slot 1.
        unit.version = 150;
        connect(unit, "settings_serialnum_motore");
        waitFor(() -> MainActivity.slotCurrent[0] == 1);
        main.decrementClickListener.onClick(null);
        waitFor(() -> unit.original[0] == 1);
    }

    @Test
    public void valveButtonsSetTheValveAndItsImagesFollow() {
        connect(Centralina.vs(), "settings_serialnum_motore");
        waitFor(() -> visible(R.id.bt_aperto50));
        main.findViewById(R.id.bt_aperto50).performClick();
        // The 50% button sets gate 1, and both the button and the state image must change; the
        // booster button only has to raise pedalMaxCount once.
        waitFor(() -> unit.gate == 1);
        waitFor(() -> drawn(main.findViewById(R.id.bt_aperto50)) == R.drawable.v50_press
                && drawn(main.findViewById(R.id.vaperto_chiuso)) == R.drawable.vstato_50);
        main.findViewById(R.id.bt_aperto100).performClick();
        waitFor(() -> drawn(main.findViewById(R.id.vaperto_chiuso)) == R.drawable.vstato_aperta);
        main.findViewById(R.id.bt_booster).performClick();
        waitFor(() -> unit.pedalMaxCount == 1);
    }

    @Test
    public void pedalUnitStepsItsMapAndLearnsTheMinimum() {
        Centralina unit = Centralina.pedal();
        // The map starts at 4, so eco is expected to move it to 5 and sport back to 4.
        unit.map[0] = 4;
        unit.defaultMap[0] = 4;
        connect(unit, "settings_serialnum_pedale");
        waitFor(() -> visible(R.id.bt_eco) && visible(R.id.imagePedale));
        assertEquals(R.drawable.pedal_ok_press, drawn(main.findViewById(R.id.imagePedal)));
        main.findViewById(R.id.bt_eco).performClick();
        waitFor(() -> unit.map[0] == 5);
        main.findViewById(R.id.bt_sport).performClick();
        waitFor(() -> unit.map[0] == 4);
        waitFor(() -> drawn(main.findViewById(R.id.imagePedale)) == R.drawable.scalavalorisport2);

        touch(main.findViewById(R.id.bt_apprendimento), MotionEvent.ACTION_DOWN);
        touch(main.findViewById(R.id.bt_apprendimento), MotionEvent.ACTION_UP);
        // The learning button opens a dialog on a DOWN followed by an UP; the newest dialog is
        // taken as the one it opened.
        Dialog minimo = ShadowDialog.getLatestDialog();
        assertTrue(minimo.isShowing());
        touch(minimo.findViewById(R.id.btn_set_minimo), MotionEvent.ACTION_DOWN);
        // A finger still down on the set button must not send the minimum yet; the count only
        // reaches 1 after the UP below.
        assertEquals(0, unit.pedalMinCount);
        touch(minimo.findViewById(R.id.btn_set_minimo), MotionEvent.ACTION_UP);
        waitFor(() -> unit.pedalMinCount == 1);
    }

    @Test
    public void lockedUnitIsReleasedOnOpen() {
        Centralina unit = Centralina.pedal();
        // A nonzero status byte 6 puts the unit in a locked state. Opening it must clear the byte
        // and leave original 1 and map 3.
        unit.status[6] = 0x13;
        connect(unit, "settings_serialnum_pedale");
        waitFor(() -> unit.status[6] == 0);
        assertEquals(1, unit.original[0]);
        assertEquals(3, unit.map[0]);
    }

    @Test
    public void demoShowsTheDaysLeftAndEndsLockedWhenOver() {
        connect(Centralina.demoDays(), "settings_serialnum_motore");
        waitFor(() -> ShadowToast.showedToast("Demo: giorni rimanenti 4"));
        endTheTask();

        Centralina over = Centralina.demoOver();
        // A copy of the expired unit's status is kept to show that closing the end-of-demo dialog
        // wrote nothing to the unit.
        byte[] status = over.status.clone();
        connect(over, "settings_serialnum_motore");
        waitFor(() -> main.fineDemoDialog != null && main.fineDemoDialog.isShowing());
        waitFor(() -> CommunicationTask.instance.getStatus() == AsyncTask.Status.FINISHED);
        // After the demo ends the task finishes on its own and the GATT link is let go.
        assertNull(main.gatt);
        touch(main.setFineDemoButton, MotionEvent.ACTION_UP);
        assertFalse(main.fineDemoDialog.isShowing());
        assertTrue(Arrays.equals(status, over.status));
    }

    @Test
    public void oldFirmwareIsRefusedAndUnknownModelsSaidSo() {
        Centralina old = Centralina.gt1();
        old.version = 105;
        // The steps of connect are written out here without its final wait on command 29, since
        // this test waits for the refusal instead.
        this.unit = old;
        AppTest.store("settings_privacy", "yes", "settings_serialnum_motore", old.serial);
        old.install(RuntimeEnvironment.getApplication());
        main = AppTest.startMain();
        main.findViewById(R.id.bt_connetti_motore).performClick();
        waitFor(() -> ShadowToast.showedToast("Centralina non compatibile"));
        waitFor(() -> visible(R.id.bt_connetti_motore) && main.findViewById(R.id.bt_connetti_motore).isEnabled());
        // A refused unit never receives command 40, the second command of the normal opening
        // sequence.
        assertFalse(old.commands.contains(40));
        endTheTask();

        Centralina unknown = Centralina.gt1();
        // Same unit as before but with an unknown model name, which must only raise the matching
        // toast.
        unknown.model = "ZZ9";
        connect(unknown, "settings_serialnum_motore");
        waitFor(() -> ShadowToast.showedToast("Modello centralina sconosciuto"));
    }

    @Test
    public void disconnectButtonAndDroppedLinkRestoreTheIdleScreen() {
        connect(Centralina.gt1(), "settings_serialnum_motore");
        waitFor(() -> visible(R.id.bt_disconnetti));
        main.findViewById(R.id.bt_disconnetti).performClick();
        waitFor(() -> visible(R.id.bt_connetti_motore) && main.findViewById(R.id.bt_connetti_motore).isEnabled()
                && !visible(R.id.bt_disconnetti) && !main.scaricoMenuItem.isVisible());
        // Back on the idle screen, the connect button shows its plain image again rather than the
        // connected one.
        assertEquals(R.drawable.connetti_motore, drawn(main.findViewById(R.id.bt_connetti_motore)));
        // The task is ended before the same activity connects again, so the second tap starts a
        // fresh one.
        endTheTask();

        main.findViewById(R.id.bt_connetti_motore).performClick();
        waitFor(() -> visible(R.id.bt_disconnetti));
        // The link is cut from the unit's side without the disconnect button; the same idle screen
        // is expected, and connected must be false.
        unit.dropLink();
        waitFor(() -> visible(R.id.bt_connetti_motore) && !visible(R.id.bt_disconnetti) && !main.connected);
    }

    @Test
    public void openedUnitIsRegisteredAndItsLogUploaded() throws Exception {
        File root = Files.createTempDirectory("ftp").toFile();
        FtpServer server = PushTest.ftpServer(root);
        try {
            Centralina unit = Centralina.gt1();
            // With level 120 and offset 20, the first log line reads V: 120-020-..., with the
            // offset padded to three digits.
            unit.levels[0] = 120;
            unit.offsets[0] = 20;
            // The name and token are stored before connecting, so they show up as key=value lines
            // in Registrazione.txt.
            AppTest.store("settings_nome", "Mario", "settings_token", "tok9");
            connect(unit, "settings_serialnum_motore");
            File folder = new File(root, unit.serial);
            File registration = new File(folder, "Registrazione.txt");
            WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
            // The registration is the unique work CLIENT_REGISTRATION_DATA; the file is read only
            // after that work has succeeded.
            waitFor(() -> workOf(work).get(0).getState() == WorkInfo.State.SUCCEEDED);
            List<String> lines = Files.readAllLines(registration.toPath());
            assertTrue(lines.contains("settings_nome=Mario"));
            assertTrue(lines.contains("settings_modello_motore=GT1"));
            assertTrue(lines.contains("settings_versione=2.0.5"));
            assertTrue(lines.contains("settings_token=tok9"));

            // A first upload the server refuses keeps the samples for the next one.
            BaseUser guest = new BaseUser();
            // The guest user gets no WritePermission. Once pkmap.ftp.user names it, logins succeed
            // but uploads are refused.
            guest.setName("ospite");
            guest.setPassword("prova");
            guest.setHomeDirectory(root.getAbsolutePath());
            ((DefaultFtpServer) server).getUserManager().save(guest);
            System.setProperty("pkmap.ftp.user", "ospite");
            waitFor(() -> visible(R.id.start_log));
            main.findViewById(R.id.start_log).performClick();
            // At least 17 samples are gathered before stopping. After the refused upload, the list
            // must still hold them.
            waitFor(() -> MainActivity.logSamples.size() >= 17);
            main.findViewById(R.id.stop_log).performClick();
            waitFor(() -> !MainActivity.logUploading);
            assertFalse(MainActivity.logSamples.isEmpty());
            // The user with write rights is restored before the second recording, so that upload
            // can succeed.
            System.setProperty("pkmap.ftp.user", "pkmap");

            waitFor(() -> visible(R.id.start_log) && main.findViewById(R.id.start_log).isEnabled());
            main.findViewById(R.id.start_log).performClick();
            // The threshold is 34, twice that of the first run, because the list may still hold
            // the samples kept from the refused upload.
            waitFor(() -> MainActivity.logSamples.size() >= 34);
            main.findViewById(R.id.stop_log).performClick();
            // The log is expected as Log0.log inside the folder named after the unit's serial,
            // next to Registrazione.txt.
            File log = new File(folder, "Log0.log");
            waitFor(log::exists);
            waitFor(() -> !MainActivity.logUploading);
            lines = Files.readAllLines(log.toPath());
            assertTrue(lines.size() >= 2);
            // The first line must start with a time as hh:mm:ss, followed by the C1 fields built
            // from the level and offset set above. The message argument shows the actual line on
            // failure.
            assertTrue(lines.get(0), lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d, C1-MOD, M:0, V: 120-020-100 +C2-MOD.*"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void writeMapsItemWritesEveryMapWithProgressAndCloses() {
        connect(Centralina.gt1(), "settings_serialnum_motore");
        waitFor(() -> visible(R.id.imageButtonC1piu));
        main.onNavigationItemSelected(main.scaricoMenuItem);
        // Robolectric records started activities without launching them, so the ScaricaMappe
        // screen is built by hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScaricaMappe screen = Robolectric.buildActivity(ScaricaMappe.class, intent).setup().get();
        waitFor(() -> ((ProgressBar) screen.findViewById(R.id.progress_scarica)).getProgress() > 0);
        // The screen finishes itself when writing is done, and only then are the final progress
        // and text checked.
        waitFor(screen::isFinishing);
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_scarica)).getProgress());
        assertEquals("Scrittura completata", ((TextView) screen.findViewById(R.id.text_scarica)).getText().toString());
        // Every channel must show a count of 1 in each of its 8 tables, meaning each table was
        // written exactly once.
        for (int[] channel : unit.tableCount) {
            assertTrue(Arrays.equals(new int[]{1, 1, 1, 1, 1, 1, 1, 1}, channel));
        }
        // These commands must all have been sent; their order is not checked.
        assertTrue(unit.commands.containsAll(Arrays.asList(45, 38, 30, 41, 32)));
        assertEquals("GT1", StartActivity.getInstance().getValue("", "settings_modello_motore"));
        waitFor(() -> CommunicationTask.instance.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void settingsFromTheDrawerWhileConnectedAreReadOnly() {
        connect(Centralina.gt1(), "settings_serialnum_motore");
        MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.impostazioni);
        main.onNavigationItemSelected(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The drawer passes EXTRAS_RUNNING = true while a unit is connected, and the settings
        // screen built from that intent must be read-only.
        assertTrue(intent.getBooleanExtra("EXTRAS_RUNNING", false));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsActivity.SettingsFragment fragment =
                (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.frame);
        // The serial cannot be edited and the name preference is absent from the screen.
        assertFalse(fragment.findPreference("settings_serialnum_motore").isEnabled());
        assertNull(fragment.findPreference("settings_nome"));
        // The last entry of the screen is a group whose first preference shows the unit's firmware
        // as "Fw 2.0.5".
        assertEquals("Fw 2.0.5", String.valueOf(((android.preference.PreferenceGroup) fragment.getPreferenceScreen()
                .getPreference(fragment.getPreferenceScreen().getPreferenceCount() - 1)).getPreference(0).getTitle()));
    }

    @Test
    public void connectWaitsForThePermissionAndProceedsOnceGranted() {
        unit = Centralina.gt1();
        AppTest.store("settings_privacy", "yes", "settings_serialnum_motore", unit.serial);
        unit.install(RuntimeEnvironment.getApplication());
        // BLUETOOTH_CONNECT is denied before the activity exists, so the first tap must only ask
        // for the permission and open no GATT link.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> controller = AppTest.mainController();
        main = controller.get();
        main.findViewById(R.id.bt_connetti_motore).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        assertNull(unit.gatt);
        // The system's question covers the screen; the user grants and comes back to tap again.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric does not answer permission requests, so the result is delivered to the
        // activity by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        main.findViewById(R.id.bt_connetti_motore).performClick();
        waitFor(() -> visible(R.id.imageButtonC1piu));
        // After the grant, the second tap must connect normally and the activity must stay open.
        assertFalse(main.isFinishing());
    }

    /** What the reader answers, or a failure when it is still waiting after five seconds. */
    static int answer(CommunicationTask task) throws Exception {
        // receiveResponse is run on its own thread so a reader stuck waiting makes get fail with a
        // TimeoutException instead of hanging the test.
        FutureTask<Integer> read = new FutureTask<>(() -> task.receiveResponse((byte) 29));
        Thread reader = new Thread(read);
        // A daemon thread, so a reader that never returns does not keep the JVM alive after the
        // tests.
        reader.setDaemon(true);
        reader.start();
        return read.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void corruptOrCutFramesEndTheWaitForAnAnswer() throws Exception {
        // The task is never executed; only its reader is used, and it works on the static
        // receivedBytes queue.
        CommunicationTask task = new CommunicationTask();
        byte[] bad = Centralina.frame(29, new byte[] {5});
        // Byte 5 of the first frame is altered to make it corrupt, and an intact copy is queued
        // behind it.
        bad[5]++;
        for (byte b : bad) {
            CommunicationTask.receivedBytes.add(b);
        }
        for (byte b : Centralina.frame(29, new byte[] {5})) {
            CommunicationTask.receivedBytes.add(b);
        }
        // The reader gets past the corrupt frame and returns 1 for the intact one, whose payload
        // byte 5 lands at response[3].
        assertEquals(1, answer(task));
        assertEquals(5, CommunicationTask.response[3]);
        // Only the first 4 bytes of a frame are queued, and the reader must give up and return 0.
        for (byte b : Arrays.copyOf(Centralina.frame(29, new byte[] {5}), 4)) {
            CommunicationTask.receivedBytes.add(b);
        }
        assertEquals(0, answer(task));
        // pendingBytes is cleared so the cut frame's leftovers play no part in the last case, a
        // single stray byte, which must also give 0.
        CommunicationTask.pendingBytes = null;
        CommunicationTask.receivedBytes.add((byte) 2);
        assertEquals(0, answer(task));
    }

    @Test
    public void exitClosesTheLinkCancelsTheWorkAndEndsTheProcess() throws Exception {
        connect(Centralina.gt1(), "settings_serialnum_motore");
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The registration job is awaited first, so there is work for the exit to cancel.
        waitFor(() -> !workOf(work).isEmpty());
        // A SecurityManager turns System.exit into a SecurityException that carries the status, so
        // the exit in onDestroy does not end the test JVM. Every other permission check is
        // allowed.
        SecurityManager exitCatcher = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitCatcher);
        try {
            main.onDestroy();
            // Reached only when onDestroy returns without calling System.exit.
            throw new AssertionError("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally, so later tests run without it.
            System.setSecurityManager(null);
        }
        // Before exiting, the activity must have dropped its GATT link and asked the task to stop.
        assertNull(main.gatt);
        assertTrue(CommunicationTask.cancelRequested);
        // No FTP server answers here, so the registration was still retrying.
        waitFor(() -> workOf(work).get(0).getState() == WorkInfo.State.CANCELLED);
    }

    /**
     * Wraps the future's checked exceptions in an AssertionError, so lambdas passed to waitFor can
     * call it directly.
     */
    static List<WorkInfo> workOf(WorkManager work) {
        try {
            return work.getWorkInfosForUniqueWork("CLIENT_REGISTRATION_DATA").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

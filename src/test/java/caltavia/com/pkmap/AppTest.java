/*
 * Robolectric tests that drive the app from the launcher with preferences stored beforehand, then
 * check what MainActivity and SettingsActivity show. mainController starts StartActivity, takes
 * the intent it fires, declares Bluetooth LE present and builds MainActivity from that intent;
 * store must run first so its values are in the preferences MainActivity reads. Dialogs are
 * reached through ShadowDialog.getLatestDialog, and posted work runs only when a test idles the
 * main looper.
 */
package caltavia.com.pkmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import caltavia.com.pkmap.app.StartActivity;
import caltavia.com.pkmap.ui.MainActivity;
import caltavia.com.pkmap.ui.SettingsActivity;

/**
 * The screens without a unit: start, privacy, the first-run alert and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Returns the created, started and resumed MainActivity.
     */
    static MainActivity startMain() {
        return mainController().get();
    }

    static ActivityController<MainActivity> mainController() {
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Declared before MainActivity is built, so its startup sees a device with Bluetooth LE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Arguments go in key, value pairs; setValue takes the value first, hence the swapped indices.
     * Building StartActivity makes getInstance usable even when no pairs are given.
     */
    static void store(String... keyValues) {
        Robolectric.buildActivity(StartActivity.class).setup();
        for (int i = 0; i < keyValues.length; i += 2) {
            StartActivity.getInstance().setValue(keyValues[i + 1], keyValues[i]);
        }
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensMainWhoseDrawerBackCloses() {
        MainActivity main = startMain();
        assertEquals(main.findViewById(R.id.toolbar), shadowOf(main).getContentView().findViewById(R.id.toolbar));
        assertTrue(main.getSupportActionBar().isShowing());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Runs the posted drawer work so the drawer is open before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // 100 steps of 20 ms give the close animation two seconds of looper time.
        for (int i = 0; i < 100; i++) {
            // Nothing draws here, so the drawer's slide advances only through computeScroll.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer already closed, the next back press finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void privacyAcceptedGoesOnToTheConnectButton() {
        store("settings_serialnum_motore", "001002003004005006");
        MainActivity main = startMain();
        // Without stored consent the privacy dialog is the latest one, and the motor connect
        // button stays hidden even though a motor serial is stored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permesso_dati_personali), text(dialog, R.id.id_title));
        assertEquals(View.GONE, main.findViewById(R.id.bt_connetti_motore).getVisibility());
        dialog.findViewById(R.id.btn_yes).performClick();
        // Accepting calls onResume, whose view changes are posted; idling runs them before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("yes", StartActivity.getInstance().getValue("", "settings_privacy"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_connetti_motore).getVisibility());
        assertTrue(main.findViewById(R.id.bt_connetti_motore).isEnabled());
    }

    @Test
    public void privacyDeclinedClosesTheScreen() {
        MainActivity main = startMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
        // The given default comes back, so declining stored no consent.
        assertEquals("false", StartActivity.getInstance().getValue("false", "settings_privacy"));
    }

    @Test
    public void firstRunAlertOpensSettingsOrCloses() {
        store("settings_privacy", "yes");
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With consent but no serial stored, the first-run alert asks for the settings fields.
        assertEquals(main.getString(R.string.compilare_campi_star), text(dialog, R.id.id_message));
        dialog.findViewById(R.id.btn_yes).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // getBooleanExtra is given true as default, so false proves the extra was set to false.
        assertFalse(settings.getBooleanExtra("EXTRAS_RUNNING", true));

        // Serials of three, zero and one digits give the serial-length alert instead.
        store("settings_privacy", "yes", "settings_serialnum_motore", "123", "settings_serialnum_pedale", "",
                "settings_serialnum_scarico", "1");
        main = startMain();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lunghezza_seriale), text(dialog, R.id.id_message));
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    static SettingsActivity.SettingsFragment openSettings(boolean running) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("ACTIVITY_NAME", "MainActivity").putExtra("EXTRAS_RUNNING", running);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // SettingsActivity hosts its fragment in R.id.frame through the framework fragment
        // manager.
        return (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void typedSerialIsStoredAndReadBack() {
        store("settings_privacy", "yes");
        SettingsActivity.SettingsFragment fragment = openSettings(false);
        EditTextPreference serial = (EditTextPreference) fragment.findPreference("settings_serialnum_motore");
        // An unset serial field shows eighteen zeros.
        assertEquals("000000000000000000", serial.getText());
        assertTrue(serial.isEnabled());
        // The user taps the field, types and confirms; the field then opens again with that text.
        for (int i = 0; i < 2; i++) {
            serial.performClick(fragment.getPreferenceScreen());
            // The first open shows the default, the second the text confirmed in the first round,
            // which proves the value was stored.
            assertEquals(i == 0 ? "000000000000000000" : "052000000000000001", serial.getEditText().getText().toString());
            serial.getEditText().setText("052000000000000001");
            ((AlertDialog) serial.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("052000000000000001", serial.getSummary());
        fragment.onPreferenceChange(fragment.findPreference("settings_nome"), "Mario");

        MainActivity main = startMain();
        assertEquals("052000000000000001", MainActivity.motorSerial);
        assertEquals("Mario", MainActivity.settingName);
        // The expected address reads each three-digit group as a decimal octet written in hex: 052
        // becomes 34 and 001 becomes 01.
        assertEquals("34:00:00:00:00:01", MainActivity.serialToMac(main, MainActivity.motorSerial));
    }

    @Test
    public void runningSettingsShowTheUnitWithReadOnlySerials() {
        store("settings_serialnum_motore", "001002003004005006", "settings_modello_motore", "GT1",
                "settings_datacomp", "Jan 10 2026", "settings_oracomp", "10:00:00", "settings_versione", "2.0.5");
        startMain();
        MainActivity.frameLimit = 205;
        // Running mode shows the connected unit: serials read-only with their value as summary,
        // and the personal fields left out.
        SettingsActivity.SettingsFragment fragment = openSettings(true);
        assertFalse(fragment.findPreference("settings_serialnum_motore").isEnabled());
        assertEquals("001002003004005006", fragment.findPreference("settings_serialnum_motore").getSummary());
        assertNull(fragment.findPreference("settings_nome"));
        assertNull(fragment.findPreference("setting_mail"));
        boolean header = false;
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            header |= "Dati Centralina".equals(String.valueOf(fragment.getPreferenceScreen().getPreference(i).getTitle()));
        }
        assertTrue(header);
    }

    @Test
    public void serialOutsideTheAddressRangeConnectsToNothing() {
        // The first group, 300, is above 255, the largest octet; the test expects no GATT
        // connection and the screen still open.
        store("settings_privacy", "yes", "settings_serialnum_motore", "300002003004005006");
        MainActivity main = startMain();
        main.findViewById(R.id.bt_connetti_motore).performClick();
        assertNull(main.gatt);
        assertFalse(main.isFinishing());
    }

    @Test
    public void answeredPermissionRequestLeavesTheAppRunning() {
        store("settings_privacy", "yes", "settings_serialnum_motore", "001002003004005006");
        MainActivity main = startMain();
        // Request code 2 answered first with a denial, then with a grant; neither answer closes
        // the screen.
        main.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(main.isFinishing());
    }
}

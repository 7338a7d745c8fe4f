/*
 * Shows and edits the app's settings screen. The activity reads two launch extras into static
 * fields, sets up a toolbar with an up arrow, and then swaps in a preference fragment that reads
 * those statics. The fragment loads stored values through StartActivity's getValue into static
 * fields on MainActivity and may add a read-only category showing firmware version, date and time.
 * It then fills the text fields. When running is true, the serial fields are disabled and the
 * personal fields are removed. Otherwise the fragment listens to every field and writes each
 * accepted edit back through setValue. Pausing the activity finishes it with an OK result.
 */
package caltavia.com.pkmap.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import caltavia.com.pkmap.R;
import caltavia.com.pkmap.app.StartActivity;

/**
 * Hosts the settings fragment and passes it the two launch extras through static fields, because
 * the nested static fragment has no other reference to the intent.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Caller name taken from the ACTIVITY_NAME extra, or null when the extra is absent. The
     * fragment shows the unit-data category only when this is non-null.
     */
    public static String activityName = null;
    /**
     * Taken from the EXTRAS_RUNNING extra and false when absent. When true, the fragment computes
     * the firmware version live and locks the serial fields; when false, every field is editable.
     */
    public static boolean running = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Intent intent = getIntent();
        // Both statics must be set before the fragment transaction below, because the fragment's
        // onCreate reads them. Each launch overwrites them, so values from an earlier launch do
        // not carry over.
        activityName = intent.getStringExtra("ACTIVITY_NAME");
        running = intent.getBooleanExtra("EXTRAS_RUNNING", false);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar from the layout becomes the action bar; without this, getSupportActionBar
        // below would have nothing to configure.
        getDelegate().setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // replace rather than add, so the frame holds a single fragment. The new fragment's
        // onCreate is where every preference gets loaded and set up.
        getFragmentManager().beginTransaction().replace(R.id.frame,
                new SettingsFragment()).commit();
    }

    /**
     * A single listener instance serves every editable field. onPreferenceChange tells the fields
     * apart by reference equality against the fields assigned in onCreate, so those fields must be
     * set before any change arrives.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Assigned in onCreate and then used by onPreferenceChange to store edits. It is static,
         * so every fragment instance shares it.
         */
        public static StartActivity startActivity;
        public EditTextPreference serialMotorePref;
        public EditTextPreference serialScaricoPref;
        public EditTextPreference serialPedalePref;
        public EditTextPreference mailPref;
        public EditTextPreference nomePref;
        public EditTextPreference cognomePref;
        public EditTextPreference viaPref;
        public EditTextPreference cittaPref;
        public EditTextPreference capPref;
        public EditTextPreference telPref;
        public EditTextPreference marcaPref;
        public EditTextPreference modelloPref;
        public EditTextPreference p1Pref;
        public EditTextPreference p2Pref;
        public EditTextPreference p3Pref;
        public EditTextPreference p5Pref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen prefScreen = getPreferenceScreen();
            // Created up front but attached to the screen only when the condition below holds, so
            // in most cases it is never shown.
            PreferenceCategory unitCategory = new PreferenceCategory(prefScreen.getContext());

            startActivity = StartActivity.getInstance();
            // Copies each stored value into a static MainActivity field by key. firmwareVersion
            // and the branches further down then read these statics instead of the store.
            MainActivity.motorPendingSerial = (String) startActivity.getValue("", "settings_modello_motore");
            MainActivity.pedalPendingSerial = (String)  startActivity.getValue("", "settings_modello_pedale");
            MainActivity.scaricoPendingSerial = (String)  startActivity.getValue("", "settings_modello_scarico");
            MainActivity.settingReserveOne = (String)  startActivity.getValue("", "settings_datacomp");
            MainActivity.settingReserveTwo = (String)  startActivity.getValue("", "settings_oracomp");
            MainActivity.settingMail = (String) startActivity.getValue("", "setting_mail");
            MainActivity.settingName = (String) startActivity.getValue("", "settings_nome");
            MainActivity.settingSurname = (String) startActivity.getValue("", "settings_cognome");
            MainActivity.settingAddress = (String) startActivity.getValue("", "settings_via");
            MainActivity.settingCity = (String) startActivity.getValue("", "settings_citta");
            MainActivity.settingPostalCode = (String) startActivity.getValue("", "settings_cap");
            MainActivity.settingExtra = (String) startActivity.getValue("", "settings_tel");
            MainActivity.settingBrand = (String) startActivity.getValue("", "settings_marca");
            MainActivity.settingCarModel = (String) startActivity.getValue("", "settings_modauto");
            MainActivity.settingP1 = (String) startActivity.getValue("", "settings_p1");
            MainActivity.settingP2 = (String) startActivity.getValue("", "settings_p2");
            MainActivity.settingP3 = (String) startActivity.getValue("", "settings_p3");
            MainActivity.settingP5 = (String) startActivity.getValue("", "settings_p5");

            // The unit category appears only if all of these hold: a caller name was passed, at
            // least one of the three model strings is non-empty, and both the date and time
            // strings are non-empty. For example, a motor model present with an empty date hides
            // the whole category.
            if (activityName != null && (MainActivity.motorPendingSerial.length() > 0 || MainActivity.pedalPendingSerial .length() > 0 || MainActivity.scaricoPendingSerial.length() > 0) &&
                    MainActivity.settingReserveOne.length() > 0 && MainActivity.settingReserveTwo.length() > 0) {

                String version;
                // While running, the version is built from MainActivity.frameLimit, and
                // firmwareVersion also saves any changed values. Otherwise the last saved version
                // string is shown.
                if (running) {
                    version = firmwareVersion();
                } else {
                    version = (String) startActivity.getValue("", "settings_versione");
                }

                unitCategory.setTitle("Dati Centralina");
                prefScreen.addPreference(unitCategory);

                Preference firmwarePref = new Preference(prefScreen.getContext());
                firmwarePref.setTitle("Fw " + version);
                Preference dataPref = new Preference(prefScreen.getContext());
                // Reads the same static date and time that were loaded a few lines above and
                // checked non-empty in the condition.
                dataPref.setTitle("Data: " + MainActivity.getInstance().settingReserveOne);
                Preference oraPref = new Preference(prefScreen.getContext());
                oraPref.setTitle("Ora: " + MainActivity.getInstance().settingReserveTwo);

                // The three entries are plain Preferences with only a title and no key or
                // listener, so they display values and cannot be edited.
                unitCategory.addPreference(firmwarePref);
                unitCategory.addPreference(dataPref);
                unitCategory.addPreference(oraPref);
            }

            Preference versionPref = findPreference(getString(R.string.settings_version_key));
            // Stays as this text if the package lookup fails, so the summary is never left unset.
            String version = "Unknow";
            try {
                PackageManager manager = getActivity().getPackageManager();
                //The getActivity() call will work only if this fragment is being displayed.
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            versionPref.setSummary(version);

            // Each key must map to an EditTextPreference in the settings XML. A different
            // preference type there makes the cast throw, and a missing key leaves the field null.
            serialMotorePref = (EditTextPreference) findPreference(getString(R.string.setting_serialnum1));
            serialPedalePref = (EditTextPreference) findPreference(getString(R.string.setting_serialnum2));
            serialScaricoPref = (EditTextPreference) findPreference(getString(R.string.setting_serialnum3));

            mailPref = (EditTextPreference) findPreference(getString(R.string.setting_mail));
            nomePref = (EditTextPreference) findPreference(getString(R.string.setting_nome));
            cognomePref = (EditTextPreference) findPreference(getString(R.string.setting_cognome));
            viaPref = (EditTextPreference) findPreference(getString(R.string.setting_via));
            cittaPref = (EditTextPreference) findPreference(getString(R.string.setting_citta));
            capPref = (EditTextPreference) findPreference(getString(R.string.setting_cap));
            telPref = (EditTextPreference) findPreference(getString(R.string.setting_tel));
            marcaPref = (EditTextPreference) findPreference(getString(R.string.setting_marcaauto));
            modelloPref = (EditTextPreference) findPreference(getString(R.string.setting_modelloauto));
            p1Pref = (EditTextPreference) findPreference(getString(R.string.setting_p1));
            p2Pref = (EditTextPreference) findPreference(getString(R.string.setting_p2));
            p3Pref = (EditTextPreference) findPreference(getString(R.string.setting_p3));
            p5Pref = (EditTextPreference) findPreference(getString(R.string.setting_p5));

            // Reads the three stored serial numbers, passing eighteen zeros as the first argument.
            // Each value goes to both the summary, which is the visible line, and the text, which
            // is the value the edit dialog opens with.
            String serialMotoreSummary = (String) startActivity.getValue("000000000000000000", "settings_serialnum_motore");
            String serialPedaleSummary = (String) startActivity.getValue("000000000000000000", "settings_serialnum_pedale");
            String serialScaricoSummary = (String) startActivity.getValue("000000000000000000", "settings_serialnum_scarico");
            serialMotorePref.setSummary(serialMotoreSummary);
            serialMotorePref.setText(serialMotoreSummary);
            serialPedalePref.setSummary(serialPedaleSummary);
            serialPedalePref.setText(serialPedaleSummary);
            serialScaricoPref.setSummary(serialScaricoSummary);
            serialScaricoPref.setText(serialScaricoSummary);

            // Running mode: the serials remain visible but cannot be edited, no change listener is
            // registered, and the personal and vehicle fields are hidden.
            if (running) {
                serialMotorePref.setEnabled(false);
                serialPedalePref.setEnabled(false);
                serialScaricoPref.setEnabled(false);
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(getString(R.string.settings_category_blufi_key));
                // Each field is removed both from the top-level screen and from the blufi
                // category, so it disappears whichever of the two holds it in the XML.
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_mail)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_nome)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_cognome)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_via)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_citta)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_cap)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_tel)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_marcaauto)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_modelloauto)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_p1)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_p2)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_p3)));
                preferenceScreen.removePreference(getPreferenceManager().findPreference(getString(R.string.setting_p5)));
                preferenceCategory.removePreference(mailPref);
                preferenceCategory.removePreference(nomePref);
                preferenceCategory.removePreference(cognomePref);
                preferenceCategory.removePreference(viaPref);
                preferenceCategory.removePreference(cittaPref);
                preferenceCategory.removePreference(capPref);
                preferenceCategory.removePreference(telPref);
                preferenceCategory.removePreference(marcaPref);
                preferenceCategory.removePreference(modelloPref);
                preferenceCategory.removePreference(p1Pref);
                preferenceCategory.removePreference(p2Pref);
                preferenceCategory.removePreference(p3Pref);
                preferenceCategory.removePreference(p5Pref);
            } else {
                serialMotorePref.setEnabled(true);
                serialPedalePref.setEnabled(true);
                serialScaricoPref.setEnabled(true);
                mailPref.setSummary(MainActivity.settingMail);
                mailPref.setText(MainActivity.settingMail);
                nomePref.setSummary(MainActivity.settingName);
                nomePref.setText(MainActivity.settingName);
                cognomePref.setSummary(MainActivity.settingSurname);
                cognomePref.setText(MainActivity.settingSurname);
                viaPref.setSummary(MainActivity.settingAddress);
                viaPref.setText(MainActivity.settingAddress);
                cittaPref.setSummary(MainActivity.settingCity);
                cittaPref.setText(MainActivity.settingCity);
                capPref.setSummary(MainActivity.settingPostalCode);
                capPref.setText(MainActivity.settingPostalCode);
                telPref.setSummary(MainActivity.settingExtra);
                telPref.setText(MainActivity.settingExtra);
                marcaPref.setSummary(MainActivity.settingBrand);
                marcaPref.setText(MainActivity.settingBrand);
                modelloPref.setSummary(MainActivity.settingCarModel);
                modelloPref.setText(MainActivity.settingCarModel);
                p1Pref.setSummary(MainActivity.settingP1);
                p1Pref.setText(MainActivity.settingP1);
                p2Pref.setSummary(MainActivity.settingP2);
                p2Pref.setText(MainActivity.settingP2);
                p3Pref.setSummary(MainActivity.settingP3);
                p3Pref.setText(MainActivity.settingP3);
                p5Pref.setSummary(MainActivity.settingP5);
                p5Pref.setText(MainActivity.settingP5);
                // Listeners are registered only in this branch, so in running mode no edit reaches
                // onPreferenceChange.
                serialMotorePref.setOnPreferenceChangeListener(this);
                serialPedalePref.setOnPreferenceChangeListener(this);
                serialScaricoPref.setOnPreferenceChangeListener(this);
                mailPref.setOnPreferenceChangeListener(this);
                nomePref.setOnPreferenceChangeListener(this);
                cognomePref.setOnPreferenceChangeListener(this);
                viaPref.setOnPreferenceChangeListener(this);
                cittaPref.setOnPreferenceChangeListener(this);
                capPref.setOnPreferenceChangeListener(this);
                telPref.setOnPreferenceChangeListener(this);
                marcaPref.setOnPreferenceChangeListener(this);
                modelloPref.setOnPreferenceChangeListener(this);
                p1Pref.setOnPreferenceChangeListener(this);
                p2Pref.setOnPreferenceChangeListener(this);
                p3Pref.setOnPreferenceChangeListener(this);
                p5Pref.setOnPreferenceChangeListener(this);
            }
        }

        // Builds the "x.y.z" firmware version from the first three digits and
        // stores any values that differ from the saved ones.
        public static String firmwareVersion() {
            // The version comes from the decimal digits of frameLimit, which must have at least
            // three characters or charAt throws. For example, 123 gives "1.2.3", and 1234 also
            // gives "1.2.3" because only the first three digits are read.
            String version = Integer.toString(MainActivity.frameLimit);
            // Five bytes: the first three digits and the two dots between them.
            byte[] ver = new byte[5];
            ver[0] = (byte)version.charAt(0);
            ver[1] = '.';
            ver[2] = (byte)version.charAt(1);
            ver[3] = '.';
            ver[4] = (byte)version.charAt(2);

            // Reads the saved copies to compare against the MainActivity values below. This method
            // calls StartActivity.getInstance directly rather than using the fragment's static
            // field.
            String mode = (String) StartActivity.getInstance().getValue("", "settings_modello_motore");
            String modePedale = (String) StartActivity.getInstance().getValue("", "settings_modello_pedale");
            String modeScarico = (String) StartActivity.getInstance().getValue("", "settings_modello_scarico");
            String dataComp = (String) StartActivity.getInstance().getValue("", "settings_datacomp");
            String oraComp = (String) StartActivity.getInstance().getValue("", "settings_oracomp");
            String versione = (String) StartActivity.getInstance().getValue("", "settings_versione");
            String nomeMappa = (String) StartActivity.getInstance().getValue("", "settings_nomemappa");

            // The same rule is applied to each key in turn. If nothing is saved yet, the
            // MainActivity value is written as it is. If something is saved, the value is written
            // only when it is non-null and differs, ignoring case. For example, saved "ab" and
            // pending "AB" leave the store untouched.
            if (mode != null) {
                if (MainActivity.getInstance().motorPendingSerial != null && !MainActivity.getInstance().motorPendingSerial.equalsIgnoreCase(mode))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().motorPendingSerial, "settings_modello_motore");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().motorPendingSerial, "settings_modello_motore");
            }

            if (modePedale != null) {
                if (MainActivity.getInstance().pedalPendingSerial != null && !MainActivity.getInstance().pedalPendingSerial.equalsIgnoreCase(modePedale))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().pedalPendingSerial, "settings_modello_pedale");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().pedalPendingSerial, "settings_modello_pedale");
            }

            if (modeScarico != null) {
                if (MainActivity.getInstance().scaricoPendingSerial != null && !MainActivity.getInstance().scaricoPendingSerial.equalsIgnoreCase(modeScarico))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().scaricoPendingSerial, "settings_modello_scarico");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().scaricoPendingSerial, "settings_modello_scarico");
            }

            if (dataComp != null) {
                if (MainActivity.getInstance().settingReserveOne != null && !MainActivity.getInstance().settingReserveOne.equalsIgnoreCase(dataComp))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveOne, "settings_datacomp");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveOne, "settings_datacomp");
            }

            if (oraComp != null) {
                if (MainActivity.getInstance().settingReserveTwo != null && !MainActivity.getInstance().settingReserveTwo.equalsIgnoreCase(oraComp))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveTwo, "settings_oracomp");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveTwo, "settings_oracomp");
            }

            if (versione == null || !ver.toString().equalsIgnoreCase(versione)) {
                // The saved version is replaced by the dotted string built above, which is the
                // value this method returns.
                StartActivity.getInstance().setValue(new String(ver), "settings_versione");
            }
            // The map name follows the same save-if-changed rule, using settingReserveThree, which
            // is not loaded in onCreate.
            if (nomeMappa != null) {
                if (MainActivity.getInstance().settingReserveThree != null && !MainActivity.getInstance().settingReserveThree.equalsIgnoreCase(nomeMappa))
                    StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveThree, "settings_nomemappa");
            } else {
                StartActivity.getInstance().setValue(MainActivity.getInstance().settingReserveThree, "settings_nomemappa");
            }

            // A new String from the bytes, so the caller gets text such as "1.2.3" built from the
            // five characters.
            return new String(ver);
        }

        /**
         * Each branch updates the summary so it shows the new text at once, then stores it under
         * the same key that onCreate reads. The cast assumes EditTextPreference values, which are
         * Strings.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference == serialMotorePref) {
                String serialMotore = (String) newValue;
                serialMotorePref.setSummary(serialMotore);
                startActivity.setValue(serialMotore, "settings_serialnum_motore");
            } else if (preference == serialPedalePref) {
                String serialPedale = (String) newValue;
                serialPedalePref.setSummary(serialPedale);
                startActivity.setValue(serialPedale, "settings_serialnum_pedale");
            } else if (preference == serialScaricoPref) {
                String serialScarico = (String) newValue;
                serialScaricoPref.setSummary(serialScarico);
                startActivity.setValue(serialScarico, "settings_serialnum_scarico");
            } else if (preference == mailPref) {
                String mail = (String) newValue;
                mailPref.setSummary(mail);
                startActivity.setValue(mail, "setting_mail");
            } else if (preference == nomePref) {
                String nome = (String) newValue;
                nomePref.setSummary(nome);
                startActivity.setValue(nome, "settings_nome");
            } else if (preference == cognomePref) {
                String cognome = (String) newValue;
                cognomePref.setSummary(cognome);
                startActivity.setValue(cognome, "settings_cognome");
            } else if (preference == viaPref) {
                String via = (String) newValue;
                viaPref.setSummary(via);
                startActivity.setValue(via, "settings_via");
            } else if (preference == cittaPref) {
                String citta = (String) newValue;
                cittaPref.setSummary(citta);
                startActivity.setValue(citta, "settings_citta");
            } else if (preference == capPref) {
                String cap = (String) newValue;
                capPref.setSummary(cap);
                startActivity.setValue(cap, "settings_cap");
            } else if (preference == telPref) {
                String telefono = (String) newValue;
                telPref.setSummary(telefono);
                startActivity.setValue(telefono, "settings_tel");
            } else if (preference == marcaPref) {
                String marca = (String) newValue;
                marcaPref.setSummary(marca);
                startActivity.setValue(marca, "settings_marca");
            } else if (preference == modelloPref) {
                String modello = (String) newValue;
                modelloPref.setSummary(modello);
                startActivity.setValue(modello, "settings_modauto");
            } else if (preference == p1Pref) {
                String p1 = (String) newValue;
                p1Pref.setSummary(p1);
                startActivity.setValue(p1, "settings_p1");
            } else if (preference == p2Pref) {
                String p2 = (String) newValue;
                p2Pref.setSummary(p2);
                startActivity.setValue(p2, "settings_p2");
            } else if (preference == p3Pref) {
                String p3 = (String) newValue;
                p3Pref.setSummary(p3);
                startActivity.setValue(p3, "settings_p3");
            } else if (preference == p5Pref) {
                String p5 = (String) newValue;
                p5Pref.setSummary(p5);
                startActivity.setValue(p5, "settings_p5");
            } else {
                // Any preference not matched above is rejected, so its displayed value does not
                // change.
                return false;
            }

            // Returning true lets the field take newValue, so its edit dialog opens with it. The
            // fields are not persistent: the only stored copy is the one written by setValue above.
            return true;
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Any pause, not only the back or up action, ends the screen. The caller receives RESULT_OK
     * with a result extra of 0, and the activity is finished before it can resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Intent i = new Intent();
        i.putExtra("result", 0);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}

// The start command's host: it stands in for the phone and its user. Under Robolectric it gives
// the app what a phone gives (Bluetooth LE on, the permission granted, WorkManager started as its
// manifest provider would, the stand-in unit of -Dcentralina in range), starts the launcher, plays
// the user's steps of -Dpassi, and after each prints the views on screen and saves a screenshot.
// Run it as the README says; `mvn test` does not pick it up.
package centralina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.app.StartActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Avvio {
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    int screen = 0;

    @Test
    public void avvia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String kind = System.getProperty("centralina", "gt1");
        Centralina unit = (Centralina) Centralina.class.getMethod(kind).invoke(null);
        unit.install(app);
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        System.out.println("Centralina " + kind + " in linea, seriale " + unit.serial);
        stack.push(Robolectric.buildActivity(StartActivity.class).setup());
        settle();
        for (String step : System.getProperty("passi", "").split(";")) {
            String[] words = step.trim().split(" +");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (words[0].equals("tocca")) {
                tap(find(words[1]));
            } else if (words[0].equals("scrivi")) {
                // The user taps the field, types, and confirms.
                PreferenceFragment fragment = (PreferenceFragment) top().getFragmentManager().findFragmentById(R.id.frame);
                fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, words[1]), 0);
                EditTextPreference preference = (EditTextPreference) fragment.findPreference(words[1]);
                preference.getEditText().setText(words.length > 2 ? words[2] : "");
                ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (words[0].equals("indietro")) {
                top().onBackPressed();
            } else if (words[0].equals("menu")) {
                // The drawer's item, as a tap on it in the open drawer.
                ((NavigationView) top().findViewById(R.id.nav_view)).getMenu()
                        .performIdentifierAction(top().getResources().getIdentifier(words[1], "id", "caltavia.com.pkmap"), 0);
            } else if (words[0].equals("stacca")) {
                unit.dropLink();
            }
            settle();
        }
    }

    Activity top() {
        return stack.peek().get();
    }

    /** The view of that id name in the dialog on top, or else in the activity. */
    View find(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "caltavia.com.pkmap");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    /** A finger down and up in the middle of the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static int indexOf(PreferenceFragment fragment, String key) {
        android.widget.ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new IllegalArgumentException(key);
    }

    /**
     * Lets the app run for a few seconds as the activity manager would: a started activity comes
     * on top, a finished one goes and the one below comes back. Then shows the screen.
     */
    void settle() throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (!top().isFinishing()) {
                    stack.peek().pause().stop();
                }
                stack.push(Robolectric.buildActivity(type, next).setup());
            }
            if (top().isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop();
                while (stack.size() > 1 && top().isFinishing()) {
                    stack.pop();
                }
                stack.peek().restart().resume();
            }
            Thread.sleep(20);
        }
        show();
    }

    void show() throws Exception {
        Activity activity = top();
        System.out.println("Schermata " + (++screen) + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (chiusa)" : ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            System.out.println("  Finestra di dialogo:");
            print(view, "    ");
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        String file = "target/avvio-" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  Immagine: " + file);
    }

    /** Every shown view that has an id or a text, with what it draws. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Resources res = view.getResources();
        String line = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? res.getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText().toString().replace('\n', ' ') + "\"";
        }
        int drawn = 0;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            drawn = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        } else if (view.getBackground() != null) {
            drawn = shadowOf(view.getBackground()).getCreatedFromResId();
        }
        if (!line.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + line.trim()
                    + (drawn > 0 ? " [" + res.getResourceEntryName(drawn) + "]" : "")
                    + (view.isEnabled() ? "" : " (disattivo)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

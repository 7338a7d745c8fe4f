/*
 * Robolectric tests of the push service. One test feeds messages to onMessageReceived and checks
 * the posted notifications and the jobs tagged with MyWorker's class name. The other feeds a token
 * to onNewToken and checks that the token lands both in the app's settings and as Token.txt on a
 * local FTP server. ftpServer must run before any code that uploads, since it starts that server
 * and only then publishes its address, port and login as pkmap.ftp.* system properties. Nothing in
 * this class clears those properties afterwards.
 */
package caltavia.com.pkmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import caltavia.com.pkmap.app.StartActivity;
import caltavia.com.pkmap.ui.FirebaseMessagingService;
import caltavia.com.pkmap.ui.MyWorker;

/**
 * Push messages, and the token they bring going to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * An FTP server on this machine, where the app's uploads go through the pkmap.ftp settings,
     * with its files under root.
     */
    static FtpServer ftpServer(File root) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Loopback with port 0 lets the system choose a free port, so parallel runs do not clash;
        // the real number is only known once the server is started.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("pkmap");
        user.setPassword("prova");
        user.setHomeDirectory(root.getAbsolutePath());
        // A BaseUser gets no write right unless it is given here, and without it every upload to
        // this server would be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        // The port is read back only after start, because with port 0 the listener learns its
        // bound port when it binds.
        server.start();
        System.setProperty("pkmap.ftp.server", "127.0.0.1");
        // The listener added above under "default" is looked up again, since that is the object
        // that holds the bound port.
        System.setProperty("pkmap.ftp.port", Integer.toString(factory.getListener("default").getPort()));
        System.setProperty("pkmap.ftp.user", "pkmap");
        System.setProperty("pkmap.ftp.password", "prova");
        return server;
    }

    @Test
    public void messageShowsItsNotificationAndAggiornaQueuesTheWorker() throws Exception {
        // WorkManager is initialised through androidx.startup before the service can enqueue
        // anything, because WorkManager.getInstance fails on an uninitialised WorkManager.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // The message carries both a notification with a title and body and a data entry "message"
        // = "aggiorna"; the test expects the body to be shown and one job to be queued.
        service.onMessageReceived(new RemoteMessage("server", "0:1", "push", Collections.singletonMap("message", "aggiorna"),
                new RemoteMessage.Notification("Titolo", "Nuove mappe")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The shown text is read from the notification extras under android.text, the key behind
        // Notification.EXTRA_TEXT.
        assertEquals("Nuove mappe", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(MyWorker.class.getName()).get();
        assertEquals(1, work.size());

        // A data-only message shows the app's own notification and queues nothing.
        service.onMessageReceived(new RemoteMessage("server", "0:2", "push", Collections.singletonMap("message", "ciao"), null));
        assertEquals("channel_id", shadowOf(manager).getAllNotifications().get(0).getChannelId());
        // The count is still 1 after the "ciao" message, which is how the test proves that a
        // data-only message queued no further job.
        assertEquals(1, WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag(MyWorker.class.getName()).get().size());
    }

    @Test
    public void newTokenIsStoredAndSent() throws Exception {
        // A fresh temporary folder serves as the FTP root, so a Token.txt left by another run
        // cannot satisfy the check.
        File root = Files.createTempDirectory("ftp").toFile();
        FtpServer server = ftpServer(root);
        try {
            // StartActivity is set up first because the stored token is read back through
            // StartActivity.getInstance().
            Robolectric.buildActivity(StartActivity.class).setup();
            // No unit connected since the start: the token goes to the server's folder.
            caltavia.com.pkmap.ui.MainActivity.activeSerial = null;
            FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
            service.onNewToken("tok123");
            assertEquals("tok123", StartActivity.getInstance().getValue("", "settings_token"));
            File token = new File(root, "Token.txt");
            // Waits up to 200 rounds of 50 ms, about 10 seconds, for the upload. Each round also
            // runs the tasks queued on Robolectric's paused main looper, which would not run while
            // the test thread only sleeps.
            for (int i = 0; i < 200 && !token.exists(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // If the file never appeared, this read throws and fails the test instead of comparing
            // text.
            assertEquals("tok123", new String(Files.readAllBytes(token.toPath())));
        } finally {
            // The server is stopped in finally, so its port and threads are released even when an
            // assertion fails.
            server.stop();
        }
    }
}

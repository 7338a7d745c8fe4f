/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is stored and sent on.
 * Each incoming message is logged and turned into system notifications that open MainActivity. A
 * data payload whose "message" value is "aggiorna" also enqueues a one-time MyWorker job. Messages
 * with a notification payload get a plain notification on the channel named in resources.
 * showCustomNotification builds a richer one on its own "channel_id" channel, with a picture
 * downloaded from the "picture_url" data key when one is given. Both paths post with notification
 * ID 0, so each new notification replaces the one before.
 */
package caltavia.com.pkmap.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import app.usb.SendTokenTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import caltavia.com.pkmap.R;
import caltavia.com.pkmap.app.StartActivity;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";

    @Override
    public void onNewToken(String token) {
        // StartActivity.getInstance() must be non-null here; otherwise the token is neither stored
        // under "settings_token" nor handed to SendTokenTask.
        StartActivity.getInstance().setValue(token, "settings_token");
        new SendTokenTask().execute(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.i(TAG, "Message data payload: " + remoteMessage.getData());
            remoteMessage.getMessageType();
            String msg = remoteMessage.getData().get("message");

            // The literal comes first, so a data payload without a "message" key (msg null) falls
            // to the log branch instead of throwing. The match ignores case, so "AGGIORNA" also
            // starts the work.
            if ("aggiorna".equalsIgnoreCase(msg)) {
                // P1=Start is passed as the worker's input data; MyWorker does not read it.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("P1", "Start");
                OneTimeWorkRequest uploadWorkRequest =
                        new OneTimeWorkRequest.Builder(MyWorker.class)
                                .setInputData(new Data.Builder().putAll(params).build())
                                .build();

                // getInstance() without a context uses the default WorkManager, which must already
                // be initialised. The request runs once and is not chained to other work.
                WorkManager
                        .getInstance()
                        .beginWith(uploadWorkRequest)
                        .enqueue();
            } else Log.i(TAG, "Short lived task is done.");

            // This runs for every data message. A message carrying both payloads is shown here and
            // then again by the plain notification below. Both use ID 0, so the later post
            // replaces this one.
            RemoteMessage.Notification mN = remoteMessage.getNotification();

            showCustomNotification(mN, remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String messageBody = remoteMessage.getNotification().getBody();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TOP closes any activities above an existing MainActivity in the task rather
            // than stacking another copy. FLAG_ONE_SHOT lets the PendingIntent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            // On Android 8 and later the channel's sound is played instead of the sound set on the
            // builder.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.fcm_message))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose ID already exists does not change its importance or sound,
            // so these values only count the first time this ID is registered.
            notificationManager.createNotificationChannel(channel);

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        } else {
            // Reached only when there is no notification payload, so mN is always null here. The
            // data map is passed on for its picture_url.
            RemoteMessage.Notification mN = remoteMessage.getNotification();
            Map<String, String> mD = remoteMessage.getData();

            Log.i(TAG, "Message data: " + mD);
            showCustomNotification(mN, mD);
        }
    }

    /**
     * Builds a notification that opens MainActivity on the fixed "channel_id" channel. It has a
     * red accent and lights, default vibration and sound, and a big-picture style when the data
     * map has a non-empty picture_url. mD must not be null, since its get is called without a
     * check.
     */
    public void showCustomNotification(RemoteMessage.Notification mN, Map<String, String> mD) {
        // A data-only message brings no notification payload: it shows without title and text.
        String title = mN != null ? mN.getTitle() : null;
        String body = mN != null ? mN.getBody() : null;
        Bitmap notificationLargeIconBitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent for request code 0 and replaces its
        // extras, unlike the one-shot intent used in onMessageReceived.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder1 = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        // Content info, large icon, color and led
        notificationBuilder1.setContentInfo(title);
        notificationBuilder1.setLargeIcon(notificationLargeIconBitmap1);
        notificationBuilder1.setColor(Color.RED);
        // Red LED blinking 1000 ms on and 300 ms off, on devices that honour builder light
        // settings.
        notificationBuilder1.setLights(Color.RED, 1000, 300);
        notificationBuilder1.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder1.setSmallIcon(R.mipmap.ic_launcher);

        try {
            // The picture is fetched on the calling thread before the notification is posted, so a
            // slow server delays it. An IOException leaves the builder without a style, and the
            // notification still goes out with text only.
            String pictureUrl = mD.get("picture_url");
            if (pictureUrl != null && !"".equals(pictureUrl)) {
                URL url = new URL(pictureUrl);
                InputStream pictureStream = url.openConnection().getInputStream();
                // decodeStream returns null when the bytes are not an image, and the style then
                // receives that null bitmap.
                Bitmap bigPicture = BitmapFactory.decodeStream(pictureStream);
                pictureStream.close();

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bigPicture);
                // The summary text appears under the picture in the expanded view, so the body
                // stays visible there.
                bigPictureStyle.setSummaryText(body);

                notificationBuilder1.setStyle(bigPictureStyle);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        NotificationManager notificationManager1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This ID must match the "channel_id" given to the builder above. As with any channel, its
        // sound, lights and vibration settings stick from the first creation on.
        NotificationChannel channel = new NotificationChannel("channel_id",
                "channel_name",
                NotificationManager.IMPORTANCE_DEFAULT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        channel.setDescription("channel description");
        channel.setSound(soundUri, audioAttributes);
        channel.setShowBadge(true);
        channel.canShowBadge();
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate 200,
        // wait 300, vibrate 400, wait 500.
        channel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500 });
        notificationManager1.createNotificationChannel(channel);

        // Issue the notification
        notificationManager1.notify(0 /* ID of notification */, notificationBuilder1.build());
    }
}

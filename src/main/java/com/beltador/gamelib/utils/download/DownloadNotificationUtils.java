/*
 * Builds and posts the download notifications: a progress notification, a completed notification,
 * a network-pause notice and a plain foreground notice, all on one low-importance channel. Texts
 * come from the static fields set by init when those are non-empty, otherwise from string
 * resources looked up by name through ResourceHelper. Every post and cancel uses the single id
 * from getNotificationId, so each new notification replaces the one shown before, including the
 * foreground notification that DownloadService holds. On Android O and later,
 * createNotificationChannel must have run before anything here can appear, and
 * DownloadService.onCreate calls it first.
 */
package com.beltador.gamelib.utils.download;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.ResourceHelper;

import java.util.Locale;

public class DownloadNotificationUtils {
    public static final String NOTIFICATION_CHANNEL_ID = "pcsdk_download_service_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "download service";
    /**
     * These four overrides stay null until init runs; a null or empty value makes the matching
     * getter fall back to its string resource.
     */
    public static String downloadingTitle;
    public static String downloadingBody;
    public static String completedTitle;
    public static String completedBody;

    /**
     * All four fields are replaced together, so passing null for one text reverts only that text
     * to its resource default; notifications already shown are not updated.
     */
    public static void init(String downloadingTitle, String downloadingBody, String completedTitle, String completedBody) {
        DownloadNotificationUtils.downloadingTitle = downloadingTitle;
        DownloadNotificationUtils.downloadingBody = downloadingBody;
        DownloadNotificationUtils.completedTitle = completedTitle;
        DownloadNotificationUtils.completedBody = completedBody;
    }

    public static String getDownloadingTitle(Context context) {
        if (!TextUtils.isEmpty(downloadingTitle)) {
            return downloadingTitle;
        }
        return ResourceHelper.getString(context, "pcsdk_download_progress_title");
    }

    /**
     * A custom body is returned as is, with no progress in it. Only the resource text is
     * formatted, with progress plus a percent sign as its single argument, so 42 becomes "42%".
     */
    public static String getDownloadingBody(Context context, int progress) {
        if (!TextUtils.isEmpty(downloadingBody)) {
            return downloadingBody;
        }
        String content = ResourceHelper.getString(context, "pcsdk_download_progress_content");
        return String.format(Locale.CHINA, content, progress + "%");
    }

    /**
     * Fixed id used by every post, cancel and startForeground call in this package, which is why
     * the completed notice overwrites the progress one instead of stacking beside it.
     */
    public static int getNotificationId() {
        return 1001;
    }

    public static void cancel(@NonNull Context context) {
        //获取NotificationManager实例
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManger == null) {
            return;
        }
        notificationManger.cancel(getNotificationId());
    }

    /**
     * Posts directly rather than through the service; a small icon that resolves to 0 falls back
     * to the system arrow icon in createNotification.
     */
    public static void notifyProgress(@NonNull Context context, int progress) {
        PGLog.d("notifyProgress " + progress);
        notify(context, getDownloadingTitle(context), getDownloadingBody(context, progress), ResourceHelper.getDrawableId(context, "beltador_download_service_small_icon"), progress);
    }

    public static Notification createCompletedNotification(@NonNull Context context) {
        return createNotification(context,
                TextUtils.isEmpty(completedTitle) ? ResourceHelper.getString(context, "beltador_download_service_notification_completed_title") : completedTitle,
                TextUtils.isEmpty(completedBody) ? ResourceHelper.getString(context, "beltador_download_service_notification_completed_content") : completedBody,
                ResourceHelper.getDrawableId(context, "beltador_download_service_small_icon"),
                -1);
    }

    public static Notification createProgressNotification(@NonNull Context context) {
        return createProgressNotification(context, 0);
    }

    /**
     * Unlike createNotification, this adds no tap intent, no auto-cancel and no progress bar, and
     * it always uses the compat builder.
     */
    public static Notification buildForegroundNotification(@NonNull Context context) {
        String title = ResourceHelper.getString(context, "beltador_download_service_foreground_notification_title");
        String content = ResourceHelper.getString(context, "beltador_download_service_foreground_notification_content");
        @DrawableRes int icon = ResourceHelper.getDrawableId(context, "beltador_download_service_small_icon");
        @DrawableRes int defaultIcon = android.R.drawable.arrow_down_float;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon == 0 ? defaultIcon : icon);
        return builder.build();
    }

    /**
     * progress is not clamped here; createNotification draws a bar for any value of 0 or more
     * against a maximum of 100.
     */
    public static Notification createProgressNotification(Context context, int progress) {
        return createNotification(context,
                getDownloadingTitle(context),
                getDownloadingBody(context, progress),
                ResourceHelper.getDrawableId(context, "beltador_download_service_small_icon"),
                progress);
    }

    /**
     * Uses the same texts as createCompletedNotification but posts them; the four-argument notify
     * passes -1, so no bar is shown.
     */
    public static void notifyCompleted(@NonNull Context context) {
        String contentTitle = TextUtils.isEmpty(completedTitle) ? ResourceHelper.getString(context, "beltador_download_service_notification_completed_title") : completedTitle;
        String contentBody = TextUtils.isEmpty(completedBody) ? ResourceHelper.getString(context, "beltador_download_service_notification_completed_content") : completedBody;
        notify(context,
                contentTitle,
                contentBody,
                ResourceHelper.getDrawableId(context, "beltador_download_service_small_icon"));
    }

    /**
     * Takes the application from PCSDK instead of a caller's context; its texts come only from
     * resources and ignore init.
     */
    public static void notifyPauseBecauseNetwork() {
        Application application = PCSDK.getInstance().getApplication();
        notify(application,
                ResourceHelper.getString(application, "pcsdk_download_pause_without_wifi_notification_title"),
                ResourceHelper.getString(application, "pcsdk_download_pause_without_wifi_notification_content"),
                ResourceHelper.getDrawableId(application, "beltador_download_service_small_icon"));

    }

    /**
     * Creates the channel only when it is missing, so calls after the first do nothing; below O
     * there are no channels and only the manager is fetched. IMPORTANCE_LOW keeps repeated
     * progress updates silent.
     */
    public static void createNotificationChannel(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            PGLog.d("create notification channel");
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shared builder behind every notification here: a tap opens the app's launch activity, the
     * notification is removed when tapped, and setOnlyAlertOnce stops repeated posts under the
     * same id from alerting again. A negative progress means no bar; 0 or more draws a determinate
     * bar out of 100, so 37 shows a bit over a third full.
     */
    public static Notification createNotification(@NonNull Context context,
                                                  String title,
                                                  String text,
                                                  @DrawableRes int icon,
                                                  int progress) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; FLAG_UPDATE_CURRENT reuses the one intent for request code 0 and refreshes its
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        @DrawableRes int defaultIcon = android.R.drawable.arrow_down_float;
        // From O the platform builder is used with the channel id; older releases take the compat
        // path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon == 0 ? defaultIcon : icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);
            if (progress >= 0) {
                builder.setProgress(100, progress, false);
            }
            // FOREGROUND_SERVICE_IMMEDIATE makes the system show the notification at once when it
            // backs startForeground, instead of deferring it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            return builder.build();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon == 0 ? defaultIcon : icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }

    @SuppressLint("MissingPermission")
    public static void notify(@NonNull Context context, String title, String text, @DrawableRes int icon) {
        notify(context, title, text, icon, -1);
    }

    @SuppressLint("MissingPermission")
    public static void notify(@NonNull Context context, String title, String text, @DrawableRes int icon, int progress) {
        //获取NotificationManager实例
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no NotificationManager the post is skipped silently.
        if (notificationManger == null) {
            return;
        }
        notificationManger.notify(getNotificationId(), createNotification(context, title, text, icon, progress));
    }
}

/*
 * Warns the user when the key is no longer connected and keeps a foreground service running while
 * the key is watched. ring posts a high-importance alarm notification with two buttons whose
 * broadcasts reach Actions. Actions dismisses the alarm and, for the pause button, stores a time
 * one hour ahead under PREF_PAUSED_UNTIL. Watch posts the ongoing low-importance notification that
 * keeps the service in the foreground; startWatch starts it only when the alarm is enabled in
 * preferences, and stopWatch stops it. Every notification path goes through manager, which creates
 * both channels before anything is posted.
 */
package lu.md.keybridge;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Alarme "cle oubliee" : notification quand la cle n'est plus connectee,
// et service de premier plan pour la surveillance.
final class KeyAlarm {

    /**
     * Preference keys read by enabled and pausedUntil from the private "md_keybridge" file.
     */
    static final String PREF_ENABLED = "alarm_enabled";
    static final String PREF_PAUSED_UNTIL = "alarm_paused_until";

    private static final String CHANNEL_ALARM = "cle_oubliee";
    private static final String CHANNEL_WATCH = "surveillance";
    /**
     * Separate ids let the alarm be cancelled without touching the watch notification.
     */
    private static final int ID_ALARM = 7101;
    private static final int ID_WATCH = 7102;
    private static final String ACTION_REMOVED = "lu.md.keybridge.alarm.REMOVED";
    private static final String ACTION_PAUSE = "lu.md.keybridge.alarm.PAUSE";

    static final String TEXT =
            "La clé n'est plus connectée : l'avez-vous oubliée dans l'ordinateur ?";

    private KeyAlarm() {
    }

    static SharedPreferences prefs(Context context) {
        // The receiver and the service read their settings through this same private file.
        return context.getSharedPreferences("md_keybridge", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(PREF_ENABLED, false);
    }

    static long pausedUntil(Context context) {
        // Returns 0 when no pause was ever stored.
        return prefs(context).getLong(PREF_PAUSED_UNTIL, 0);
    }

    static boolean notificationsAllowed(Context context) {
        // Below API 33 posting needs no runtime permission, so only newer systems check
        // POST_NOTIFICATIONS.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static NotificationManager manager(Context context) {
        // Channels are created on every call; creating an existing channel again keeps the user's
        // settings, and a channel must exist before notify or startForeground uses its id.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALARM,
                "Clé oubliée", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel watch = new NotificationChannel(CHANNEL_WATCH,
                "Surveillance de la clé", NotificationManager.IMPORTANCE_MIN);
        watch.setShowBadge(false);
        manager.createNotificationChannel(watch);
        return manager;
    }

    private static PendingIntent openApp(Context context) {
        // SINGLE_TOP brings back an activity already on top instead of stacking another; IMMUTABLE
        // stops the receiving side from filling in the intent.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Action action(Context context, String label, String action, int code) {
        // The broadcast targets Actions explicitly; the action string is what onReceive tests, and
        // each button also gets its own request code.
        Intent intent = new Intent(context, Actions.class).setAction(action);
        PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, label, pending).build();
    }

    // Notification d'alarme avec les actions "Je l'ai retiree" et "Pause 1 h".
    static void ring(Context context) {
        // Without permission the alarm is skipped silently.
        if (!notificationsAllowed(context)) {
            return;
        }
        Notification notification = new Notification.Builder(context, CHANNEL_ALARM)
                .setSmallIcon(R.drawable.ic_bluetooth_disabled)
                .setContentTitle("MD's KeyBridge")
                .setContentText(TEXT)
                .setStyle(new Notification.BigTextStyle().bigText(TEXT))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .addAction(action(context, "Je l'ai retirée", ACTION_REMOVED, 1))
                .addAction(action(context, "Pause 1 h", ACTION_PAUSE, 2))
                .build();
        // Reusing ID_ALARM replaces any alarm still shown rather than stacking several.
        manager(context).notify(ID_ALARM, notification);
    }

    static void clear(Context context) {
        manager(context).cancel(ID_ALARM);
    }

    // "Je l'ai retiree" / "Pause 1 h" depuis la notification.
    public static final class Actions extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One hour after the tap; the other action only dismisses.
            if (ACTION_PAUSE.equals(intent.getAction())) {
                prefs(context).edit()
                        .putLong(PREF_PAUSED_UNTIL, System.currentTimeMillis() + AlarmRule.PAUSE_MS).apply();
            }
            // Both buttons dismiss the alarm; auto-cancel only covers taps on the notification
            // body.
            clear(context);
        }
    }

    // Service de premier plan pendant la surveillance de la cle.
    public static final class Watch extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification notification = new Notification.Builder(this, CHANNEL_WATCH)
                    .setSmallIcon(R.drawable.ic_bluetooth_connected)
                    .setContentTitle("Clé surveillée")
                    .setContentText("Alarme « clé oubliée » active.")
                    .setContentIntent(openApp(this))
                    .setOngoing(true)
                    .build();
            // Makes sure the watch channel exists before startForeground posts to it.
            manager(this);
            try {
                // From API 29 the service declares the connected-device type; if the system
                // refuses the foreground start, the service stops itself instead of running
                // without its notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(ID_WATCH, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                } else {
                    startForeground(ID_WATCH, notification);
                }
            } catch (RuntimeException error) {
                stopSelf();
            }
            // The system does not recreate the service after killing it, so startWatch has to be
            // called again.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Started only, never bound.
            return null;
        }
    }

    // Demarrer/arreter la surveillance.
    static void startWatch(Activity activity) {
        // A disabled alarm means no service is started.
        if (!enabled(activity)) {
            return;
        }
        try {
            activity.startForegroundService(new Intent(activity, Watch.class));
        } catch (RuntimeException ignored) {
            // Android peut refuser le demarrage du service de premier plan.
        }
    }

    static void stopWatch(Context context) {
        context.stopService(new Intent(context, Watch.class));
    }
}

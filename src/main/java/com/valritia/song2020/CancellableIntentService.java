package com.valritia.song2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The shared part of the audio cache's background services, each named
 * "com.valritia.song2020." + name. A name + ".action.CANCEL" request is handled on the main thread
 * in onStartCommand: it sets cancelled, which the running work checks, and stops the service, so
 * queued requests are dropped. Answers are local broadcasts named name + ".broadcast." + outcome
 * that echo the request's extras. A service started in the foreground calls startForeground on
 * the "audio_cache" channel for each request and leaves the foreground once it is handled.
 */
abstract class CancellableIntentService extends IntentService {
    private final String prefix;
    private final boolean foreground;
    volatile boolean cancelled;

    CancellableIntentService(final String name, final boolean foreground) {
        super(name);
        prefix = "com.valritia.song2020." + name;
        this.foreground = foreground;
    }

    abstract void handle(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && (prefix + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        } else if (foreground) {
            startForeground(prefix.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && !(prefix + ".action.CANCEL").equals(intent.getAction())) {
            handle(intent);
            if (foreground) {
                stopForeground(true);
            }
        }
    }

    final void answer(final String outcome, final Intent request) {
        final Intent intent = new Intent(prefix + ".broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

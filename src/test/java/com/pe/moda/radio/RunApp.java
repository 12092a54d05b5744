package com.pe.moda.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.pe.moda.radio.Service.RadioService;
import com.pe.moda.radio.Service.RadioServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app with Robolectric as its host: `mvn -B test -Dtest=RunApp`. It does the host's part
 * only: it launches MainActivity, hands each intent that the app starts to one RadioService, runs
 * the main looper and prints what the user would see, then taps and swipes the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private Application app;
    private ActivityController<MainActivity> activity;
    private ServiceController<RadioService> service;

    @Test
    public void run() throws PendingIntent.CanceledException {
        app = RuntimeEnvironment.getApplication();
        // The host has no network stream here: the media player is told what the stream holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        RadioServiceTest.listen(app, action -> System.out.println("  broadcast " + action));

        System.out.println("> launch");
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        runHost();

        System.out.println("> tap \"" + notification().actions[0].title + "\"");
        send(notification().actions[0].actionIntent);

        System.out.println("> swipe the notification away");
        send(notification().deleteIntent);
    }

    private Notification notification() {
        return shadowOf(service.get().notificationManager).getNotification(24656);
    }

    private void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        runHost();
    }

    private void runHost() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RadioService.class).create();
            }
            System.out.println("  service <- " + next.getAction());
            service.withIntent(next).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.get().isFinishing() && !activity.get().isDestroyed()) {
                System.out.println("  activity finished");
                activity.destroy();
            }
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                System.out.println("  service stopped; notification: " + notification());
                return;
            }
        }
        Notification shown = notification();
        System.out.println("  notification: " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + shown.actions[0].title + "]");
    }
}

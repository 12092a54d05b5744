/*
 * Drives MainActivity through Robolectric in a single test. A plain launch must start RadioService
 * with StartPlayer, and a local "player.close" broadcast must finish the activity. Destroying that
 * finishing activity must start the service again with QuitHome. A launch that carries the
 * "notificationOpen" extra must start nothing.
 */
package com.pe.moda.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pe.moda.radio.Service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aLaunchStartsTheRadioAndFinishingQuitsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedService takes the oldest intent from the queue that startService fills, so
        // each call returns the next intent sent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("StartPlayer", start.getAction());
        assertEquals(RadioService.class.getName(), start.getComponent().getClassName());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("player.close"));
        // LocalBroadcastManager delivers on the main looper, so the receiver's finish() runs only
        // once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());

        // onDestroy now runs while isFinishing() is true, which is the case that sends QuitHome.
        controller.destroy();
        assertEquals("QuitHome", shadowOf(app).getNextStartedService().getAction());

        Intent open = new Intent(app, MainActivity.class).putExtra("notificationOpen", "openNotification");
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Both earlier intents were already taken from the queue, so null means this launch
        // started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

/*
 * Exercises RadioService under Robolectric by calling onStartCommand directly with action intents
 * and then idling the main looper, because player reports and local broadcasts arrive only through
 * posts on that looper. Static fields of RadioService and MainActivity carry state from test to
 * test, so setUp resets them before the service is created. Every MediaPlayer shadow and every
 * broadcast action is recorded in lists that the tests check. Focus changes are fed to the service
 * as the listener, and the tests then read the service intents that those changes start.
 */
package com.pe.moda.radio.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pe.moda.radio.MainActivity;
import com.pe.moda.radio.R;

import c.e.b.l;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private Application app;
    private RadioService service;
    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // These statics keep their values from earlier tests, so each one goes back to its
        // starting value before the service is created.
        RadioService.playerState = 0;
        RadioService.playMode = 1;
        RadioService.quitting = false;
        RadioService.isForeground = false;
        MainActivity.isPlaybackBlocked = false;
        // Every data source reports a duration of 3,600,000 ms and no preparation delay, so
        // prepareAsync completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Shadows are added in creation order, so mediaPlayers.get(0) is the first MediaPlayer
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));
        app = RuntimeEnvironment.getApplication();
        listen(app, broadcasts::add);
        // setupService creates the service but never destroys it, which is why the quit test calls
        // onDestroy itself.
        service = Robolectric.setupService(RadioService.class);
    }

    /** Hands the action of each broadcast that the app sends to the listener; RunApp prints them. */
    public static void listen(Context context, Consumer<String> listener) {
        // Only these five actions are caught; any other broadcast goes unrecorded.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"player.loading", "player.play", "player.stop", "player.close", "player.validateNumplay"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiver, Intent intent) {
                listener.accept(intent.getAction());
            }
        }, filter);
    }

    private void send(Intent intent) {
        // Calling onStartCommand directly leaves the started-service queue holding only intents
        // that the service starts itself.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(app, RadioService.class).setAction(action));
    }

    private void sendFromFocus(String action) {
        // Marks the intent the same way as the intents that the service starts on focus changes,
        // as the audio focus test reads them.
        send(new Intent(app, RadioService.class).setAction(action).putExtra("SetAudioManager", "focus"));
    }

    private Notification notification() {
        return shadowOf(service.notificationManager).getNotification(24656);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String action(Notification notification) {
        return notification.actions[0].title.toString();
    }

    private AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void focusChange(int change) {
        // Clearing first means the next getNextStartedService returns only what this focus change
        // started, or null.
        shadowOf(app).clearStartedServices();
        service.onAudioFocusChange(change);
    }

    @Test
    public void startPlaysASignedStreamInTheForeground() throws Exception {
        // Truncated to whole seconds so that it can bound the token's "iat", which is also in
        // seconds.
        long before = System.currentTimeMillis() / 1000L;
        send("StartPlayer");

        String url = service.player.k().getString("stream_url");
        // The JWT follows "tdtok=" (6 characters) and splits into header, payload and signature at
        // the dots.
        String[] token = url.substring(url.indexOf("tdtok=") + 6).split("\\.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(decoder.decode(token[0]), StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject(new String(decoder.decode(token[1]), StandardCharsets.UTF_8));
        assertEquals("JWT", header.getString("typ"));
        assertEquals("HS256", header.getString("alg"));
        assertEquals(app.getString(R.string.secretKeyId), header.getString("kid"));
        assertEquals("TdSdk", payload.getString("iss"));
        assertEquals("td", payload.getString("aud"));
        long iat = payload.getLong("iat");
        assertTrue(iat >= before && iat <= System.currentTimeMillis() / 1000L);
        assertTrue(payload.getBoolean("td-reg"));
        assertEquals(app.getString(R.string.userId), payload.getString("sub"));
        // Recomputes HMAC-SHA256 over "header.payload" with the secretKey resource and compares it
        // to the decoded signature.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getString(R.string.secretKey).getBytes(), "HmacSHA256"));
        byte[] expected = mac.doFinal((token[0] + "." + token[1]).getBytes());
        assertTrue(Arrays.equals(expected, decoder.decode(token[2])));

        assertEquals(2, RadioService.playerState);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayers.get(0).getState());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Te mueve!", text(foreground));
        assertEquals("Detener", action(foreground));
        // The order matters: loading comes from the connecting report and play from the playing
        // report.
        assertEquals(Arrays.asList("player.loading", "player.play"), broadcasts);
        // The service registered itself as the focus listener.
        assertSame(service, shadowOf(audioManager()).getLastAudioFocusRequest().listener);
    }

    @Test
    public void blockedPlaybackMakesNoPlayer() {
        MainActivity.isPlaybackBlocked = true;
        send("StartPlayer");

        assertNull(service.player);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void stopAndPlayAgainFromTheNotification() {
        send("StartPlayer");
        send("StopPlayer");

        // After a stop the test expects playMode 2 and playerState 3, and the notification button
        // reads "Escuchar".
        assertEquals(Integer.valueOf(2), RadioService.playMode);
        assertEquals(3, RadioService.playerState);
        assertEquals("Escuchar", action(notification()));
        assertEquals("player.stop", broadcasts.get(broadcasts.size() - 1));

        // getSavedIntent yields the intent behind the notification button, so sending it
        // reproduces a tap.
        send(shadowOf(notification().actions[0].actionIntent).getSavedIntent());

        assertEquals(Integer.valueOf(1), RadioService.playMode);
        assertEquals(2, RadioService.playerState);
        assertEquals("Detener", action(notification()));
        assertTrue(broadcasts.contains("player.validateNumplay"));
    }

    @Test
    public void swipingTheNotificationClosesThePlayerScreen() {
        send("StartPlayer");
        send(shadowOf(notification().deleteIntent).getSavedIntent());

        assertEquals("player.close", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void quitReleasesThePlayerAndLeavesNothingBehind() {
        send("StartPlayer");
        broadcasts.clear();
        send("QuitHome");

        assertNull(service.player);
        // Quitting ends playback without the "player.stop" broadcast that a user's stop sends.
        assertFalse(broadcasts.contains("player.stop"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayers.get(0).getState());

        service.onDestroy();
        // The notification and the focus request are both removed on destroy, not by the QuitHome
        // intent.
        assertNull(notification());
        assertSame(service, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void audioFocusFollowsTheUsersChoice() {
        send("StartPlayer");
        // A transient loss while playing makes the service start a StopPlayer intent marked
        // "focus", which the test then delivers.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("StopPlayer", stop.getAction());
        assertEquals("focus", stop.getStringExtra("SetAudioManager"));
        send(stop);
        assertEquals(3, RadioService.playerState);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss while already stopped starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Gaining focus after a focus-driven stop restarts playback with a marked StartPlayer.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("StartPlayer", restart.getAction());
        assertEquals("focus", restart.getStringExtra("SetAudioManager"));

        send("StopPlayer");
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a user's StopPlayer, regaining focus asks for nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // A focus-driven start keeps the user's stop.
        sendFromFocus("StartPlayer");
        assertEquals(Integer.valueOf(2), RadioService.playMode);
        assertEquals(3, RadioService.playerState);

        send("StartPlayer");
        RadioService.quitting = true;
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        // With quitting set, a focus loss starts no intent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void onlyTheNoNetworkErrorShowsConnecting() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, l.H reports connecting and then its no-network error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("StartPlayer");

        assertEquals(1, RadioService.playerState);
        assertEquals("Conectando...", text(notification()));
        assertEquals("Escuchar", action(notification()));
        // Both reports in the no-network case lead to a "player.loading" broadcast, and the state
        // stays 1.
        assertEquals(Arrays.asList("player.loading", "player.loading"), broadcasts);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        send("StartPlayer");
        broadcasts.clear();
        // MediaPlayer error 1 reaches the service as error code 1, which is not the no-network
        // code, so state, text and broadcasts stay unchanged.
        mediaPlayers.get(0).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, RadioService.playerState);
        assertEquals("Te mueve!", text(notification()));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aNewTokenReplacesThePlayerAndTheSameSourceKeepsIt() throws Exception {
        send("StartPlayer");
        l first = service.player;
        // The token's iat is in seconds: the next start falls in a later second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        send("StartPlayer");
        l second = service.player;
        assertNotSame(first, second);
        // The first player's MediaPlayer is released once it is replaced.
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayers.get(0).getState());
        send("StartPlayer");
        // A start within the same second builds equal settings, so the existing player is kept.
        assertSame(second, service.player);

        // Reports from the replaced player are dropped.
        first.M();
        // Idling delivers whatever STATE_STOPPED report the old player posted; state and button
        // still follow the second player.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, RadioService.playerState);
        assertEquals("Detener", action(notification()));
    }
}

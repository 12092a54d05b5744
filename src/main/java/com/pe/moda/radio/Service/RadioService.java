/*
 * Runs the radio stream as a started Android service that is driven by intent actions. StartPlayer
 * signs an HMAC-SHA256 token, appends it to the stream URL and creates or reuses a player.
 * StopPlayer stops it, closeSwep relays a close broadcast, and QuitHome tears everything down.
 * Player callbacks set the static playerState (1 connecting, 2 playing, 3 stopped), and that value
 * drives both the notification and the audio-focus handler. Focus changes never touch the player
 * directly; they send StartPlayer or StopPlayer back to this service with a "focus" extra, so
 * playMode keeps the user's last choice. The UI follows state through local broadcasts such as
 * player.play, player.stop and player.loading.
 */
package com.pe.moda.radio.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b.q.d.o;

import c.e.b.b_2;
import c.e.b.l;
import c.e.c.f_2;

import com.pe.moda.radio.MainActivity;
import com.pe.moda.radio.R;

import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own audio-focus listener and as the four b_2 listeners, which are registered on each
 * new player in onStartCommand.
 */
public class RadioService extends Service implements AudioManager.OnAudioFocusChangeListener, b_2.a_2, b_2.d_2, b_2.b_3, b_2.c_2 {

    public NotificationManager notificationManager;
    public AudioManager audioManager;
    public l player;
    /**
     * Static, so it outlives a single service instance; it starts at 0, and this class only ever
     * sets it to 1, 2 or 3.
     */
    public static int playerState;
    /**
     * 1 means the user wants playback and 2 means the user stopped it; only intents without the
     * SetAudioManager extra change it, so focus-driven stops leave it at 1.
     */
    public static Integer playMode = 1;
    /**
     * Set by QuitHome so that focus callbacks and the stop broadcast are suppressed during
     * teardown; reset in onDestroy because it is static.
     */
    public static boolean quitting = false;
    /**
     * True once startForeground has run in updateNotification; cleared only by QuitHome.
     */
    public static boolean isForeground;
    /**
     * Taken from the latest start intent; the two extras become "" when absent, never null.
     */
    public String action, audioManagerSource, notificationFlag;
    public Notification.Builder notificationBuilder;
    public o mediaManager;
    /**
     * Both intents are rebuilt on every updateNotification call.
     */
    public Intent stopIntent;
    public Intent startIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mediaManager = o.d(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // audioManager is assigned only by a user-started StartPlayer, so it can still be null
        // here; the exception is logged and super.onDestroy still runs.
        try {
            quitting = false;
            // 24656 is the single notification id used by every notify and startForeground call.
            notificationManager.cancel(24656);
            audioManager.abandonAudioFocus(this);
        } catch (Exception e) {
            Log.d("Service_Radio", e.toString());
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent pintent, int flags, final int startId) {
        // A null intent does nothing, and the default return value from Service is kept.
        if (pintent != null) {
            action = pintent.getAction();
            audioManagerSource = pintent.hasExtra("SetAudioManager") ? pintent.getStringExtra("SetAudioManager") : "";
            notificationFlag = pintent.hasExtra("playNotidicarionFlg") ? pintent.getStringExtra("playNotidicarionFlg") : "";
            // Actions not listed below fall through with no effect.
            switch (action) {
                case "StartPlayer":
                    // While the activity's isPlaybackBlocked flag is set, StartPlayer is ignored
                    // entirely.
                    if (!MainActivity.isPlaybackBlocked) {
                        // A start without the SetAudioManager extra comes from the user, so it
                        // resets playMode to 1. A focus-driven restart keeps playMode, and the
                        // check below lets it proceed only if the user had not stopped.
                        if (audioManagerSource == "" || audioManagerSource == null) {
                            playMode = 1;
                        }
                        if (playMode.equals(1)) {
                            // The finished token is appended as the last query value, after
                            // tdtok=.
                            StringBuilder streamUrlBuilder = new StringBuilder("https://playerservices.streamtheworld.com/api/livestream-redirect/CRP_MODAAC_TOKEN.aac?csegid=30011&dist=30011&tdtok=");
                            // All three values come from string resources; an empty secretKeyId
                            // omits the kid header field, and an empty userId omits the sub claim.
                            String secretKey = this.getString(R.string.secretKey);
                            String secretKeyId = this.getString(R.string.secretKeyId);
                            String userId = this.getString(R.string.userId);

                            // Build and sign an HS256 JWT that is appended to the stream URL as token
                            String jwtHeader = (!TextUtils.isEmpty(secretKeyId)
                                    ? "{\"typ\":\"JWT\",\"alg\":\"HS256\",\"kid\":\"" + secretKeyId + "\""
                                    : "{\"typ\":\"JWT\",\"alg\":\"HS256\"") + "}";
                            JSONObject jwtPayload = new JSONObject();
                            try {
                                jwtPayload.put("iss", "TdSdk");
                                jwtPayload.put("aud", "td");
                                // iat is in whole seconds, so 123456789 ms becomes 123456.
                                jwtPayload.put("iat", (int) (System.currentTimeMillis() / 1000L));
                                jwtPayload.put("td-reg", true);
                                if (!TextUtils.isEmpty(userId)) {
                                    jwtPayload.put("sub", userId);
                                }
                            } catch (JSONException e) {
                                // On a JSON error the exception is logged and the claims already
                                // put are kept.
                                c.e.c.a_2.b(c.e.c.b_2.a, e);
                            }
                            String payloadJson = jwtPayload.toString();
                            // Logs the unencoded header and payload joined by a dot.
                            f_2.a(c.e.c.b_2.a, "Message: " + jwtHeader + "." + payloadJson);
                            // These flags give base64url with no newlines and no padding, as each
                            // JWT part needs; for example "{}" encodes as "e30" rather than
                            // "e30=".
                            String encodedHeader = Base64.encodeToString(jwtHeader.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                            String encodedPayload = Base64.encodeToString(payloadJson.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                            Objects.requireNonNull(encodedHeader, "encodedJwtHeader");
                            Objects.requireNonNull(encodedPayload, "encodedJwtPayload");
                            Objects.requireNonNull(secretKey, "secretKey");
                            // The HMAC covers exactly this header.payload string, so its parts and
                            // separator must match the first two parts of the token.
                            String signingInput = encodedHeader + "." + encodedPayload;
                            byte[] signature;
                            try {
                                // The key bytes use the platform default charset, which is UTF-8
                                // on Android.
                                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
                                Mac mac = Mac.getInstance(keySpec.getAlgorithm());
                                mac.init(keySpec);
                                signature = mac.doFinal(signingInput.getBytes());
                            } catch (Exception e) {
                                c.e.c.a_2.b(c.e.c.b_2.a, e);
                                signature = null;
                            }
                            // The token is header.payload.signature, each part in the same
                            // base64url form.
                            String token = encodedHeader + "." + encodedPayload + "." + Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                            String streamUrl = streamUrlBuilder.append(token).toString();

                            // The title field carries the full signed stream URL, and no artwork
                            // is set.
                            final Bundle metadata = new Bundle();
                            metadata.putString("android.media.metadata.ARTWORK_URI", null);
                            metadata.putString("android.media.metadata.TITLE", streamUrl);

                            Bundle source = new Bundle();
                            source.putString("stream_url", streamUrl);
                            source.putString("mime_type", "audio/aac");
                            source.putString("transport", "flv");
                            source.putBundle("mediaItemMetadata", metadata);

                            Log.d("Service_Radio", "startPlayer");

                            // The player is replaced only when c.b.b.d.a_2.d returns false for the
                            // new source and the current player's k() value; with no player, null
                            // is passed in.
                            if (!c.b.b.d.a_2.d(source, player == null ? null : player.k())) {
                                if (player != null) {
                                    player.I();
                                    player = null;
                                }
                                Log.d("Service_Radio", "createPlayer");
                                try {
                                    // Registering this service in all four listener fields routes
                                    // every state and info event to b and d below.
                                    player = new l(this, source);
                                    player.O(l.f());
                                    player.f = this;
                                    player.g = this;
                                    player.h_2 = this;
                                    player.i_2 = this;
                                } catch (Exception error) {
                                    // If construction throws, player is null, so the H call below
                                    // throws as well and is only logged.
                                    Log.d("Service_Radio", error.toString());
                                }
                            }
                            // The state is set to 2 before the player reports anything. A focus
                            // loss that arrives meanwhile therefore still counts as active
                            // playback.
                            playerState = 2;
                            try {
                                player.H();
                            } catch (Exception error) {
                                Log.d("Service_Radio", error.toString());
                            }

                            // Focus is requested only on user starts; a focus-driven restart
                            // happens after focus has already returned.
                            if (audioManagerSource.isEmpty()) {
                                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }

                            // Only the notification's start intent carries this flag, so only that
                            // path sends player.validateNumplay.
                            if (notificationFlag != "" && notificationFlag != null) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.validateNumplay"));
                            }
                        }
                    }
                    break;
                case "StopPlayer":
                    // A user stop sets playMode to 2, which keeps a later focus gain from
                    // restarting playback.
                    if (audioManagerSource == "" || audioManagerSource == null) {
                        playMode = 2;
                    }
                    stopPlayback();
                    break;
                case "closeSwep":
                    // Sent by the notification's delete intent when the user swipes it away.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.close"));
                    break;
                case "QuitHome":
                    // quitting is set first so that stopPlayback skips its broadcast and focus
                    // callbacks are ignored during teardown.
                    quitting = true;
                    stopPlayback();
                    if (player != null) {
                        player.I();
                        player = null;
                    }
                    if (isForeground) {
                        isForeground = false;
                        // The notification is kept here; onDestroy cancels it once stopSelf takes
                        // effect.
                        stopForeground(false);
                    }
                    stopSelf();
                    break;
            }
        }
        return super.onStartCommand(pintent, flags, startId);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        int version = Build.VERSION.SDK_INT;
        Intent nuevoIntent;
        // Focus events are ignored entirely while the service is quitting.
        if (!quitting) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Playback resumes only if a focus loss stopped it and the user had not
                    // chosen to stop.
                    if (playerState == 3 && playMode.equals(1)) {
                        // Restarting through onStartCommand with the "focus" extra leaves playMode
                        // alone and skips a new focus request. On Android O and later the service
                        // is restarted with startForegroundService.
                        nuevoIntent = new Intent(RadioService.this, RadioService.class);
                        nuevoIntent.setAction("StartPlayer");
                        nuevoIntent.putExtra("SetAudioManager", "focus").setPackage("com.pe.moda.radio");
                        if (version >= Build.VERSION_CODES.O) {
                            startForegroundService(nuevoIntent);
                        } else {
                            startService(nuevoIntent);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Transient and permanent loss are handled alike: they stop only while
                    // connecting or playing, and other focus changes such as ducking are ignored.
                    if (playerState == 2 || playerState == 1) {
                        nuevoIntent = new Intent(RadioService.this, RadioService.class);
                        nuevoIntent.setAction("StopPlayer");
                        nuevoIntent.putExtra("SetAudioManager", "focus").setPackage("com.pe.moda.radio");
                        if (version >= Build.VERSION_CODES.O) {
                            startForegroundService(nuevoIntent);
                        } else {
                            startService(nuevoIntent);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (playerState == 2 || playerState == 1) {
                        nuevoIntent = new Intent(RadioService.this, RadioService.class);
                        nuevoIntent.setAction("StopPlayer");
                        nuevoIntent.putExtra("SetAudioManager", "focus").setPackage("com.pe.moda.radio");
                        if (version >= Build.VERSION_CODES.O) {
                            startForegroundService(nuevoIntent);
                        } else {
                            startService(nuevoIntent);
                        }
                    }
                    break;
            }
        }
    }

    // Player state changes
    @Override
    public void b(final b_2 player, int state) {
        // Ignores events from a player that has already been replaced, because the callbacks still
        // reference the old instance.
        if (this.player != player)
            return;
        switch (state) {
            case 200:
                Log.d("Service_Radio", "PLAYER.STATE_COMPLETED");
                break;
            case 201:
                Log.d("Service_Radio", "PLAYER.STATE_CONNECTING");
                // Connecting sets state 1, refreshes the notification to its connecting text and
                // tells the UI it is loading.
                playerState = 1;
                updateNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.loading"));
                break;
            case 202:
                Log.d("Service_Radio", "PLAYER.STATE_ERROR");
                // Only error 217, which is logged as no network, is treated as connecting again;
                // any other error returns without changing state or the notification.
                if (player.e() == 217) {
                    Log.d("Service_Radio", "ERROR_NO_NETWORK");
                    playerState = 1;
                    updateNotification();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.loading"));
                } else {
                    return;
                }
                break;
            // Paused, completed and released states are only logged and leave playerState
            // unchanged.
            case 206:
                Log.d("Service_Radio", "PLAYER.STATE_PAUSED");
                break;
            case 203:
                Log.d("Service_Radio", "PLAYER.STATE_PLAYING");
                playerState = 2;
                updateNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.play"));
                break;
            case 204:
                Log.d("Service_Radio", "PLAYER.STATE_RELEASED");
                break;
            case 205:
                Log.d("Service_Radio", "PLAYER.STATE_STOPPED");
                // A stop sets state 3, so the notification shows a play action and a later focus
                // gain can resume playback.
                playerState = 3;
                updateNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.stop"));
                break;
        }
    }

    // Player info events
    @Override
    public void d(b_2 player, int info, int value1) {
        // Info events are logged only, and value1 is unused.
        switch (info) {
            case 276:
                Log.d("Service_Radio", "INFO_BUFFERING_COMPLETED");
                break;
            case 275:
                Log.d("Service_Radio", "INFO_BUFFERING_START");
                break;
            case 272:
                Log.d("Service_Radio", "INFO_DURATION_CHANGED");
                break;
            case 270:
                Log.d("Service_Radio", "INFO_ALTERNATE_MOUNT");
                break;
        }
    }

    /**
     * Empty, but required by the listener interfaces; the same holds for c below.
     */
    @Override
    public void a(b_2 player, Bundle extras) {
    }

    @Override
    public void c(b_2 player, Bundle metadata) {
    }

    /**
     * Does nothing without a player. The state is set to 3 before M, so a focus loss arriving
     * later sends no further StopPlayer. This method does not update the notification.
     */
    public void stopPlayback() {
        if (player != null) {
            playerState = 3;
            player.M();
            if (!quitting) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("player.stop"));
            }
        }
    }

    /**
     * Builds the single notification from playerState, with an action that toggles playback, and
     * moves the service to the foreground the first time the state is 2. Any exception inside is
     * swallowed.
     */
    public final void updateNotification() {

        stopIntent = new Intent(getApplicationContext(), RadioService.class);
        stopIntent.setAction("StopPlayer").setPackage("com.pe.moda.radio");
        startIntent = new Intent(getApplicationContext(), RadioService.class);
        startIntent.setAction("StartPlayer").setPackage("com.pe.moda.radio");
        startIntent.putExtra("playNotidicarionFlg", "true").setPackage("com.pe.moda.radio");
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setPackage("com.pe.moda.radio").putExtra("notificationOpen", "openNotification");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Content and delete intents use request code 1 and no flags. Start and stop also use
            // code 1 but stay distinct PendingIntents because their actions differ.
            PendingIntent pendingIntentOpen = PendingIntent.getActivity(this.getApplicationContext(), 1, intent, 0);

            Intent swipeIntent = new Intent(getApplicationContext(), RadioService.class);
            swipeIntent.setAction("closeSwep").setPackage("com.pe.moda.radio");
            PendingIntent pendingSwipeIntent = PendingIntent.getService(this.getApplicationContext(), 1, swipeIntent, 0);

            int version = Build.VERSION.SDK_INT;
            // Creating a channel that already exists only updates it, so calling this on every
            // refresh is harmless; its id must match the setChannelId value below.
            if (version >= Build.VERSION_CODES.O) {
                CharSequence name = "Onda Viva";
                String description = "ChannelApp-24656";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(description, name, importance);
                notificationManager.createNotificationChannel(channel);
            }
            // The connecting notification has no delete intent, so swiping it sends nothing;
            // states 2 and 3 attach closeSwep.
            switch (playerState) {

                case 1:
                    notificationBuilder = new Notification.Builder(this)
                            .setGroup("a")
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
                            .setContentTitle("Onda Viva")
                            .setContentText("Conectando...")
                            .setContentIntent(pendingIntentOpen)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setOnlyAlertOnce(true);
                    break;
                case 2:
                case 3:
                    notificationBuilder = new Notification.Builder(this)
                            .setGroup("a")
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
                            .setContentTitle("Onda Viva")
                            .setContentText("Te mueve!")
                            .setContentIntent(pendingIntentOpen)
                            .setDeleteIntent(pendingSwipeIntent)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setOnlyAlertOnce(true);
                    break;
            }


            if (version >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("ChannelApp-24656");
            }

            PendingIntent startPendingIntent;
            PendingIntent stopPendingIntent;

            if (version >= Build.VERSION_CODES.O) {
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent,
                // such as the playNotidicarionFlg on startIntent.
                startPendingIntent = PendingIntent.getForegroundService(this.getApplicationContext(), 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                stopPendingIntent = PendingIntent.getForegroundService(this.getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                startPendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                stopPendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Runs on API 22 and later only; the compact view shows action index 0, which is the
            // single action added below.
            if (version > Build.VERSION_CODES.LOLLIPOP) {
                Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
                notificationBuilder = notificationBuilder.setStyle(mediaStyle.setShowActionsInCompactView(0));
            }
            // State 1 offers start with the stop icon, state 3 offers start with the play icon,
            // and state 2 offers stop.
            switch (playerState) {
                case 1:
                    notificationBuilder.addAction(R.drawable.ic_stop_notification, "Escuchar", startPendingIntent);
                    notificationManager.notify(24656, notificationBuilder.build());
                    break;
                case 3:
                    notificationBuilder.addAction(R.drawable.ic_play_notification, "Escuchar", startPendingIntent);
                    notificationManager.notify(24656, notificationBuilder.build());
                    break;
                case 2:
                    notificationBuilder.addAction(R.drawable.ic_stop_notification, "Detener", stopPendingIntent);

                    // Only the first playing update promotes the service to the foreground; later
                    // ones just re-notify with the same id. Below Android M the service is never
                    // made foreground.
                    if (isForeground) {
                        notificationManager.notify(24656, notificationBuilder.build());
                    } else {
                        if (version >= Build.VERSION_CODES.M) {
                            stopForeground(false);
                            startForeground(24656, notificationBuilder.build());
                            isForeground = true;
                        } else
                            notificationManager.notify(24656, notificationBuilder.build());
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }
}

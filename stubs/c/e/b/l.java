// Stand-in for the radio streaming SDK's stream player: it plays the settings' "stream_url" with
// android.media.MediaPlayer and reports its states through b_2.
package c.e.b;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;

public class l extends b_2 {

    private final Context context;
    private final Bundle settings;
    private float volume = f();
    private MediaPlayer mediaPlayer;

    public l(Context context, Bundle settings) {
        this.context = context;
        this.settings = settings;
    }

    /** The settings this player was made with. */
    public Bundle k() {
        return settings;
    }

    /** The default volume. */
    public static float f() {
        return 1.0f;
    }

    public void O(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Plays: connecting, then playing once the stream is prepared, or an error. */
    public void H() {
        releaseMediaPlayer();
        reportState(STATE_CONNECTING);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            reportError(ERROR_NO_NETWORK);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setVolume(volume, volume);
        player.setOnPreparedListener(prepared -> {
            prepared.start();
            reportState(STATE_PLAYING);
        });
        player.setOnErrorListener((failed, what, extra) -> {
            reportError(what);
            return true;
        });
        player.setOnCompletionListener(completed -> reportState(STATE_COMPLETED));
        player.setOnInfoListener((buffering, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                reportInfo(INFO_BUFFERING_START);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                reportInfo(INFO_BUFFERING_COMPLETED);
            }
            return false;
        });
        try {
            player.setDataSource(settings.getString("stream_url"));
            player.prepareAsync();
        } catch (IOException e) {
            reportError(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Stops: a live stream is not resumed, so the media player is let go. */
    public void M() {
        releaseMediaPlayer();
        reportState(STATE_STOPPED);
    }

    /** Releases the player. */
    public void I() {
        releaseMediaPlayer();
        reportState(STATE_RELEASED);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

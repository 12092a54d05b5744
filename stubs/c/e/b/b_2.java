// Stand-in for the radio streaming SDK's player base: its listeners, codes and last error. Every
// report reaches the listeners on the main looper after the call that caused it has returned.
package c.e.b;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class b_2 {

    static final int STATE_COMPLETED = 200;
    static final int STATE_CONNECTING = 201;
    static final int STATE_ERROR = 202;
    static final int STATE_PLAYING = 203;
    static final int STATE_RELEASED = 204;
    static final int STATE_STOPPED = 205;
    static final int ERROR_NO_NETWORK = 217;
    static final int INFO_BUFFERING_START = 275;
    static final int INFO_BUFFERING_COMPLETED = 276;

    /** Cue point listener. */
    public interface a_2 {
        void a(b_2 player, Bundle extras);
    }

    /** State listener. */
    public interface b_3 {
        void b(b_2 player, int state);
    }

    /** Metadata listener. */
    public interface c_2 {
        void c(b_2 player, Bundle metadata);
    }

    /** Info listener. */
    public interface d_2 {
        void d(b_2 player, int info, int value);
    }

    public a_2 f;
    public b_3 g;
    public c_2 h_2;
    public d_2 i_2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastError;

    /** The last error code. */
    public int e() {
        return lastError;
    }

    protected void reportState(int state) {
        mainHandler.post(() -> {
            if (g != null) {
                g.b(this, state);
            }
        });
    }

    protected void reportError(int error) {
        lastError = error;
        reportState(STATE_ERROR);
    }

    protected void reportInfo(int info) {
        mainHandler.post(() -> {
            if (i_2 != null) {
                i_2.d(this, info, 0);
            }
        });
    }
}

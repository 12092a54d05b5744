// Stand-in for the radio streaming SDK's log of unexpected exceptions.
package c.e.c;

import android.util.Log;

public class a_2 {

    public static void b(String tag, Throwable error) {
        Log.e(tag, "Unexpected exception", error);
    }
}

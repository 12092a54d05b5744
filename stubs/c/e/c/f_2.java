// Stand-in for the radio streaming SDK's debug log.
package c.e.c;

import android.util.Log;

public class f_2 {

    public static void a(String tag, String message) {
        Log.d(tag, message);
    }
}

// Stand-in for the media manager that RadioService imports: RadioService only keeps the instance.
package b.q.d;

import android.content.Context;

public class o {

    private static o instance;

    public static synchronized o d(Context context) {
        if (instance == null) {
            instance = new o();
        }
        return instance;
    }
}

// Stand-in for the local broadcast manager that RadioService imports: it sends broadcasts kept to
// the app's own package.
package b.p.a;

import android.content.Context;
import android.content.Intent;

public class a_2 {

    private static a_2 instance;
    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context.getApplicationContext());
        }
        return instance;
    }

    public boolean b(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        return true;
    }
}

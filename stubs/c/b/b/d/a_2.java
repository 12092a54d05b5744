// Stand-in for the bundle check that RadioService imports: two bundles are equal when they hold
// the same keys with equal values, nested bundles compared the same way.
package c.b.b.d;

import android.os.Bundle;

import java.util.Objects;

public class a_2 {

    public static boolean d(Bundle first, Bundle second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (!first.keySet().equals(second.keySet())) {
            return false;
        }
        for (String key : first.keySet()) {
            Object one = first.get(key);
            Object other = second.get(key);
            boolean equal = one instanceof Bundle && other instanceof Bundle
                    ? d((Bundle) one, (Bundle) other)
                    : Objects.equals(one, other);
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}

package app.context;

import E1.p_2;
import app.context.c_2;
import app.context.e_2;
import app.context.f_2;
import app.context.g_2;
import app.context.i_2;

/**
 * kind 0 joins elements into a comma-separated string. Any other kind adds an element to a
 * context.
 */
public final class ContextFolder implements p_2 {
    public final int kind;

    public ContextFolder(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                String acc = (String) obj;
                g_2 element = (g_2) obj2;
                F1.h_2.e(acc, "acc");
                F1.h_2.e(element, "element");
                // An empty accumulator gets no leading separator: "" then a gives "a", then b
                // gives "a, b".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            default:
                i_2 acc2 = (i_2) obj;
                g_2 element2 = (g_2) obj2;
                F1.h_2.e(acc2, "acc");
                F1.h_2.e(element2, "element");
                // Any element with the same key is dropped first, so the newer element wins. The
                // element under e_2.e is then rebuilt as the last element.
                i_2 left = acc2.d(element2.getKey());
                i_2 result = EmptyContext.instance;
                if (left == result) {
                    return element2;
                }
                e_2 contextKey = e_2.e;
                f_2 interceptor = (f_2) left.c(contextKey);
                if (interceptor == null) {
                    return new c_2(left, element2);
                }
                i_2 left2 = left.d(contextKey);
                if (left2 == result) {
                    return new c_2(element2, interceptor);
                }
                return new c_2(new c_2(left2, element2), interceptor);
        }
    }
}

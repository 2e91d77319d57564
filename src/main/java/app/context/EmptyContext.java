package app.context;

import E1.p_2;
import app.context.g_2;
import app.context.h_2;
import app.context.i_2;

import java.io.Serializable;

/**
 * A context with no elements, shared as one instance.
 */
public final class EmptyContext implements i_2, Serializable {
    public static final EmptyContext instance = new EmptyContext();

    @Override
    public final g_2 c(h_2 key) {
        F1.h_2.e(key, "key");
        return null;
    }

    @Override
    public final i_2 d(h_2 key) {
        F1.h_2.e(key, "key");
        return this;
    }

    /**
     * There are no elements, so initial comes back without operation being called.
     */
    @Override
    public final Object h(Object initial, p_2 operation) {
        return initial;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final i_2 k(i_2 context) {
        F1.h_2.e(context, "context");
        // Adding anything to the empty context yields that context itself.
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}

package app.context;

import E1.p_2;
import app.context.g_2;
import app.context.h_2;
import app.context.i_2;

/**
 * A context holding just this one element under key; folding it visits only this element.
 */
public abstract class AbstractContextElement implements g_2 {
    public final h_2 key;

    public AbstractContextElement(h_2 key) {
        this.key = key;
    }

    @Override
    public g_2 c(h_2 key) {
        return o.c_2.h(this, key);
    }

    @Override
    public i_2 d(h_2 key) {
        return o.c_2.o(this, key);
    }

    @Override
    public final h_2 getKey() {
        return this.key;
    }

    @Override
    public final Object h(Object initial, p_2 operation) {
        return operation.d(initial, this);
    }

    @Override
    public final i_2 k(i_2 context) {
        F1.h_2.e(context, "context");
        // The empty context yields this unchanged. Otherwise elements of context replace this one
        // when their keys match.
        return context == EmptyContext.instance ? this : (i_2) context.h(this, new ContextFolder(1));
    }
}

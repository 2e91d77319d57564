/*
 * A coroutine context element that also serves as a one-entry context. Lookups and key removal use
 * Kotlin's default element logic, fold applies the operation once to this element, and plus merges
 * another context by folding it onto this one with ContextFolder kind 1.
 */
package app.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractContextElement implements CoroutineContext.Element {
    public final CoroutineContext.Key key;

    public AbstractContextElement(CoroutineContext.Key key) {
        this.key = key;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext.Key getKey() {
        return this.key;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // An empty right side returns this element unchanged. Otherwise each element of the other
        // context is folded in on top of this one, so later elements replace earlier ones with the
        // same key.
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new ContextFolder(1));
    }
}

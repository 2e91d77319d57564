/*
 * Fold operation for coroutine contexts, chosen by kind. Kind 0 joins the string forms of elements
 * into a comma-separated list, starting from an empty accumulator. Any other kind adds one element
 * to an accumulated context, which is how AbstractContextElement.plus builds its result.
 */
package app.context;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ContextFolder implements Function2 {
    public final int kind;

    public ContextFolder(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                String acc = (String) obj;
                CoroutineContext.Element element = (CoroutineContext.Element) obj2;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // Example: accumulator "" with element A gives "A"; then "A" with element B gives
                // "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            default:
                CoroutineContext acc2 = (CoroutineContext) obj;
                CoroutineContext.Element element2 = (CoroutineContext.Element) obj2;
                Intrinsics.checkNotNullParameter(acc2, "acc");
                Intrinsics.checkNotNullParameter(element2, "element");
                // Any element with the same key is dropped first, so the newer element wins. The
                // element under ContinuationInterceptor.Key is then rebuilt as the last element.
                CoroutineContext left = acc2.minusKey(element2.getKey());
                CoroutineContext empty = EmptyCoroutineContext.INSTANCE;
                if (left == empty) {
                    // Nothing else remained, so the element alone is the whole context.
                    return element2;
                }
                ContinuationInterceptor interceptor = left.get(ContinuationInterceptor.Key);
                if (interceptor == null) {
                    return new CombinedContext(left, element2);
                }
                CoroutineContext rest = left.minusKey(ContinuationInterceptor.Key);
                if (rest == empty) {
                    // Only the interceptor was left, so the new element goes before it.
                    return new CombinedContext(element2, interceptor);
                }
                // With remaining context R, new element E and interceptor I, the result is ((R,
                // E), I), which keeps the interceptor as the outermost entry.
                return new CombinedContext(new CombinedContext(rest, element2), interceptor);
        }
    }
}

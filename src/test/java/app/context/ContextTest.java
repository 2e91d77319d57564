/*
 * Unit tests of the coroutine context classes: the order in which elements combine, the
 * replacement of elements with the same key, minusKey returning the same instance, and equality of
 * CombinedContext regardless of order. Named supplies distinct keyed elements with readable names.
 * Interceptor carries ContinuationInterceptor.Key, which the tests expect an element's plus to
 * keep at the end.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ContextTest {
    /**
     * Its toString returns the name, so a context's toString shows the order of its elements.
     */
    static final class Named extends AbstractContextElement {
        final String name;

        Named(CoroutineContext.Key key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Interceptor extends AbstractContextElement implements ContinuationInterceptor {
        Interceptor() {
            super(ContinuationInterceptor.Key);
        }

        @Override
        public CoroutineContext.Element get(CoroutineContext.Key key) {
            return super.get(key);
        }

        @Override
        public CoroutineContext minusKey(CoroutineContext.Key key) {
            return super.minusKey(key);
        }

        @Override
        public <T> Continuation<T> interceptContinuation(Continuation<? super T> continuation) {
            // Never reached, because these tests only combine and look up contexts and never run
            // coroutines.
            throw new UnsupportedOperationException();
        }

        @Override
        public void releaseInterceptedContinuation(Continuation<?> continuation) {
        }

        @Override
        public String toString() {
            return "interceptor";
        }
    }

    /**
     * Each anonymous instance is a separate key, so a and b occupy different slots.
     */
    final CoroutineContext.Key<Named> keyA = new CoroutineContext.Key<>() {
    };
    final CoroutineContext.Key<Named> keyB = new CoroutineContext.Key<>() {
    };
    final Named a = new Named(keyA, "a");
    final Named b = new Named(keyB, "b");
    final Interceptor interceptor = new Interceptor();

    @Test
    public void elementsCombine() {
        CoroutineContext ab = a.plus(b);
        assertEquals("[a, b]", ab.toString());
        assertSame(a, ab.get(keyA));
        assertSame(b, ab.get(keyB));
        // Removing one of two elements returns the other element itself, not a one-element
        // CombinedContext.
        assertSame(b, ab.minusKey(keyA));
        assertSame(a, a.plus(EmptyCoroutineContext.INSTANCE));
        // Adding to the empty context returns the added element unchanged.
        assertSame(a, EmptyContext.instance.plus(a));
        List<Object> visited = new ArrayList<>();
        // fold visits elements from left to right, so the collected order matches the order of
        // plus.
        ab.fold(visited, (list, element) -> {
            visited.add(element);
            return list;
        });
        assertEquals(List.of(a, b), visited);
    }

    @Test
    public void plusReplacesTheSameKeyAndKeepsTheInterceptorLast() {
        Named a2 = new Named(keyA, "a2");
        // a2 has keyA, so a is removed and a2 goes after b: [a, b] becomes [b] and then [b, a2].
        assertEquals("[b, a2]", a.plus(b).plus(a2).toString());
        assertSame(a2, a.plus(a2));
        // The interceptor ends up after a, although it was the receiver of plus.
        assertEquals("[a, interceptor]", interceptor.plus(a).toString());
        assertEquals("[a, b, interceptor]", interceptor.plus(a.plus(b)).toString());
        // CombinedContext's own plus only appends.
        assertEquals("[a, interceptor, b]", new CombinedContext(a, interceptor).plus(b).toString());
    }

    @Test
    public void combinedContextMinusKeyAndEquality() {
        Named c = new Named(new CoroutineContext.Key<Named>() {
        }, "c");
        CombinedContext abc = new CombinedContext(new CombinedContext(a, b), c);
        // The interceptor's key is absent, so minusKey hands back the very same instance.
        assertSame(abc, abc.minusKey(interceptor.getKey()));
        // Removing the middle element rebuilds around it: the left side (a, b) loses b and becomes
        // a, giving CombinedContext(a, c).
        assertEquals("[a, c]", abc.minusKey(keyB).toString());
        // Equal despite the order, because equals compares size and membership. hashCode sums the
        // element hashes, so it matches too.
        assertEquals(new CombinedContext(b, a), new CombinedContext(a, b));
        assertEquals(new CombinedContext(b, a).hashCode(), new CombinedContext(a, b).hashCode());
        // Two elements against three: the sizes differ, so the contexts are not equal.
        assertNotEquals(new CombinedContext(a, b), abc);
        // Removing a and then b leaves only c, which is returned as the bare element.
        assertSame(c, abc.minusKey(keyA).minusKey(keyB));
    }
}

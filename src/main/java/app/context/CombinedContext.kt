/*
 * Keeps an immutable chain of coroutine context elements, where each node pairs a left context
 * with one element and the innermost left is a single element. Lookups walk from the newest
 * element leftward. `plus` folds each incoming element in after removing any element with the same
 * key, so a key appears only once in a chain. Equality ignores order and compares element count
 * and membership.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(

    val left: CoroutineContext,

    val element: CoroutineContext.Element

) : CoroutineContext, Serializable {

    /**
     * Walks from this node toward the innermost left and returns the first element whose key
     * matches.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {

        var cur = this

        var next: CoroutineContext

        while (true) {

            cur.element[key]?.let { return it }

            next = cur.left

            // The loop ends at the first left that is not a node.
            if (next !is CombinedContext) break

            cur = next

        }

        // The innermost left is not a CombinedContext and answers the lookup itself.
        return next[key]

    }


    override fun <R> fold(

        initial: R,

        operation: (R, CoroutineContext.Element) -> R

    ): R {

        // Recursing into left first makes the operation see elements oldest first: for ((A, B), C)
        // it computes op(op(op(initial, A), B), C).
        return operation(left.fold(initial, operation), element)

    }


    override fun plus(context: CoroutineContext): CoroutineContext {

        // Adding the empty context returns this same instance.
        if (context === EmptyCoroutineContext) return this

        // Each incoming element replaces any element with its key by removing it from acc and
        // appending the element on the right. For example, [A, B] + B' strips B to leave A, then
        // yields CombinedContext(A, B').
        return context.fold<CoroutineContext>(this) { acc, element ->

            val rest = acc.minusKey(element.key)

            // When removal empties acc, the bare element is returned instead of a node.
            if (rest === EmptyCoroutineContext) element else CombinedContext(rest, element)

        }

    }


    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {

        // If this node holds the key, dropping the node leaves just left.
        if (element[key] != null) return left

        val newLeft = left.minusKey(key)

        return when {

            // An unchanged left means the key was absent, so the same instance is returned without
            // allocating.
            newLeft === left -> this

            // A node whose left became empty collapses to its bare element.
            newLeft === EmptyCoroutineContext -> element

            else -> CombinedContext(newLeft, element)

        }

    }


    override fun equals(other: Any?): Boolean {

        // Equality holds when both chains have the same count and every element of this chain is
        // found by key in other.
        return this === other ||

                other is CombinedContext &&

                other.size() == size() &&

                other.containsAll(this)

    }


    // Number of elements in the chain; the innermost left is an element itself.
    private fun size(): Int {

        var cur = this

        // Counting starts at 2, for this node's element plus the innermost left element. For
        // CombinedContext(CombinedContext(A, B), C) the count goes from 2 to 3, then stops at A.
        var count = 2

        while (true) {

            cur = cur.left as? CombinedContext ?: return count

            count++

        }

    }


    /**
     * An element counts as present only when the element stored under its key is equal to it.
     */
    private fun contains(element: CoroutineContext.Element): Boolean =

        get(element.key) == element


    private fun containsAll(context: CombinedContext): Boolean {

        var cur = context

        while (true) {

            if (!contains(cur.element)) return false

            val next = cur.left

            if (next is CombinedContext) {

                cur = next

            } else {

                // The innermost left is taken to be a single element, as size also assumes.
                return contains(next as CoroutineContext.Element)

            }

        }

    }


    override fun hashCode(): Int {

        // Recursively this is the sum of all element hashes, so it does not depend on order, which
        // matches equals.
        return left.hashCode() + element.hashCode()

    }


    override fun toString(): String {

        // Fold order lists elements oldest first, for example "[A, B]".
        return "[" + fold("") { acc, element ->

            if (acc.isEmpty()) "$element" else "$acc, $element"

        } + "]"

    }

}

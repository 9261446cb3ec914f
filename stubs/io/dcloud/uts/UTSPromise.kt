// Stand-in for the uni-app X host's Promise (io.dcloud.uts.UTSPromise) and its bridge to Kotlin
// coroutines (toDeferred): settles once; then/catch run when it settles.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var value: Any? = null
    private val waiting = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(false, it) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    @Synchronized private fun settle(asRejected: Boolean, result: Any?) {
        if (settled) return
        settled = true
        rejected = asRejected
        value = result
        waiting.forEach { it() }
        waiting.clear()
    }

    /**
     * Runs the action at once when already settled, where JavaScript always defers it to a
     * microtask.
     */
    @Synchronized private fun whenSettled(action: () -> Unit) = if (settled) action() else { waiting.add(action); Unit }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled { if (rejected) reject(value) else try { resolve(onFulfilled(value as T)) } catch (e: Throwable) { reject(e) } }
    }

    /**
     * The result stays rejected after onRejected, where JavaScript's catch fulfils it.
     */
    @Suppress("UNCHECKED_CAST")
    fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<T> = UTSPromise { resolve, reject ->
        whenSettled { if (rejected) { onRejected(value); reject(value) } else resolve(value as T) }
    }

    fun `catch`(onRejected: () -> Unit): UTSPromise<T> = `catch` { _: Any? -> onRejected() }

    @Suppress("UNCHECKED_CAST")
    internal fun into(deferred: CompletableDeferred<T>) = whenSettled {
        if (rejected) deferred.completeExceptionally(value as? Throwable ?: UTSError(value.toString())) else deferred.complete(value as T)
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = CompletableDeferred<T>().also { into(it) }

/** What a JS for-of walks over. */
fun <T> resolveUTSKeyIterator(list: List<T>): Iterable<T> = list
fun <T> resolveUTSKeyIterator(array: Array<T>): Iterable<T> = array.asIterable()

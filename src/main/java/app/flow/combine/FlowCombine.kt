/*
 * Builds flows that merge several source flows through kotlinx.coroutines' internal
 * combineInternal, the routine behind the public combine, so the result emits transform applied to
 * the latest value from each source. Each returned Flow is cold: every collect call starts
 * combineInternal afresh over the captured sources, with nullSupplier() as the array factory so no
 * separate result array is supplied. The untyped argument array is cast back by position, so the
 * order in arrayOf must match the transform's parameter order. combine2 delegates to the public
 * combine, while combine2Impl builds the same shape by hand.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.internal.combineInternal

// Array factory for combineInternal that always yields null
fun nullSupplier(): () -> Nothing? {
    // Returns the shared singleton, so no new function object is created for each collection.
    return NullSupplier
}

fun <T1, T2, T3, T4, T5, R> combine5(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    transform: suspend (T1, T2, T3, T4, T5) -> R
): Flow<R> = object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        combineInternal(collector, arrayOf(flow, flow2, flow3, flow4, flow5), nullSupplier()) { args ->
            @Suppress("UNCHECKED_CAST")
            emit(transform(args[0] as T1, args[1] as T2, args[2] as T3, args[3] as T4, args[4] as T5))
        }
    }
}

fun <T1, T2, T3, T4, R> combine4(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    transform: suspend (T1, T2, T3, T4) -> R
): Flow<R> = object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        combineInternal(collector, arrayOf(flow, flow2, flow3, flow4), nullSupplier()) { args ->
            @Suppress("UNCHECKED_CAST")
            emit(transform(args[0] as T1, args[1] as T2, args[2] as T3, args[3] as T4))
        }
    }
}

fun <T1, T2, T3, R> combine3(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    transform: suspend (T1, T2, T3) -> R
): Flow<R> = object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        combineInternal(collector, arrayOf(flow, flow2, flow3), nullSupplier()) { args ->
            @Suppress("UNCHECKED_CAST")
            emit(transform(args[0] as T1, args[1] as T2, args[2] as T3))
        }
    }
}

fun <T1, T2, R> combine2(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    transform: suspend (T1, T2) -> R
): Flow<R> = combine(flow, flow2, transform)

fun <T1, T2, R> combine2Impl(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    transform: suspend (T1, T2) -> R
): Flow<R> = object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        combineInternal(collector, arrayOf(flow, flow2), nullSupplier()) { args ->
            @Suppress("UNCHECKED_CAST")
            emit(transform(args[0] as T1, args[1] as T2))
        }
    }
}

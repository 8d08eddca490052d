/*
 * Passes a value to the downstream collector only once some value has failed the predicate, and
 * passes every value after that one too. A shared boolean ref records that point, so later values
 * skip the predicate.
 */
package kotlinx.coroutines.flow

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * classId 0 drops values while the predicate holds, then passes everything through.
 */
class DropWhileCollector<T> private constructor(
    private val classId: Int,
    // The matched flag
    private val matched: Any,
    // The downstream collector
    private val collector: Any,
    // The drop predicate
    private val predicate: Any,
) : FlowCollector<T> {

    constructor(
        matched: Ref.BooleanRef,
        collector: FlowCollector<T>,
        predicate: suspend (T) -> Boolean,
    ) : this(0, matched, collector, predicate)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        when (classId) {
            0 -> {
                val matchedRef = matched as Ref.BooleanRef
                val downstream = collector as FlowCollector<T>
                // The flag is held in a Ref, so it stays set across emit calls.
                if (matchedRef.element) {
                    downstream.emit(value)
                    return
                }
                val doesMatch = (predicate as suspend (T) -> Boolean)(value)
                // Example: with the predicate x < 3 and values 1, 2, 5, 1, the values 1 and 2 are
                // dropped, then 5 and 1 are emitted.
                if (!doesMatch) {
                    matchedRef.element = true
                    downstream.emit(value)
                }
            }
        }
    }
}

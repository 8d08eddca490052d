package kotlinx.coroutines.flow

import androidx.datastore.core.DataStoreDataPredicate
import androidx.datastore.core.SimpleActorOffer2
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

/**
 * classId 0 drops values while the predicate holds, then passes everything through. classId 1
 * emits each value inside the stored context.
 */
class DropWhileCollector<T> private constructor(
    private val classId: Int,
    // The matched flag, or the emit context
    private val matched: Any,
    // The downstream collector, or the thread context elements of the emit context
    private val collector: Any,
    // The drop predicate, or the block that emits downstream
    private val predicate: Any,
) : FlowCollector<T> {

    constructor(
        matched: Ref.BooleanRef,
        collector: FlowCollector<T>,
        predicate: DataStoreDataPredicate,
    ) : this(0, matched, collector, predicate)

    constructor(collector: FlowCollector<T>, context: CoroutineContext) :
        this(1, context, threadContextElements(context), SimpleActorOffer2(collector, null, 11))

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        when (classId) {
            0 -> {
                val matchedRef = matched as Ref.BooleanRef
                val downstream = collector as FlowCollector<T>
                // Once set, the predicate is never called again. For example, a "less than 3"
                // predicate on 1, 2, 3, 1 emits 3 and 1.
                if (matchedRef.element) {
                    downstream.emit(value)
                    return
                }
                val doesMatch = (predicate as suspend (T) -> Boolean)(value)
                if (!doesMatch) {
                    // The flag lives in a shared Ref, so the switch to pass-through persists
                    // across emit calls.
                    matchedRef.element = true
                    downstream.emit(value)
                }
            }
            else ->
                withContextUndispatched(matched as CoroutineContext, value, collector,
                    predicate as suspend (T) -> Unit)
        }
    }
}

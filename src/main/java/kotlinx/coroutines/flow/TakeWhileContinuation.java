package kotlinx.coroutines.flow;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the suspended state of a Flow's collect. label records where to resume, and result
 * holds the resumed value.
 */
public final class TakeWhileContinuation extends ContinuationImpl {
    // Collector kept across the suspension point
    public FlowKt__ErrorsKt$catchImpl$2 spilledCollector;
    public int label;
    public Object result;
    public final Flow owner;

    public TakeWhileContinuation(Flow owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells collect that it is resuming this continuation
        label |= Integer.MIN_VALUE;
        // Re-enters collect with this continuation, so collect resumes from label instead of
        // starting over.
        return owner.collect(null, this);
    }
}

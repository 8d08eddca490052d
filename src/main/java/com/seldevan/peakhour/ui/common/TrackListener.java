/*
 * Bundles unrelated callback roles into one stateless class: result callbacks that discard both
 * outcomes, a stack-trace trimmer that collapses repeated frame loops, and an insets listener that
 * adds system-bar insets to a view's padding. Track passes a new instance as the ignoring callback
 * for its fire-and-forget network call.
 */
package com.seldevan.peakhour.ui.common;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.ViewUtils;
import com.google.firebase.crashlytics.internal.stacktrace.StackTraceTrimmingStrategy;
import com.seldevan.peakhour.data.ResultCallback;

import java.util.HashMap;
import java.util.Map;


/**
 * Shared implementation of several callbacks: an ignoring result callback, a window-insets
 * listener, default Crashlytics settings and stack-trace loop trimming.
 */
public final class TrackListener implements ViewUtils.OnApplyWindowInsetsListener, StackTraceTrimmingStrategy, ResultCallback {

    /**
     * Neither shared instance holds any fields, so each behaves exactly like a freshly created
     * TrackListener.
     */
    public static final TrackListener INSTANCE = new TrackListener();
	public static final TrackListener ALT_INSTANCE = new TrackListener();
	

	/**
	 * Both results are dropped on purpose, which suits calls whose outcome nobody waits for.
	 */
	@Override
	public void onSuccess(Object data) {
	}

	@Override
	public void onError(String message) {

	}

	/** Collapses repeated runs of frames, copying each repeated run only a limited number of times. */
	@Override
	public StackTraceElement[] getTrimmedStackTrace(StackTraceElement[] stacktrace) {
        int size = stacktrace.length;
        Map<StackTraceElement, Integer> lastSeenIndex = new HashMap<>();
        StackTraceElement[] trimmedStacktraceLines = new StackTraceElement[stacktrace.length];

        int resultIndex = 0;
        int loopCount = 1;
        // A frame seen earlier at index k suggests a loop of length i - k; for A B A B A B, at i=2
        // the run A B matches frames 0..1, is copied, and i jumps to 4.
        for (int i = 0; i < size; ) {
            StackTraceElement stackLine = stacktrace[i];

            Integer lastSeenIndexVal = lastSeenIndex.get(stackLine);
            if (lastSeenIndexVal != null) {
                int stackCount = i - lastSeenIndexVal;
                // Keeps the run comparison inside the array when the candidate loop would run past
                // the end.
                if (i + stackCount <= size) {
                    boolean matchingChunk = true;
                    for (int j = 0; j < stackCount; j++) {
                        if (!stacktrace[lastSeenIndexVal + j].equals(stacktrace[i + j])) {
                            matchingChunk = false;
                            break;
                        }
                    }
                    if (matchingChunk) {
                        int loopSize = i - lastSeenIndexVal;
                        // The first pass plus at most nine copied repeats are kept; later repeats
                        // of the same run are skipped.
                        if (loopCount < 10) {
                            System.arraycopy(
                                    stacktrace, i, trimmedStacktraceLines, resultIndex, loopSize);
                            resultIndex += loopSize;
                            loopCount++;
                        }
                        // Moving the stamp forward means the next repeat is measured from this
                        // run.
                        lastSeenIndex.put(stackLine, i);
                        i += loopSize;
                        continue;
                    }
                }
            }

            trimmedStacktraceLines[resultIndex] = stacktrace[i];
            resultIndex += 1;
            // A frame that does not repeat a run resets the count, so a later loop gets its own
            // limit.
            loopCount = 1;

            lastSeenIndex.put(stackLine, i);
            i += 1;
        }

        StackTraceElement[] trimmed = new StackTraceElement[resultIndex];
        System.arraycopy(trimmedStacktraceLines, 0, trimmed, 0, resultIndex);
        // When nothing was dropped, the original array is returned rather than the copy.
        if (resultIndex < stacktrace.length) {
			return trimmed;
        } else {
            return stacktrace;
        }
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets( View view, WindowInsetsCompat insets, ViewUtils.RelativePadding padding) {
		// Only the bottom inset is added, so the top padding stays as given.
		padding.bottom += insets.getSystemWindowInsetBottom();

		boolean isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		int startInset = insets.getSystemWindowInsetLeft();
		int endInset = insets.getSystemWindowInsetRight();

		// In RTL layouts the start edge is the right side, so the right inset goes to start and
		// the left to end.
		padding.start += isRtl ? endInset : startInset;
		padding.end += isRtl ? startInset : endInset;
		view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom);

		return insets;

	}


}

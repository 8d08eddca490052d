/*
 * Subclasses zzadi, passing a capacity to its constructor, and provides one shared instance.
 */
package kotlinx.serialization.json.internal;

import com.google.android.gms.internal.measurement.zzadi;

public final class CharArrayPool extends zzadi {

    /**
     * The shared instance is built with capacity 4.
     */
    public static final CharArrayPool INSTANCE = new CharArrayPool(4);

    public CharArrayPool(int capacity) {
        super(capacity);
    }
}

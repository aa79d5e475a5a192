package m3;

import java.util.AbstractMap;
import java.util.Map;

/** Pairs for building maps from Java. */
public final class v_2 {
    private v_2() {
    }

    /** The entry of [key] to [value]. */
    public static <K, V> Map.Entry<K, V> a(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }
}

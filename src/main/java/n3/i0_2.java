package n3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Maps built from Java. */
public final class i0_2 {
    private i0_2() {
    }

    /** A read-only map of [entries], in their order. */
    @SafeVarargs
    public static <K, V> Map<K, V> j(Map.Entry<K, V>... entries) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
}

package n3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Lists built from Java. */
public final class o_2 {
    private o_2() {
    }

    /** A read-only list of [items]. */
    @SafeVarargs
    public static <T> List<T> n(T... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /** A read-only list of the one [item]. */
    public static <T> List<T> d(T item) {
        return Collections.singletonList(item);
    }

    /** [list] without the first [item] in it. */
    public static <T> List<T> Y(List<T> list, T item) {
        List<T> result = new ArrayList<>(list);
        result.remove(item);
        return result;
    }
}

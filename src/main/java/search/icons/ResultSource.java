/*
 * Exposes the items of a result source as an untyped List.
 */
package search.icons;

import java.util.List;

public interface ResultSource {
    List getItems();
}

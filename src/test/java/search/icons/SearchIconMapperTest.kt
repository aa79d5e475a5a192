/*
 * Checks that SearchIconMapper maps NONE to resource 0 and GEO_LOCATION to its geo-location
 * drawable, and gives each other icon type a distinct resource.
 */
package search.icons

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R
import yo.location.ui.mp.search.SearchResultItem.IconType

@RunWith(RobolectricTestRunner::class)
class SearchIconMapperTest {

    @Test
    fun eachIconTypeHasItsOwnIconAndNoneHasNone() {
        assertEquals(0, SearchIconMapper.getIconRes(IconType.NONE))
        assertEquals(R.drawable.ic_geo_location, SearchIconMapper.getIconRes(IconType.GEO_LOCATION))
        val icons = IconType.values().filter { it != IconType.NONE }.map { SearchIconMapper.getIconRes(it) }
        // The list and set sizes differ whenever two types share a resource, including two that
        // both map to 0.
        assertEquals(icons.size, icons.toSet().size)
    }
}

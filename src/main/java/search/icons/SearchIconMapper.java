/*
 * Maps each search result icon type to an Android drawable resource id through a single static
 * lookup.
 */
package search.icons;

import commonui.CommonIcons;

import locationui.LocationIcons;

import yo.location.ui.mp.search.SearchResultItem;

public abstract class SearchIconMapper {
    private static final int resolveIconRes(SearchResultItem.IconType type) {
        int iconRes;
        if (type == SearchResultItem.IconType.NONE) {
            // 0 stands for no icon, since Android never assigns 0 as a resource id.
            iconRes = 0;
        } else if (type == SearchResultItem.IconType.TARGET) {
            iconRes = CommonIcons.target;
        } else if (type == SearchResultItem.IconType.GEO_LOCATION) {
            iconRes = LocationIcons.geoLocation;
        } else if (type == SearchResultItem.IconType.FAVORITE) {
            iconRes = LocationIcons.favorite;
        } else if (type == SearchResultItem.IconType.RECENT) {
            iconRes = CommonIcons.recent;
        } else if (type == SearchResultItem.IconType.AIRPORT) {
            iconRes = CommonIcons.airport;
        } else if (type == SearchResultItem.IconType.DRAG_HANDLE) {
            iconRes = LocationIcons.dragHandle;
        } else {
            // Reached for a null type as well as any unlisted constant, since every comparison
            // above is false for null.
            throw new kotlin.NoWhenBranchMatchedException();
        }
        return iconRes;
    }

    public static final int getIconRes(SearchResultItem.IconType type) {
        return resolveIconRes(type);
    }
}

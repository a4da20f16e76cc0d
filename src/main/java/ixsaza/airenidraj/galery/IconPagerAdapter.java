package ixsaza.airenidraj.galery;

public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    /**
     * Number of pages; valid values for index in getIconResId run from 0 to this count minus one.
     */
    int getCount();
}

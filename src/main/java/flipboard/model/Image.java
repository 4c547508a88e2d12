package flipboard.model;

/**
 * An image in up to three sizes: the small and medium urls are at most SMALL_SIZE and MEDIUM_SIZE
 * pixels on their longest side, the large url is the original.
 */
public class Image {

    static final int SMALL_SIZE = 240;
    static final int MEDIUM_SIZE = 640;

    public int original_width;
    public int original_height;
    public String smallURL;
    public String mediumURL;
    public String largeURL;

    public boolean hasValidUrl() {
        return getLargestAvailableUrl() != null;
    }

    /**
     * @return the smallest url whose size covers the given screen, else the largest
     */
    public String getBestFitUrl(int width, int height) {
        int size = Math.max(width, height);
        if (smallURL != null && SMALL_SIZE >= size) {
            return smallURL;
        }
        if (mediumURL != null && MEDIUM_SIZE >= size) {
            return mediumURL;
        }
        return getLargestAvailableUrl();
    }

    public String getLargestAvailableUrl() {
        return largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL;
    }

    public String getSmallestAvailableUrl() {
        return smallURL != null ? smallURL : mediumURL != null ? mediumURL : largeURL;
    }
}

/*
 * Fixed-URL QyImage: it returns the URL it was built with, unchanged and possibly null.
 */
package unnamed;

import com.mcto.sspsdk.QyImage;

/**
 * An ad image given by its URL.
 */
final class UrlImage implements QyImage {
    private final String url;

    UrlImage(String url) {
        this.url = url;
    }

    @Override
    public String getImageUrl() {
        return url;
    }
}

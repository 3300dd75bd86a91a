/*
 * An ad image, exposed only as the URL the app loads itself.
 */
package com.mcto.sspsdk;

/**
 * An image of an ad, for the app to load.
 */
public interface QyImage {
    String getImageUrl();
}

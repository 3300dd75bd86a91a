package unnamed;

import java.util.List;

/**
 * A tracker of an ad: the URLs it has for each tracking event.
 */
interface TrackingProvider {
    /**
     * The URLs to request when the event happens; null or empty when the tracker reports no such
     * event.
     */
    List<String> getTrackingUrls(TrackingEvent event, AdItem item);

    /**
     * The URLs the ad's tunnel data (AdItem.getAdTunnelData) keeps for the event, requested later
     * by whoever sees it happen (download, install, conversion).
     */
    List<String> getTunnelUrls(TrackingEvent event, AdItem item);
}

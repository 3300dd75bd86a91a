/*
 * A plain holder: one mutable list, empty at first, that callers fill directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The creatives of an ad response that are to be fetched ahead of their show.
 */
final class CreativeSet {
    /**
     * Package-visible and final, so callers add to and read this same list.
     */
    final List<Creative> creatives = new ArrayList<>();
}

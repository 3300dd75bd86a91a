/*
 * An immutable configuration built through Builder. The container may be left null, since build
 * does not check it.
 */
package unnamed;

import android.view.ViewGroup;

/**
 * How a native ad's video is shown: the container that holds the video view.
 */
final class PlayerConfig {
    final ViewGroup container;

    private PlayerConfig(Builder builder) {
        container = builder.container;
    }

    static final class Builder {
        private ViewGroup container;

        Builder setContainer(ViewGroup container) {
            this.container = container;
            return this;
        }

        PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }
}

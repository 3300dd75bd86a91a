/*
 * Passes video view readiness to the owning AdBaseView by setting bit 1 of its interactionFlags
 * and calling refreshState. The other view events are ignored.
 */
package unnamed;

class VideoViewListener implements AdVideoView.AdVideoViewListener {

    final AdBaseView owner;

    VideoViewListener(AdBaseView host) {
        this.owner = host;
    }

    @Override
    public void onVideoViewReady(PlayerConfig playerConfig) {
        // bit 1 marks the video view as ready
        this.owner.interactionFlags |= 1;
        this.owner.refreshState();
    }

    @Override
    public void onViewAttached() {

    }

    @Override
    public void onViewDetached() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }


}

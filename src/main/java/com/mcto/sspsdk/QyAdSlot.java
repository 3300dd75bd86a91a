/*
 * Immutable description of an ad slot, made with the nested Builder. The builder starts with an
 * empty code id and both flags false. build copies its current values into a QyAdSlot whose fields
 * are final.
 */
package com.mcto.sspsdk;

/**
 * An ad slot as the app describes it: its code id and what the SDK may do for it.
 */
public final class QyAdSlot {
    private final String codeId;
    private final boolean supportPreRequest;
    private final boolean autoDownloadInLandingPage;

    private QyAdSlot(Builder builder) {
        codeId = builder.codeId;
        supportPreRequest = builder.supportPreRequest;
        autoDownloadInLandingPage = builder.autoDownloadInLandingPage;
    }

    public String getCodeId() {
        return codeId;
    }

    /**
     * Whether splash requests send the records of the creatives preloaded for today.
     */
    public boolean isSupportPreRequest() {
        return supportPreRequest;
    }

    /**
     * Whether a click on a direct-download ad may start the download.
     */
    public boolean isAutoDownloadInLandingPage() {
        return autoDownloadInLandingPage;
    }

    public static final class Builder {
        /**
         * Defaults to the empty string, so a slot built without calling codeId still has a
         * non-null id, unless codeId(null) is called.
         */
        private String codeId = "";
        private boolean supportPreRequest;
        private boolean autoDownloadInLandingPage;

        public Builder codeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder supportPreRequest(boolean supportPreRequest) {
            this.supportPreRequest = supportPreRequest;
            return this;
        }

        public Builder autoDownloadInLandingPage(boolean autoDownloadInLandingPage) {
            this.autoDownloadInLandingPage = autoDownloadInLandingPage;
            return this;
        }

        /**
         * Each call makes a new slot from the builder's current values. One builder can therefore
         * produce several slots, and later setter calls leave slots already built unchanged.
         */
        public QyAdSlot build() {
            return new QyAdSlot(this);
        }
    }
}

/*
 * Mutable record of one app download. The id is fixed at construction and every other field is set
 * afterwards. DownloadManager keeps one Entry per id and binds its downloader to the first AdInfo
 * of that id. It copies the URL, tracking info and download type onto that object from later
 * AdInfos with the same id.
 */
package unnamed;

/**
 * The download of an ad's app: its id (from the apk name and package name), file, URL, status
 * (0 init, 1 downloading, 2 paused, 3 cancelled, 5 downloaded, 6 failed) and tracking data.
 */
public final class AdInfo {
    private final String id;
    private String fileName;
    private String url;
    private String packageName;
    private String trackingInfo;
    private String extraInfo;
    /**
     * Stays 0, the init status, until it is set.
     */
    private int status;
    private int downloadType;
    private long totalBytes;

    AdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Builds an AdInfo whose id is a hash of the apk name and package name and whose file is
     * the apk name (or the id when there is none) with ".apk".
     */
    public static final class Builder {
        private String apkName;
        private String packageName;

        public Builder setApkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public AdInfo build() {
            // The "|" separator keeps apk "ab" with package "c" apart from apk "a" with package
            // "bc". A null name or package is hashed as the text "null".
            AdInfo info = new AdInfo(AdDataUtils.hash(apkName + "|" + packageName));
            info.packageName = packageName;
            // An apk name of "game" gives "game.apk". With no apk name, the file is the 32-digit
            // id plus ".apk".
            info.fileName = (StringUtils.isEmpty(apkName) ? info.id : apkName) + ".apk";
            return info;
        }
    }
}

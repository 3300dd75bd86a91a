/*
 * Dispatches a native-ad click by its ClickThroughType. Depending on the type it opens URLs
 * through ACTION_VIEW intents or starts or pauses a download through DownloadManager, and the int
 * result encodes what happened. open is the single place intents are started, and it turns a
 * missing handler into false instead of an exception.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Acts on a click on a native ad according to its click-through type.
 */
final class ClickHandler {
    /**
     * The result when a deeplink opened an app.
     */
    static final int DEEPLINK_OPENED = 4;

    private ClickHandler() {
    }

    /**
     * Landing-page and registration ads open the click-through URL. A deeplink ad opens its
     * deeplink (the click-through URL) and gives 4 when an activity took it, else opens its
     * landing page (lpSdkUrl). A direct-download ad pauses its running download (task status 1 on
     * the click), or else starts or resumes it, when the item's enabled flag allows it (set from
     * the slot before the call), else opens the URL.
     *
     * @return 4 for an opened deeplink, the click-through type's value for any other action taken,
     * 0 when nothing could be done
     */
    static int handle(Context context, AdItem item, ClickEvent event) {
        // The type chooses the branch; UNKNOWN and any unlisted type return 0 without doing
        // anything.
        ClickThroughType type = item.getClickType();
        String url = item.getClickThroughUrl();
        Logger.d("ssp_click", "handle: " + type + " area " + event.area + " task " + event.taskStatus, null);
        switch (type) {
            case DEEPLINK:
                // Example: for a DEEPLINK item whose URL no app handles, control falls through to
                // the landing page; the result is 14 if that page opens and 0 if it does not.
                if (open(context, url)) {
                    return DEEPLINK_OPENED;
                }
                return open(context, item.getLpSdkUrl()) ? type.getValue() : 0;
            case DIRECT_DOWNLOAD:
                if (item.isEnabledFlag()) {
                    AdInfo info = new AdInfo.Builder()
                            .setApkName(item.getCreativeObject().optString("apkName"))
                            .setPackageName(url)
                            .build();
                    info.setUrl(url);
                    info.setTrackingInfo(item.getAdTunnelData());
                    info.setDownloadType(item.getDownloadType());
                    // Status 1 pauses; -1 (never set) or any other status calls start, so a click
                    // without a task status always starts the download.
                    if (event.taskStatus == 1) {
                        com.mcto.sspsdk.e.m.DownloadManager.getInstance().pause(info);
                    } else {
                        com.mcto.sspsdk.e.m.DownloadManager.getInstance().start(info);
                    }
                    // Returns 11 whether the download was paused or started, since the download
                    // calls report no outcome here.
                    return type.getValue();
                }
                // With the enabled flag off, a direct-download ad behaves like a landing-page ad.
                return open(context, url) ? type.getValue() : 0;
            case DEFAULT:
            case REGISTRATION:
                return open(context, url) ? type.getValue() : 0;
            default:
                return 0;
        }
    }

    /**
     * Starts an activity viewing the URL; false for an empty URL or when no activity takes it.
     */
    private static boolean open(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.d("ssp_click", "open: no activity for " + url, e);
            return false;
        }
    }
}

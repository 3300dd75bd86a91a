/*
 * Static helpers that place downloaded APKs in the app's own storage and hand one to the system
 * installer.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Files of app downloads.
 */
final class FileUtils {
    private static final String TAG = "ssp_file";

    private FileUtils() {
    }

    /**
     * The app's external "Download" files folder, or "Download" in its files folder when there is
     * no external storage.
     */
    static File getDownloadDir(Context context) {
        // This is null when external storage is not available. The fallback uses internal storage,
        // and that directory is not created here.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Hands the APK file to the system installer. A file:// Uri is refused from Android 7 on
     * when the host app enforces file Uri exposure; the failure is logged.
     */
    static void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the package installer the handler. FLAG_ACTIVITY_NEW_TASK is
        // needed to start an activity from a context that is not an Activity.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing handler (ActivityNotFoundException) and the file Uri exposure error are both
        // RuntimeExceptions, so either one lands in the catch.
        try {
            ContextHolder.getContext().startActivity(intent);
        } catch (RuntimeException ex) {
            Logger.error(TAG, "install apk failed.", ex);
        }
    }
}

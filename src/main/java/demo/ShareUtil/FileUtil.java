package demo.ShareUtil;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The Uri under which another app may read file: from API 24 through this app's FileProvider
     * ("<package>.fileprovider"), below it a file Uri. Null when the file does not exist or the
     * provider refuses it.
     */
    public static Uri getFileUri(Context context, String contentType, File file) {
        if (!file.exists()) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getFileUri " + contentType, e);
            return null;
        }
    }
}

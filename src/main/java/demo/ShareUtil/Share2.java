/*
 * Collects share settings in a Builder and turns them into one ACTION_SEND intent carrying a
 * stream Uri and read permission. build() only wraps the builder, so shareBySystem reads the
 * builder's fields at the moment it runs.
 */
package demo.ShareUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Shares one file through an ACTION_SEND intent, to a given component or through a chooser. */
public class Share2 {
    private final Builder builder;

    private Share2(Builder builder) {
        this.builder = builder;
    }

    public void shareBySystem() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(builder.contentType);
        intent.putExtra(Intent.EXTRA_STREAM, builder.shareFileUri);
        // Lets the receiving app read a content Uri, such as one from FileProvider, without
        // holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A target is used only when both package and class name are non-empty; setting just one
        // of them falls back to the chooser.
        if (!TextUtils.isEmpty(builder.componentPackageName) && !TextUtils.isEmpty(builder.componentClassName)) {
            intent.setClassName(builder.componentPackageName, builder.componentClassName);
            builder.activity.startActivity(intent);
        } else {
            // Wrapping the intent in a chooser makes the user pick the receiving app each time
            // instead of using a saved default.
            builder.activity.startActivity(Intent.createChooser(intent, builder.title));
        }
    }

    public static class Builder {
        private final Activity activity;
        private String contentType;
        private Uri shareFileUri;
        private String componentPackageName;
        private String componentClassName;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setShareToComponent(String packageName, String className) {
            this.componentPackageName = packageName;
            this.componentClassName = className;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}

// Stand-in for the intents helper of the YouTube Android Player API, which Maven Central does not
// serve. It builds the same view intent for the YouTube app and checks it through PackageManager.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /**
     * True when the YouTube app can take a video intent with options.
     */
    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        Intent intent = createPlayVideoIntentWithOptions(context, "", false, false);
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * ACTION_VIEW of vnd.youtube:&lt;videoId&gt; for the YouTube app, with the fullscreen and
     * finish-on-end options as extras.
     */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen, boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.setPackage(YOUTUBE_PACKAGE);
        intent.putExtra("force_fullscreen", fullscreen);
        intent.putExtra("finish_on_ended", finishOnEnd);
        return intent;
    }
}

package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's deferred app link data. There is never a deferred app link here,
 * so the completion handler receives null.
 */
public class AppLinkData {
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** The link's target. */
    public Uri a() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, String applicationId,
                                                CompletionHandler handler) {
        // Always null, on the caller's thread; the real SDK fetches in the background.
        handler.onDeferredAppLinkDataFetched(null);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}

/*
 * Static wrappers, each making a single framework call. They build a MediaRecorder bound to the
 * activity, build a ContentInfo and set its flags, link URI and extras, and make a
 * NetworkRequest.Builder include networks of other UIDs.
 */
package app.call2;

import android.content.ClipData;
import android.media.MediaRecorder;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import com.dravevio.android.MainActivity;

/** 新 API 调用的转发点。 */
public abstract class PlatformFactory {
    public PlatformFactory() {}

    public static MediaRecorder createMediaRecorder(MainActivity activity) { return new MediaRecorder(activity); }
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) { return new ContentInfo.Builder(clip, source); }
    /**
     * The three apply methods change the builder in place and return nothing.
     */
    public static void applyFlags(ContentInfo.Builder b, int flags) { b.setFlags(flags); }
    public static void applyLinkUri(ContentInfo.Builder b, Uri uri) { b.setLinkUri(uri); }
    public static void applyExtras(ContentInfo.Builder b, Bundle extras) { b.setExtras(extras); }
    public static void includeOtherUidNetworks(NetworkRequest.Builder b) { b.setIncludeOtherUidNetworks(true); }
}

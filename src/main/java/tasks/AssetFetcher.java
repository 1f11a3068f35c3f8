/*
 * Holds the state for one asset read: a key chosen by SDK level at construction, a target file,
 * and a callback that learns of outcomes. openAsset opens an asset as a stream and also reports a
 * failure to the callback when the not-found message mentions compression. dispatchCallback wraps
 * an index and payload in a CallbackTask, so the callback's onResult runs on the supplied executor
 * instead of the calling thread.
 */
package tasks;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.profileinstaller.DexProfileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFetcher {
    public boolean closed;

    public final Executor executor;
    public final String name;
    public final byte[] key;
    public DexProfileData[] profile;

    public final FetchCallback callback;
    public final File file;
    public byte[] fallbackBytes;

    public AssetFetcher(AssetManager assetManager, Executor executor, FetchCallback fetchCallback, String name, File file) {
        this.closed = false;
        this.executor = executor;
        this.callback = fetchCallback;
        this.name = name;
        this.file = file;

        byte[] keyBytes;
        // SDK levels 24 to 34 map to one of five key arrays, with neighbouring levels sharing an
        // array. Levels below 24 reach the default case and levels above 34 skip the switch, so
        // key stays null for both.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            switch (Build.VERSION.SDK_INT) {
                case 24:
                case 25:
                    keyBytes = ProfileSupport.api24Bytes;
                    break;
                case 26:
                    keyBytes = ProfileSupport.api26Bytes;
                    break;
                case 27:
                    keyBytes = ProfileSupport.api27Bytes;
                    break;
                case 28:
                case 29:
                case 30:
                    keyBytes = ProfileSupport.api28Bytes;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    keyBytes = ProfileSupport.api31Bytes;
                    break;
                default:
                    keyBytes = null;
                    break;
            }
        } else {
            keyBytes = null;
        }
        this.key = keyBytes;
    }

    public final FileInputStream openAsset(AssetManager assetManager, String assetName) throws IOException {
        FileInputStream stream;
        try {
            stream = assetManager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // A missing asset always yields null. Only a not-found error whose message mentions
            // compression also triggers onFailure, and the caller still gets null in that case.
            if (message != null && message.contains("compressed")) {
                this.callback.onFailure();
            }
            stream = null;
        }
        return stream;
    }

    public final void dispatchCallback(int index, Serializable payload) {
        CallbackTask runnable = new CallbackTask(this, index, payload);
        this.executor.execute(runnable);
    }
}

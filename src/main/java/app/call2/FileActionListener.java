/*
 * Handles the file menu dialog, where which picks the action taken on the given file. Item 0 opens
 * the file in another app through a FileProvider content URI. Item 1 stores the file in
 * captureFile and launches attachLauncher with a sanitised display name. Any other index copies
 * path to the clipboard.
 */
package app.call2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import helper.BatteryHelper;

import java.io.File;

/** File menu: 0 opens the file, 1 saves a copy, anything else copies its path. */
public final class FileActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final File file;
    public final String displayName;
    public final String path;

    public FileActionListener(MainActivity activity, File file, String displayName, String path) {
        this.activity = activity;
        this.file = file;
        this.displayName = displayName;
        this.path = path;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        File file = this.file;
        MainActivity activity = this.activity;
        if (which != 0) {
            if (which != 1) {
                ClipboardManager systemService = activity.getSystemService(ClipboardManager.class);
                if (systemService != null) {
                    // A missing clipboard service skips the copy, yet the toast saying the path
                    // was copied still appears.
                    systemService.setPrimaryClip(ClipData.newPlainText("dravevio-path", path));
                }
                activity.showToastFor(2600L, "File path copied");
            } else {
                // captureFile must be set before the launch, because ResultCallback with kind 1
                // reads and clears it when a destination arrives.
                activity.captureFile = file;
                String name = BatteryHelper.sanitizeName(displayName);
                activity.attachLauncher.launch(name);
            }
        } else {
            Uri uri;
            try {
                // The authority is the package name plus .fileprovider. getUriForFile throws for a
                // file outside the provider's configured paths, which ends in the open-failed
                // toast.
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            } catch (Throwable e) {
                Log.w("RoomTalk.UI", "\u53d6 FileProvider URI \u5931\u8d25", e);
                String string = activity.getString(R.string.file_open_failed);
                activity.showToastFor(2600L, string);
                return;
            }
            String type = activity.getContentResolver().getType(uri);
            if (type == null) {
                type = "*/*";
            }
            try {
                // The read grant lets the viewer open the content URI. Without it, other apps
                // cannot open the file.
                activity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Throwable e) {
                Log.w("RoomTalk.UI", "\u6ca1\u6709\u5e94\u7528\u80fd\u6253\u5f00 ".concat(type), e);
                String string = activity.getString(R.string.file_open_failed);
                activity.showToastFor(2600L, string);
            }
        }
    }
}

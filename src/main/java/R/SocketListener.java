/*
 * Acts as OkHttp's WebSocket listener for SignalClient and, through its other constructors, as an
 * alert-dialog builder and a list cursor; which role applies depends on what owner holds. In the
 * listener role, each callback first compares its own generation with the client's current
 * generation and drops events from a replaced socket. It then hands the work to the client's
 * mainHandler, because OkHttp calls these methods on its own threads. The generation field is
 * reused as the dialog theme id and as the list index in the other roles.
 */
package R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 信令 WebSocket 监听：open/message/failure 转回主线程处理，并按连接代数忽略过期 socket。
 * 同一个类也承担对话框构建和列表游标。
 */
public final class SocketListener extends WebSocketListener {

    /**
     * Holds the connection generation, the dialog theme id or the list index, depending on the
     * constructor used.
     */
    public int generation;
    /**
     * Holds a SignalClient, an e.AlertParams or a List; each method casts to the type it needs and
     * throws ClassCastException on another.
     */
    public final Object owner;

    /**
     * Listener role: bound to one SignalClient and to the generation the client had when this
     * socket was opened.
     */
    public SocketListener(int generation, SignalClient owner) {
        this.generation = generation;
        this.owner = owner;
    }

    public e.AlertDialog buildDialog() {
        e.AlertParams params = (e.AlertParams) this.owner;
        ContextThemeWrapper themeContext = params.mContext;
        // In the dialog role, generation holds the theme id resolved by the Context constructor.
        int theme = this.generation;
        e.AlertDialog dialog = new e.AlertDialog(themeContext, theme);
        e.AlertController controller = dialog.mAlert;
        View customView = params.mCustomTitleView;
        // A custom title view takes precedence, and the title and icon are then not applied.
        if (customView != null) {
            controller.mCustomTitleView = customView;
        } else {
            CharSequence title = params.mTitle;
            if (title != null) {
                controller.mTitle = title;
                TextView textView = controller.mTitleView;
                // The controller's views may not exist yet, so the value is stored on the
                // controller and pushed to the view only if the view is present.
                if (textView != null) textView.setText(title);
            }
            Drawable icon = params.mIcon;
            if (icon != null) {
                controller.mIcon = icon;
                ImageView imageView = controller.mIconView;
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    controller.mIconView.setImageDrawable(icon);
                }
            }
        }
        String message = params.mMessage;
        if (message != null) {
            controller.mMessage = message;
            TextView messageView = controller.mMessageView;
            if (messageView != null) messageView.setText(message);
        }
        CharSequence posText = params.mPositiveButtonText;
        if (posText != null) {
            controller.setButton(DialogInterface.BUTTON_POSITIVE, posText, params.mPositiveButtonListener);
        }
        CharSequence negText = params.mNegativeButtonText;
        if (negText != null) {
            controller.setButton(DialogInterface.BUTTON_NEGATIVE, negText, params.mNegativeButtonListener);
        }
        // A list is built when items or an adapter is given; a supplied adapter is used as is, and
        // mItems only feed the fallback adapter.
        if (params.mItems != null || params.mAdapter != null) {
            View inflated = params.mInflater.inflate(controller.mListLayout, null);
            ListView listView = (ListView) inflated;
            boolean useCheck = params.mIsSingleChoice;
            int itemLayout;
            // Single choice uses the single-choice row layout and, further down,
            // CHOICE_MODE_SINGLE.
            if (useCheck) itemLayout = controller.mSingleChoiceItemLayout;
            else itemLayout = controller.mListItemLayout;
            Object adapter = params.mAdapter;
            if (adapter == null) {
                ContextThemeWrapper ctx = params.mContext;
                CharSequence[] items = params.mItems;
                // The fallback adapter binds each item to android.R.id.text1 in the chosen row
                // layout.
                adapter = new e.CheckedItemAdapter(ctx, itemLayout, android.R.id.text1, items);
            }
            controller.mAdapter = (ListAdapter) adapter;
            controller.mCheckedItem = params.mCheckedItem;
            // Item clicks are wired only when a click listener was given.
            if (params.mOnClickListener != null) {
                listView.setOnItemClickListener(new e.ListItemClickListener(params, controller));
            }
            if (useCheck) listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            controller.mListView = listView;
        }
        // The dialog can always be cancelled, including by touching outside it, and any dismiss
        // listener is cleared.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(params.mOnCancelListener);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener keyListener = params.mOnKeyListener;
        // The key listener is set only when one was given; otherwise it is left unchanged.
        if (keyListener != null) dialog.setOnKeyListener(keyListener);
        return dialog;
    }

    public boolean hasNext() {
        // True while the index in generation is below the list size; e.g. a list of 3 gives true
        // at index 2 and false at index 3.
        return this.generation < ((List) this.owner).size();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        SignalClient client = (SignalClient) this.owner;
        int gen = this.generation;
        // Frames from a socket whose generation is no longer current are ignored before any
        // parsing.
        if (gen != client.generation) return;
        // Each text frame is one JSON message, delivered to eventSink on the main thread; a frame
        // that is not JSON is dropped.
        try {
            // Parsing runs on OkHttp's thread, so only the built JSONObject is posted, as
            // TaskRunner kind 10.
            client.mainHandler.post(new TaskRunner(client, 10, new JSONObject(text)));
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        SignalClient client = (SignalClient) this.owner;
        // Close notices from a stale socket are ignored.
        if (this.generation != client.generation) return;
        // The server closed the connection.
        client.mainHandler.post(new SignalTimer(4, client));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        SignalClient self = (SignalClient) this.owner;
        int gen = this.generation;
        // A stale failure is only logged at debug level, so a socket cancelled by disconnect or
        // scheduleReconnect posts nothing to the main thread.
        if (gen != self.generation) {
            Log.d("RoomTalk.Signal", "忽略过期 socket 的 onFailure（第 " + gen + " 代，当前第 " + self.generation + " 代）：" + t.getMessage());
            return;
        }
        SignalClient client = (SignalClient) this.owner;
        // The throwable is passed unchanged in TaskRunner kind 11 and handled on the main thread.
        client.mainHandler.post(new TaskRunner(client, 11, t));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        SignalClient client = (SignalClient) this.owner;
        int gen = this.generation;
        // An open that arrives after a newer connect started is logged and ignored.
        if (gen != client.generation) {
            StringBuilder msg = new StringBuilder();
            msg.append("忽略过期 socket 的 onOpen（第 ");
            msg.append(gen);
            msg.append(" 代，当前第 ");
            msg.append(client.generation);
            msg.append(" 代）");
            Log.d("RoomTalk.Signal", msg.toString());
            return;
        }
        // Resetting failCount makes the next drop back off from 300 ms again.
        client.failCount = 0;
        client.heartbeatAcked = false;
        client.state = 2;
        // These writes happen on OkHttp's thread; connected is volatile so readers on other
        // threads see it.
        client.connected = true;
        ConnectTimeout timeout = client.connectTimeout;
        if (timeout != null) {
            // Removing the timeout keeps the 15 s watchdog from firing for an attempt that
            // succeeded.
            client.mainHandler.removeCallbacks(timeout);
        }
        client.connectTimeout = null;
        // The follow-up runs on the main thread as SignalTimer kind 3, after all the state above
        // is set.
        client.mainHandler.post(new SignalTimer(3, client));
    }

    public SocketListener(ArrayList items, int variant) {
        // Both branches leave generation at 0, its default value, so the cursor starts at the
        // first element.
        switch (variant) {
            case 3:
                this.generation = 0;
                this.owner = items;
                return;
            default:
                this.owner = items;
                return;
        }
    }

    public SocketListener(Context context) {
        // The theme is resolved once with 0 and then resolved again from that result for the
        // wrapper; the first result is kept in generation and later passed to the AlertDialog.
        int theme = e.AlertDialog.resolveDialogTheme(context, 0);
        ContextThemeWrapper themed = new ContextThemeWrapper(context, e.AlertDialog.resolveDialogTheme(context, theme));
        this.owner = new e.AlertParams(themed);
        this.generation = theme;
    }

    public SocketListener() {
        this.generation = 1;
        // A one-element list holding null, with the index already at 1, so hasNext is false from
        // the start.
        this.owner = Collections.singletonList(null);
    }
}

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
     * Meaning depends on the constructor: connection token, dialog theme or list cursor.
     */
    public int generation;
    /**
     * Holds a SignalClient, an e.c_2 or a List; each method casts to the type it needs and
     * throws ClassCastException on another.
     */
    public final Object owner;

    public SocketListener(int generation, SignalClient owner) {
        this.generation = generation;
        this.owner = owner;
    }

    /**
     * Valid only for an instance built with the Context constructor.
     */
    public e.g_2 buildDialog() {
        e.c_2 params = (e.c_2) this.owner;
        ContextThemeWrapper themeContext = params.a;
        int theme = this.generation;
        e.g_2 dialog = new e.g_2(themeContext, theme);
        e.f controller = dialog.f_2;
        View customView = params.e;
        // A custom view replaces title and icon; message, buttons and list are still applied.
        if (customView != null) {
            controller.u = customView;
        } else {
            CharSequence title = params.d;
            if (title != null) {
                controller.d_3 = title;
                TextView textView = controller.s;
                if (textView != null) textView.setText(title);
            }
            Drawable icon = params.c;
            if (icon != null) {
                controller.q = icon;
                ImageView imageView = controller.r;
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    controller.r.setImageDrawable(icon);
                }
            }
        }
        String message = params.f;
        if (message != null) {
            controller.e = message;
            TextView messageView = controller.t;
            if (messageView != null) messageView.setText(message);
        }
        CharSequence posText = params.g;
        if (posText != null) {
            controller.b(DialogInterface.BUTTON_POSITIVE, posText, params.h);
        }
        CharSequence negText = params.i;
        if (negText != null) {
            controller.b(DialogInterface.BUTTON_NEGATIVE, negText, params.j);
        }
        // A list is built when items or an adapter are given; an explicit adapter wins over items.
        if (params.m != null || params.n != null) {
            View inflated = params.b.inflate(controller.y, null);
            ListView listView = (ListView) inflated;
            boolean useCheck = params.p;
            int itemLayout;
            if (useCheck) itemLayout = controller.z;
            else itemLayout = controller.A;
            Object adapter = params.n;
            if (adapter == null) {
                ContextThemeWrapper ctx = params.a;
                CharSequence[] items = params.m;
                adapter = new e.e_2(ctx, itemLayout, android.R.id.text1, items);
            }
            controller.v = (ListAdapter) adapter;
            controller.w = params.q;
            if (params.o != null) {
                listView.setOnItemClickListener(new e.b(params, controller));
            }
            if (useCheck) listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            controller.f = listView;
        }
        // The dialog is always cancelable, also by touching outside.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(params.k);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener keyListener = params.l;
        if (keyListener != null) dialog.setOnKeyListener(keyListener);
        return dialog;
    }

    /**
     * Valid only with the ArrayList or no-argument constructor.
     */
    public boolean hasNext() {
        return this.generation < ((List) this.owner).size();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        SignalClient client = (SignalClient) this.owner;
        int gen = this.generation;
        // generation is volatile, so this sees the increments made on the main thread; callbacks
        // from a superseded socket are dropped.
        if (gen != client.generation) return;
        // Each text frame is one JSON message, delivered to eventSink on the main thread; a frame
        // that is not JSON is dropped.
        try {
            client.mainHandler.post(new TaskRunner(client, 10, new JSONObject(text)));
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        SignalClient client = (SignalClient) this.owner;
        if (this.generation != client.generation) return;
        // The server closed the connection.
        client.mainHandler.post(new SignalTimer(4, client));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        SignalClient self = (SignalClient) this.owner;
        int gen = this.generation;
        if (gen != self.generation) {
            Log.d("RoomTalk.Signal", "忽略过期 socket 的 onFailure（第 " + gen + " 代，当前第 " + self.generation + " 代）：" + t.getMessage());
            return;
        }
        SignalClient client = (SignalClient) this.owner;
        client.mainHandler.post(new TaskRunner(client, 11, t));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        SignalClient client = (SignalClient) this.owner;
        int gen = this.generation;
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
        // Resetting failCount makes the next backoff start again at 300 ms.
        client.failCount = 0;
        client.heartbeatAcked = false;
        client.state = 2;
        client.connected = true;
        // The connection opened, so the pending 15 s timeout must not fire.
        ConnectTimeout timeout = client.connectTimeout;
        if (timeout != null) {
            client.mainHandler.removeCallbacks(timeout);
        }
        client.connectTimeout = null;
        client.mainHandler.post(new SignalTimer(3, client));
    }

    /**
     * Both variants store the list; variant 3 also sets the cursor to 0.
     */
    public SocketListener(ArrayList items, int variant) {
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
        int theme = e.g_2.j(context, 0);
        ContextThemeWrapper themed = new ContextThemeWrapper(context, e.g_2.j(context, theme));
        this.owner = new e.c_2(themed);
        // This theme id is passed to the dialog in buildDialog.
        this.generation = theme;
    }

    /**
     * Cursor 1 over a one-element list, so hasNext is false from the start.
     */
    public SocketListener() {
        this.generation = 1;
        this.owner = Collections.singletonList(null);
    }
}

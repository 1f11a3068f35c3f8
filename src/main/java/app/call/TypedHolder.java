/*
 * A single class that takes many roles, where each constructor sets kind and puts the object that
 * role works on into the untyped target field. Each method casts target to the type its role
 * needs, so it only works on a holder built for that role; on a target of another type its cast
 * throws ClassCastException. The roles include per-room trust and block storage and a device id in
 * SharedPreferences, an alternating header name/value list, profile-install result logging,
 * cascading-menu hover and presenter callbacks, a ContentInfo and its builder, and an emoji
 * metadata loader.
 */
package app.call;

import app.call2.DispatchRunnable;
import app.call2.PlatformFactory;

import connection.ConnectionPoolImpl;

import content.ContentData;
import content.ContentDataBuilder;
import content.ContentPayload;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;

import http.HeaderBlock;

import inputcontent.ContentUriInfoApi25;
import inputcontent.ContentUriInfoLegacy;

import menu.CascadingPopup;
import menu.HoverRunnable;
import menu.MenuModel;
import menu.MenuModelCallback;
import menu.NestedMenu;
import menu.PopupInfo;
import menu.PresenterCallback;

import androidx.emoji2.text.MetadataRepoLoaderCallback;

import tasks.FetchCallback;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

import widget.ItemHoverListener;
import widget.MenuClickRelay;
import widget.OverflowPresenter;
import widget.StateCallback;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import widget.ActionMenuView;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuView.OnMenuItemClickListener;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.dravevio.android.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.internal.concurrent.TaskRunner;

public class TypedHolder implements FetchCallback, androidx.emoji2.text.MetadataRepoLoader, ItemHoverListener, PresenterCallback, MenuModelCallback, StateCallback, ContentData, ContentDataBuilder {
    /**
     * Role tag set once by each constructor; in this class only toString reads it, to pick the
     * ContentInfo format for kind 24.
     */
    public final int kind;
    /**
     * Public and mutable; the two-argument constructor stores any object here without checking it
     * against kind.
     */
    public Object target;
    static final String PREFS_NAME = "rt_trust";
    static final String DEVICE_ID_KEY = "did";

    /**
     * Target is a flat list in which each name is followed by its value, so index 2k is a name and
     * 2k+1 its value. Values are stored trimmed and names as given: addPair("Accept", " text/html
     * ") appends "Accept", "text/html".
     */
    public void addPair(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList<String> list = (ArrayList) this.target;
        list.add(name);
        list.add(StringsKt.trim(value).toString());
    }

    /**
     * Acts only when the fragment manager has a host: it clears the saved and stopped flags,
     * null-checks the non-config state via getClass, then walks the stored fragments.
     */
    public void clearFragmentState() {
        androidx.fragment.app.StandInFragmentManager manager = ((androidx.fragment.app.StandInFragmentController) this.target).mFragmentManager;
        if (manager.mHost != null) {
            manager.mStateSaved = false;
            manager.mStopped = false;
            manager.mNonConfig.getClass();
            for (Object fragment : manager.mFragmentStore.getFragments()) {
                // A non-null entry is never of the expected fragment type.
                if (fragment != null) {
                    throw new ClassCastException();
                }
            }
        }
    }

    /**
     * Reads the comma-separated entry stored under "block." plus the room, trims each part and
     * drops blank ones; a missing entry gives an empty list. Example: " a, ,b," gives [a, b].
     */
    public List loadBlockedRooms(String room) {
        Intrinsics.checkNotNullParameter(room, "room");
        String blocklist = ((SharedPreferences) this.target).getString("block." + room, null);
        List result;
        if (blocklist != null) {
            Iterable splitParts = StringsKt.split(blocklist, new char[]{','}, false, 0);
            // Pre-sizes the list to the part count when split returns a Collection, otherwise to
            // 10.
            ArrayList<String> mappedItems = new ArrayList(splitParts instanceof java.util.Collection ? ((java.util.Collection) splitParts).size() : 10);
            for (String rawItem : (Iterable<String>) splitParts) {
                String trimmedName = StringsKt.trim((CharSequence) rawItem).toString();
                mappedItems.add(trimmedName);
            }
            ArrayList filteredResult = new ArrayList();
            for (Object item : mappedItems) {
                if (!StringsKt.isBlank((String) item)) {
                    filteredResult.add(item);
                }
            }
            result = filteredResult;
        } else {
            result = CollectionsKt.emptyList();
        }
        return result;
    }

    /**
     * Returns the stored id. When it is missing or blank, it makes a random UUID, saves it and
     * returns it, so later calls return that same value. apply updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public String getOrCreateDeviceId() {
        SharedPreferences prefs = (SharedPreferences) this.target;
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id != null && !StringsKt.isBlank(id)) {
            return id;
        }
        String fresh = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(fresh, "toString(...)");
        prefs.edit().putString(DEVICE_ID_KEY, fresh).apply();
        return fresh;
    }

    @Override
    public void onFailure() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Maps the code to a name and logs it; unknown codes, including 9, log an empty message. Codes
     * 6, 7 and 8 are logged as errors with payload cast to Throwable, so for those codes payload
     * must be a Throwable or null. Example: onResult(7, e) logs "RESULT_IO_EXCEPTION" with e. The
     * code is then set as the receiver's result code.
     */
    @Override
    public void onResult(int code, Serializable payload) {
        String resultString;
        switch (code) {
            case 1:
                resultString = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultString = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultString = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultString = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultString = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultString = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultString = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultString = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultString = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultString = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultString = "";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", resultString);
        } else {
            Log.e("ProfileInstaller", resultString, (Throwable) payload);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Matches names at even indices ignoring case and removes each match along with the value
     * after it. After a removal, index goes back 2 and then forward 2, so the pair that shifted
     * into that slot is checked next. Example: [A,1,a,2,B,3] with "a" leaves [B,3].
     */
    public void removePairsByName(String name) {
        int index = 0;
        while (true) {
            ArrayList<String> list = (ArrayList) this.target;
            if (index >= list.size()) {
                return;
            }
            if (name.equalsIgnoreCase((String) list.get(index))) {
                list.remove(index);
                list.remove(index);
                index -= 2;
            }
            index += 2;
        }
    }

    /**
     * Blank rooms are ignored. Otherwise the trust and block entries for the room are removed in
     * one edit, and the log shows only the room's first 8 characters.
     */
    public void forgetRoomTrust(String room) {
        Intrinsics.checkNotNullParameter(room, "room");
        if (StringsKt.isBlank(room)) {
            return;
        }
        ((SharedPreferences) this.target).edit().remove("trust." + room).remove("block." + room).apply();
        Log.i("RoomTalk.Trust", "\u5df2\u6e05\u9664\u672c\u623f\u95f4\u7684\u8bb0\u5fc6 room=" + StringsKt.take(room, 8) + "\u2026");
    }

    /**
     * Copies the name/value list into an array, keeping the alternating order HeaderBlock reads.
     */
    public HeaderBlock toHeaderBlock() {
        return new HeaderBlock((String[]) ((ArrayList) this.target).toArray(new String[0]));
    }

    /**
     * Cancels all pending hover work on the shared handler, not only this menu's. It then finds
     * this menu among the showing menus; if found, it posts a HoverRunnable for 200 ms later with
     * the next showing menu, or null when this is the last one. Using menu as the token lets
     * onHoverExit cancel only that menu's task.
     */
    @Override
    public void onHoverEnter(MenuModel menu, MenuItemImpl entry) {
        Handler handler = ((CascadingPopup) this.target).handler;
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = ((CascadingPopup) this.target).showingMenus;
        int i = 0;
        int size = arrayList.size();
        while (true) {
            if (i >= size) {
                // -1 means the menu isn't showing, and the hover then does nothing.
                i = -1;
                break;
            } else if (menu == ((PopupInfo) arrayList.get(i)).menu) {
                break;
            } else {
                i++;
            }
        }
        if (i == -1) {
            return;
        }
        int nextIndex = i + 1;
        PopupInfo nextInfo = (nextIndex < arrayList.size() ? (PopupInfo) arrayList.get(nextIndex) : null);
        HoverRunnable hoverRunnable = new HoverRunnable(this, nextInfo, entry, menu);
        long uptimeMillis = SystemClock.uptimeMillis() + 200;
        handler.postAtTime(hoverRunnable, menu, uptimeMillis);
    }

    @Override
    public void onHoverExit(MenuModel menu, MenuItemImpl entry) {
        ((CascadingPopup) this.target).handler.removeCallbacksAndMessages(menu);
    }

    /**
     * Returns false for the presenter's own menu. Any other menu must be a NestedMenu with a
     * non-null item, and the result comes from the presenter's callback, or false if there is
     * none.
     */
    @Override
    public boolean onSubMenuOpened(MenuModel menu) {
        OverflowPresenter presenter = (OverflowPresenter) this.target;
        if (menu == presenter.menu) {
            return false;
        }
        ((NestedMenu) menu).item.getClass();
        PresenterCallback cb = presenter.callback;
        return cb != null ? cb.onSubMenuOpened(menu) : false;
    }

    /**
     * Tells the owner's menu listener through the relay when a click listener is set; always
     * returns false, so the selection counts as not handled here.
     */
    @Override
    public boolean onMenuItemSelected(MenuModel menu, MenuItem menuItem) {
        OnMenuItemClickListener cb = ((ActionMenuView) this.target).mOnMenuItemClickListener;
        if (cb != null) {
            ((MenuClickRelay) cb).owner.menuListener.notifyItemClicked();
        }
        return false;
    }

    /**
     * Closing a nested menu closes its root menu too, with false passed to close; the presenter's
     * callback is then told of the close if one is set.
     */
    @Override
    public void onMenuClosed(MenuModel menu, boolean allMenusAreClosing) {
        if (menu instanceof NestedMenu) {
            NestedMenu nestedMenu = (NestedMenu) menu;
            MenuModel rootMenu = nestedMenu.parent.getRootMenu();
            rootMenu.close(false);
        }
        OverflowPresenter presenter = (OverflowPresenter) this.target;
        PresenterCallback cb = presenter.callback;
        if (cb != null) {
            cb.onMenuClosed(menu, allMenusAreClosing);
        }
    }

    @Override
    public void onMenuChanged(MenuModel menu) {
        MenuClickRelay relay = ((ActionMenuView) this.target).mMenuBuilderCallback;
        if (relay != null) {
            relay.onMenuChanged(menu);
        }
    }

    /**
     * The setters serve the kind-23 builder role and hand each value to PlatformFactory to apply
     * on the ContentInfo.Builder.
     */
    @Override
    public void setLinkUri(Uri uri) {
        PlatformFactory.applyLinkUri((ContentInfo.Builder) this.target, uri);
    }

    /**
     * The getters serve the kind-24 role and read straight from the wrapped ContentInfo.
     */
    @Override
    public int getSource() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.target).getClip();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.target;
    }

    /**
     * Wraps the built ContentInfo in a new kind-24 holder, whose getters then read it.
     */
    @Override
    public ContentPayload build() {
        ContentInfo contentInfo = ((ContentInfo.Builder) this.target).build();
        return new ContentPayload(new TypedHolder(contentInfo));
    }

    @Override
    public void onScrollStateChanged(int state) {
    }

    @Override
    public void setExtras(Bundle extras) {
        PlatformFactory.applyExtras((ContentInfo.Builder) this.target, extras);
    }

    /**
     * Core size 0, a maximum of 1 and an unbounded queue mean at most one thread runs these tasks
     * in order, and it ends after 15 idle seconds. The callback and this executor go to the
     * DispatchRunnable.
     */
    @Override
    public void load(MetadataRepoLoaderCallback callback) {
        androidx.emoji2.text.NamedThreadFactory factory = new androidx.emoji2.text.NamedThreadFactory("EmojiCompatInitializer");
        LinkedBlockingDeque workQueue = new LinkedBlockingDeque();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, workQueue, factory);
        executor.allowCoreThreadTimeOut(true);
        Runnable task = new DispatchRunnable(this, callback, executor, 3);
        executor.execute(task);
    }

    @Override
    public void onPageScrolled(int position, float offset) {
    }

    public TypedHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void setFlags(int flags) {
        PlatformFactory.applyFlags((ContentInfo.Builder) this.target, flags);
    }

    @Override
    public String toString() {
        // Kind 24 prints its ContentInfo inside ContentInfoCompat{...}; every other kind uses
        // Object's default text.
        if (kind == 24) {
            return "ContentInfoCompat{" + (ContentInfo) target + "}";
        } else {
            return super.toString();
        }
    }

    /**
     * Builds a default target by kind: 18 gives a connection pool on the shared TaskRunner, 19 an
     * empty list, 21 no target (it stays null), 22 an insertion-ordered set, and any other kind a
     * map.
     */
    public TypedHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 18: {
                TimeUnit unit = TimeUnit.MINUTES;
                Intrinsics.checkNotNullParameter(unit, "timeUnit");
                ConnectionPoolImpl pool = new ConnectionPoolImpl(TaskRunner.INSTANCE, unit);
                this.target = pool;
                return;
            }
            case 19:
                // Room for 20 entries holds 10 name/value pairs before the list grows.
                this.target = new ArrayList<>(20);
                return;
            case 21:
                return;
            case 22:
                this.target = new LinkedHashSet<>();
                return;
            default:
                // Access order (third argument true) moves an entry to the end on each get, so
                // iteration runs from least to most recently used.
                this.target = new LinkedHashMap<>(0, 0.75F, true);
                return;
        }
    }

    /**
     * Kind 6 opens the private preferences file that the trust, block and device id methods read.
     */
    public TypedHolder(MainActivity activity) {
        this.kind = 6;
        this.target = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public TypedHolder(TextView view) {
        this.kind = 4;
        this.target = new EmojiTextViewHelper(view);
    }

    public TypedHolder(EditText text) {
        this.kind = 3;
        this.target = new EmojiEditTextHelper(text);
    }

    /**
     * Keeps the application context rather than the one passed in, so the holder doesn't keep an
     * activity alive.
     */
    public TypedHolder(Context context) {
        this.kind = 7;
        this.target = context.getApplicationContext();
    }

    /**
     * Uses the API 25 implementation on Android 7.1 and later and the legacy one below that, with
     * the same three arguments.
     */
    public TypedHolder(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.target = new ContentUriInfoApi25(contentUri, description, linkUri);
        } else {
            this.target = new ContentUriInfoLegacy(contentUri, description, linkUri);
        }
    }

    /**
     * No core threads, no upper limit and a SynchronousQueue: each task runs at once on an idle or
     * new thread, and threads idle for 60 seconds end.
     */
    public TypedHolder(ThreadFactory threadFactory) {
        this.kind = 20;
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    /**
     * getClass throws NullPointerException for a null info, so this constructor never stores null.
     */
    public TypedHolder(ContentInfo info) {
        this.kind = 24;
        info.getClass();
        this.target = info;
    }

    /**
     * Kind 23 stores the builder PlatformFactory makes; the setters and build cast it to
     * ContentInfo.Builder.
     */
    public TypedHolder(ClipData data, int source) {
        this.kind = 23;
        this.target = PlatformFactory.newContentInfoBuilder(data, source);
    }
}

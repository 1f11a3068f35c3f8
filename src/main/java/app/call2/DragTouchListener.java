/*
 * Touch listener for the floating call view that tells a drag from a tap, keeping its position
 * state in fields of MainActivity. Down records the pointer and the view's screen position. Moves
 * beyond slop pixels reposition the view through placeCallFloat, and up runs tapAction only when
 * no drag started.
 */
package app.call2;

import android.view.MotionEvent;
import android.view.View;

import com.dravevio.android.MainActivity;

/**
 * 浮球拖动/点击手势：
 * ACTION_DOWN 记按下点 + 取视图屏幕坐标；MOVE 超过 slop 才算拖动（之后跟手移动）；
 * UP 为拖动则仅落位，为点击则执行 tapAction。返回 true 接管触摸。
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final int slop;
    public final ActionTask tapAction;

    public DragTouchListener(MainActivity activity, int slop, ActionTask tapAction) {
        this.activity = activity;
        this.slop = slop;
        this.tapAction = tapAction;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        int val = e.getActionMasked();
        MainActivity act = activity;
        boolean handled = false;
        if (val == 0) { handled = true;
            // dragging serves as the "is dragging" flag and is cleared on every down.
            act.dragStartX = e.getRawX(); act.dragStartY = e.getRawY(); act.dragging = false;
            int[] loc = new int[2]; v.getLocationOnScreen(loc);
            act.floatX = loc[0]; act.floatY = loc[1];
        } else if (val == 2) { handled = true;
            float dx = e.getRawX() - act.dragStartX, dy = e.getRawY() - act.dragStartY;
            // Example with slop 10: a move 6 px from the down point stays a tap, while one 12 px
            // away starts dragging and places the view at floatX + 12.
            if (!act.dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) act.dragging = true;
            if (act.dragging) { act.placeCallFloat(act.floatX + dx, act.floatY + dy); act.dragStartX = e.getRawX(); act.dragStartY = e.getRawY(); }
        } else if (val == 1) { handled = true;
            if (!act.dragging) tapAction.execute();
            act.dragging = false;
        } else if (val == 3) { handled = true;
            act.dragging = false;
        }
        // Only down, move, up and cancel return true; other actions are left unhandled.
        return handled;
    }
}

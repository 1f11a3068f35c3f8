/*
 * IME action listener: mode 0 submits the passcode, and every other value sends the chat message.
 */
package app.call2;

import android.view.KeyEvent;
import android.widget.TextView;

import com.dravevio.android.MainActivity;

/** chat/passcode 输入框 IME 回车的 OnEditorActionListener，吞掉事件统一返回 true。 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int action;
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView tv, int id, KeyEvent e) {
        MainActivity main = activity;
        // The action id and key event are ignored and true is always returned, so every editor
        // action counts as consumed.
        switch (action) {
            case 0: {
                main.submitPasscode();
                return true;
            }
            default: {
                main.sendMessage();
                return true;
            }
        }
    }
}

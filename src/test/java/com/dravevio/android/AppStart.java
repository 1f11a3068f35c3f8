/*
 * Launches MainActivity, checks that the gate screen is visible, then prints the gate's text views
 * to standard output. print skips hidden views and views that are not text views; an empty view
 * shows its hint in brackets instead of its text.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** The README's start command: MainActivity under Robolectric with the stand-in server; prints the gate screen. */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = launch().get();
        View gate = activity.findViewById(R.id.screen_gate);
        assertEquals(View.VISIBLE, gate.getVisibility());
        System.out.println("== Gate screen (stand-in server at " + server.baseUrl() + ")");
        print(activity, R.id.gate_title, R.id.gate_badge, R.id.pass_input, R.id.pass_toggle,
                R.id.enter_room, R.id.gate_version, R.id.gate_digit_hint);
    }

    private static void print(MainActivity activity, int... ids) {
        for (int id : ids) {
            View v = activity.findViewById(id);
            // A hidden or non-text view prints nothing, so the output lists only what is on
            // screen.
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                TextView t = (TextView) v;
                // An empty field prints its hint as "[hint]"; a view with no hint prints "[null]".
                String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text);
            }
        }
    }
}

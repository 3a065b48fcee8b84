/*
 * Walks a view tree depth first and returns its text: a TextView adds its text and a newline, and
 * a ViewGroup then adds its children in order.
 */
package ru.cyrero.chat7ya;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** All the text a view shows, its children's included. */
final class ShownText {
    private ShownText() {}

    static String of(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(of(g.getChildAt(i)));
        }
        return sb.toString();
    }
}

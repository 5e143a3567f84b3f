/*
 * Makes part of a TextView's text clickable. linkify finds the target substring, attaches a
 * LinkSpan over it, and makes sure the view uses LinkMovementMethod; the span passes each click to
 * the listener.
 */
package se.garvera.play.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class LinkSpan extends ClickableSpan {

    public interface OnLinkClickListener {
        void onLinkClick();
    }

    private OnLinkClickListener listener;

    public LinkSpan(OnLinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A null listener makes the click do nothing.
        if (listener != null) listener.onLinkClick();
    }

    public static void linkify(TextView textView, String targetString, OnLinkClickListener listener) {
        CharSequence text = textView.getText();
        String string = text.toString();

        LinkSpan span = new LinkSpan(listener);

        // Only the first exact, case-sensitive occurrence is linked; if the target is absent the
        // view is left unchanged.
        int start = string.indexOf(targetString);
        int end = start + targetString.length();
        if (start == -1) return;

        // Spannable text gets the span in place; other text is copied into a SpannableString that
        // replaces the view's text.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }

        MovementMethod m = textView.getMovementMethod();
        // ClickableSpan only gets taps when the view uses LinkMovementMethod; an existing one is
        // kept.
        if (m == null || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}

package se.garvera.play;

import com.hko.screen.R;

/**
 * The styleable attribute arrays that the custom views read.
 */
public final class ResourceIds {
    public static final class Styleable {
        public static final int[] choice_button_attr = R.styleable.choice_button_attr;
        public static final int[] CustomEditText = R.styleable.CustomEditText;
        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
    }
}

/*
 * An AppCompat edit text whose typeface can be set from layout XML. All the work happens once, in
 * init, while the view is constructed.
 */
package se.garvera.play.widgets

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import com.hko.screen.R

/**
 * Applies a font from the assets "fonts" folder, named by its fontName attribute without
 * its ".ttf" extension.
 */
class CustomEditText @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {

        // Views built in code without attributes, or given a null context, keep the default
        // typeface.
        if (attrs != null && context != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText)
            if (a.hasValue(R.styleable.CustomEditText_fontName)) {
                // For example, fontName "Roboto" loads "fonts/Roboto.ttf". A missing asset makes
                // createFromAsset throw, which fails the inflation.
                val f = a.getString(R.styleable.CustomEditText_fontName) + ".ttf"
                val tf = Typeface.createFromAsset(context.assets, "fonts/$f")
                typeface = tf
            }

            // Recycling returns the typed array for reuse, so it must come after the last read.
            a.recycle()
        }
    }
}

/*
 * An AppCompat text view that loads its typeface from the assets "fonts" folder, named by its
 * fontName attribute. The font is applied once, during construction.
 */
package se.garvera.play.widgets

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.hko.screen.R

class CustomFontTextView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {

        // Without attributes or a context, the default typeface stays.
        if (attrs != null && context != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView)
            if (a.hasValue(R.styleable.CustomFontTextView_fontName)) {
                // The ".ttf" extension is always appended, so the attribute value must omit it.
                val f = a.getString(R.styleable.CustomFontTextView_fontName) + ".ttf"
                val tf = Typeface.createFromAsset(context.assets, "fonts/$f")
                typeface = tf
            }

            // Recycle only after reading the attribute.
            a.recycle()
        }
    }
}

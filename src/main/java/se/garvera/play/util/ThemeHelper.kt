/*
 * Picks brand-specific resources and theme values by comparing BuildConfig.FLAVOR with the Brand
 * flavors, and loads drawables with optional tinting. A drawable request starts in
 * getDrawableAttr, which resolves a theme attribute to a resource id, or in getDrawable, which
 * loads the resource and hands it to tintIfNeeded. tintIfNeeded picks a tint function by flavor,
 * and that function recolours the drawable only if the flavor's id list contains it. The companion
 * functions are static for Java callers, and the instance methods keep no state, so any instance
 * gives the same results.
 */
package se.garvera.play.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.AttrRes
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.TypedValue
import com.hko.screen.BuildConfig
import com.hko.screen.R
import se.garvera.play.app.Brand

class ThemeHelper {

    companion object {
        /**
         * Returns the resource id the attribute resolves to, not a color value, so callers pass it
         * on to ContextCompat.getColor. resolveRefs is true, so chained attribute references are
         * followed; if the attribute holds a literal value rather than a reference, resourceId is
         * 0.
         */
        @JvmStatic
        @ColorRes
        fun getThemeColor(context: Context, @AttrRes attributeColor: Int): Int {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(attributeColor, typedValue, true)

            return typedValue.resourceId
        }

        @JvmStatic
        fun getTitle(text: String?): String {
            // Only the KHPLAY flavor upper-cases titles, using the default locale, so "news"
            // becomes "NEWS"; in every flavor a null text gives an empty string.
            return if (Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                text?.uppercase(java.util.Locale.getDefault()) ?: ""
            } else {
                text ?: ""
            }
        }

        @JvmStatic
        fun sliderPageImages(): IntArray {
            // The page count depends on the flavor: BPL gets four pages, HKO and KHPLAY get three,
            // and any other flavor gets five, always starting from page1 in order.
            return if (Brand.BPL.flavor == BuildConfig.FLAVOR) {
                intArrayOf(
                        R.drawable.page1,
                        R.drawable.page2,
                        R.drawable.page3,
                        R.drawable.page4
                )
            } else if (Brand.HKO.flavor == BuildConfig.FLAVOR || Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                intArrayOf(
                        R.drawable.page1,
                        R.drawable.page2,
                        R.drawable.page3
                )
            } else {
                intArrayOf(
                        R.drawable.page1,
                        R.drawable.page2,
                        R.drawable.page3,
                        R.drawable.page4,
                        R.drawable.page5
                )
            }
        }

    }

    /**
     * Returns null when context is null or the resource can't be loaded. Otherwise the drawable
     * goes through tintIfNeeded, which returns it unchanged when the flavor's list doesn't include
     * drawableId. tintColorAttrId is a theme attribute, not a color, and null means the body text
     * color attribute.
     */
    fun getDrawable(context: Context?, drawableId: Int, @AttrRes tintColorAttrId: Int? = null): Drawable? {
        var drawable: Drawable? = null

        context?.let {
            drawable = ContextCompat.getDrawable(it, drawableId)

            drawable?.let {
                drawable = tintIfNeeded(context, drawableId, it, tintColorAttrId)
            }
        }

        return drawable
    }

    @JvmOverloads
    fun getDrawableAttr(context: Context?, @AttrRes attrDrawableId: Int, @AttrRes tintColorAttrId: Int? = null): Drawable? {
        var drawable: Drawable? = null

        context?.let {
            val value = TypedValue()
            it.theme.resolveAttribute(attrDrawableId, value, true)
            drawable = getDrawable(context, value.resourceId, tintColorAttrId)
        }

        return drawable
    }

    fun getPlaceholderId(): Int {
        // HKO and LAHTI share one placeholder, while GSO and any unlisted flavor fall back to
        // placeholder2x.
        return when (BuildConfig.FLAVOR) {            Brand.GSO.flavor -> R.drawable.placeholder2x
            Brand.KSO.flavor -> R.drawable.placeholder_kso
            Brand.BPL.flavor -> R.drawable.placeholder_bpl
            Brand.KHPLAY.flavor -> R.drawable.placeholder_khplay
            Brand.HKO.flavor,
            Brand.LAHTI.flavor -> R.drawable.placeholder_hko
            else -> { R.drawable.placeholder2x }
        }
    }

    private fun tintIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable? {
        // HKO reuses the KHPLAY tint path and its list, and any flavor not named here, including
        // GSO, goes through the GSO path.
        return when (BuildConfig.FLAVOR) {
            Brand.KSO.flavor -> tintKSOIfNeeded(context, id, drawable, tintColorAttrId)
            Brand.BPL.flavor -> tintBPLIfNeeded(context, id, drawable, tintColorAttrId)
            Brand.KHPLAY.flavor -> tintKHPlayIfNeeded(context, id, drawable, tintColorAttrId)
            Brand.HKO.flavor -> tintKHPlayIfNeeded(context, id, drawable, tintColorAttrId)
            Brand.LAHTI.flavor -> tintLahtiIfNeeded(context, id, drawable, tintColorAttrId)
            else -> tintGSOIfNeeded(context, id, drawable, tintColorAttrId)
        }
    }

    private fun tintKHPlayIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable {

        if (isTintKHPlayNeeded(id)) {
            // mutate() gives this drawable its own state, so setting the tint doesn't recolour
            // other drawables loaded from the same resource that share its constant state.
            drawable.mutate()
            // Without an explicit attribute, the icon takes the theme's body_text_color. In both
            // branches the attribute becomes a color resource through getThemeColor and then a
            // color through ContextCompat.getColor.
            if (tintColorAttrId == null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, R.attr.body_text_color)))
            } else {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, tintColorAttrId)))
            }
        }

        return drawable
    }

    /**
     * Same mutate-then-tint steps as the KHPLAY variant but gated by the KSO list, so
     * R.drawable.search, for example, comes back untinted in the KSO flavor.
     */
    private fun tintKSOIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable {

        if (isTintKSONeeded(id)) {
            drawable.mutate()
            if (tintColorAttrId == null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, R.attr.body_text_color)))
            } else {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, tintColorAttrId)))
            }
        }

        return drawable
    }

    /**
     * Gated by the BPL list, which, unlike the KSO and KHPLAY lists, includes the search icons but
     * not like or dislike.
     */
    private fun tintBPLIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable {

        if (isTintBPLNeeded(id)) {
            drawable.mutate()
            if (tintColorAttrId == null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, R.attr.body_text_color)))
            } else {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, tintColorAttrId)))
            }
        }

        return drawable
    }

    private fun tintLahtiIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable {

        if (isTintLahtiNeeded(id)) {
            drawable.mutate()
            if (tintColorAttrId == null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, R.attr.body_text_color)))
            } else {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, tintColorAttrId)))
            }
        }

        return drawable
    }

    /**
     * Used for GSO and for every flavor not matched in tintIfNeeded; its list holds only the login
     * and search icons.
     */
    private fun tintGSOIfNeeded(context: Context, id: Int, drawable: Drawable, @AttrRes tintColorAttrId: Int?): Drawable {

        if (isTintGSONeeded(id)) {
            drawable.mutate()
            if (tintColorAttrId == null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, R.attr.body_text_color)))
            } else {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, getThemeColor(context, tintColorAttrId)))
            }
        }

        return drawable
    }

    /**
     * Matches exact generated R.drawable ids, so a drawable tints only when it was requested by
     * one of these resource ids.
     */
    private fun isTintKHPlayNeeded(id: Int): Boolean {
        return when (id) {
            R.drawable.dislike,
            R.drawable.download,
            R.drawable.ic_delete,
            R.drawable.ic_login,
            R.drawable.icon_play,
            R.drawable.like -> true
            else -> false

        }
    }

    private fun isTintKSONeeded(id: Int): Boolean {

        return when (id) {
            R.drawable.dislike,
            R.drawable.download,
            R.drawable.ic_delete,
            R.drawable.icon_play,
            R.drawable.like -> true
            else -> false
        }
    }

    private fun isTintBPLNeeded(id: Int): Boolean {
        return when (id) {
            R.drawable.download,
            R.drawable.ic_delete,
            R.drawable.ic_login,
            R.drawable.icon_play,
            R.drawable.search,
            R.drawable.search_close -> true
            else -> false
        }
    }

    private fun isTintLahtiNeeded(id: Int): Boolean {
        return when (id) {
            R.drawable.dislike,
            R.drawable.download,
            R.drawable.ic_delete,
            R.drawable.ic_login,
            R.drawable.icon_play,
            R.drawable.like -> true
            else -> false
        }
    }

    private fun isTintGSONeeded(id: Int): Boolean {
        return when (id) {

            R.drawable.ic_login,
            R.drawable.search,
            R.drawable.search_close -> true
            else -> false
        }
    }

}

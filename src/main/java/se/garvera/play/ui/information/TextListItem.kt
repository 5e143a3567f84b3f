package se.garvera.play.ui.information

/**
 * One row of the information and settings lists: the shown title and, for information rows, the
 * web address it opens.
 */
class TextListItem {
    var title: String? = null
    var link: String? = null

    /**
     * Sets the shown text, the same as the title.
     */
    fun setText(text: String?) {
        // There is no separate text field; this writes the title.
        title = text
    }
}

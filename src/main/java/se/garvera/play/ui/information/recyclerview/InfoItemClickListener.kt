/*
 * Declares the callback for a tapped row in the information list, identified by its position.
 */
package se.garvera.play.ui.information.recyclerview

interface InfoItemClickListener {
    fun onItemClick(position: Int)
}

package views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ViewUtils {
    /** Shows the view, or takes it out of the layout. */
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows the view, or hides it while it keeps its place in the layout. */
    fun setShown(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Inflates with the parent's context, so the views take the parent's theme.
     */
    fun layoutInflater(parent: ViewGroup): LayoutInflater = LayoutInflater.from(parent.context)
}

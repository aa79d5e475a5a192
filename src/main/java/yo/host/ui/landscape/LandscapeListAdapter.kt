/*
 * The rows are one flat list that mixes landscapes and category ids. The view type picks the
 * layout, and each bind sets the text, the check mark and a new click listener. The owner replaces
 * rows and selectedId and then notifies the adapter itself, because neither property tells the
 * adapter of the change.
 */
package yo.host.ui.landscape

import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import views.ViewUtils
import yo.app.R

/**
 * The rows of the landscape organizer's lists: a category's title with its "more" button (a row
 * given by the category's id), or a landscape, marked when it is the one selected.
 */
class LandscapeListAdapter(
    private val onItemClick: (LandscapeItem) -> Unit,
    private val onMoreClick: (String) -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var rows: List<Any> = emptyList()
    var selectedId: String? = null

    // A landscape row is type 1 and is drawn as a single-choice list item. Every other row is type
    // 0 and is taken as a category.
    override fun getItemViewType(position: Int): Int = if (rows[position] is LandscapeItem) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) android.R.layout.simple_list_item_single_choice else R.layout.landscape_category_item
        return object : RecyclerView.ViewHolder(ViewUtils.layoutInflater(parent).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        if (row is LandscapeItem) {
            view as CheckedTextView
            view.text = row.name
            view.isChecked = row.landscapeId == selectedId
            // The listener is set on every bind, because a recycled holder would otherwise keep
            // the listener of the row it showed before.
            view.setOnClickListener { onItemClick(row) }
            return
        }
        // Any category id other than the user's own gets the original landscapes title.
        val title = if (row == LandscapeOrganizerViewModel.CATEGORY_MY) R.string.my_landscapes else R.string.original_landscapes
        view.findViewById<TextView>(R.id.text).setText(title)
        view.findViewById<View>(R.id.button).setOnClickListener { onMoreClick(row as String) }
    }

    override fun getItemCount(): Int = rows.size
}

/*
 * Shows each SurpriseItem's title as one row of a list, reusing a row view when the list hands one
 * back.
 */
package app.host.main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import appui.SurpriseItem

/**
 * The rows of the surprise menu: each surprise's title.
 */
class SurpriseMenuAdapter(private val activity: Activity, private val items: List<SurpriseItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): SurpriseItem = items[position]

    /**
     * The id is the row's position, so it does not stay with an item if the list changes order.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // The row is inflated against parent without being attached, so it gets the parent's
        // layout params.
        val view = convertView as TextView? ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        view.text = items[position].title
        return view
    }
}

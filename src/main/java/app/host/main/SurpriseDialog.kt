/*
 * Builds, but does not show, a titled dialog that lists the adapter's items. Tapping a row
 * dismisses the dialog and passes the row position to the callback.
 */
package app.host.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import i18n.translate
import yo.app.R

object SurpriseDialog {

    @JvmStatic
    fun showSurpriseDialog(
        activity: Activity,
        adapter: SurpriseMenuAdapter,
        callback: (Int) -> Unit
    ): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.surprise_list_layout, null)

        val listView = contentView.findViewById<View>(R.id.list) as ListView
        listView.adapter = adapter

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(translate("Surprises"))
        builder.setView(contentView)
        val dialog = builder.create()
        // Set after create, so the listener can dismiss the dialog it belongs to.
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                dialog.dismiss()
                callback.invoke(position)
            }
        }
        return dialog
    }
}

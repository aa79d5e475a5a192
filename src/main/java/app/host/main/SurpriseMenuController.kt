/*
 * Shows the surprises menu for HostActivity and runs the chosen surprise. The first
 * showSurpriseMenu creates the dialog and adapter; later calls reuse them and refresh the adapter.
 * A row tap turns its position into an item id, which handleSurprise logs and then sends to the
 * main screen or to an external link.
 */
package app.host.main

import analytics.Analytics
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import appui.SurpriseItem
import appui.SurpriseMenuModel
import i18n.translate
import landscape.tasks.ErrorLog

class SurpriseMenuController(private val host: HostActivity) {

    /**
     * Set together with menuDialog on the first showSurpriseMenu. The reuse branch runs only once
     * menuDialog exists, so the adapter is set by then.
     */
    private lateinit var surpriseMenuAdapter: SurpriseMenuAdapter
    private var menuDialog: AlertDialog? = null
    private var params: Map<*, *> = LinkedHashMap<Any, Any>()

    fun getSurpriseModel(): SurpriseMenuModel {
        return host.getModel().getSurpriseMenuModel()
    }

    fun getScreen(): MainScreenController {
        return host.getFragment().mainScreenController
    }

    /**
     * If no app can open the link, an error toast shows; any other exception is reported. The
     * analytics event is logged either way, even after a failure.
     */
    private fun openFillwordsLink() {
        val activity: Activity = getScreen().getActivity()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/APPMETRICA_LINK_ID"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val message = translate("Error")
            val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
            toast.show()
        } catch (e: Exception) {
            ErrorLog.report(e)
        }
        val params = HashMap<String, Any>()
        params["name"] = "fillwords_menu_item_tap"
        Analytics.logEvent("action", params)
    }

    /**
     * Handles errors the same way as openFillwordsLink but logs no event.
     */
    private fun openStoreLink() {
        val activity: Activity = getScreen().getActivity()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=PLAY_APP_ID"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val message = translate("Error")
            val toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT)
            toast.show()
            return
        } catch (e: Exception) {
            ErrorLog.report(e)
            return
        }
    }

    fun handleSurprise(id: String) {
        val params = HashMap<String, Any>()
        params["name"] = "menu_surprise"
        Analytics.logEvent("action", params)
        // Ids outside these five do nothing, though the menu event above is still logged.
        when (id) {
            "football" -> getScreen().openFootball()
            "snow_globus" -> openStoreLink()
            "fillwords" -> openFillwordsLink()
            "fiesta" -> getScreen().startSurprise("fiesta")
            "amelie" -> getScreen().startSurprise("amelie")
        }
    }

    fun showSurpriseMenu() {
        val items: List<SurpriseItem> = getSurpriseModel().getItems()
        val dialog = menuDialog
        val menuDialog =
            if (dialog == null) {
                surpriseMenuAdapter = SurpriseMenuAdapter(host.getActivity(), items)
                val activity: Activity = host.getActivity()
                // Positions map into the items list read on the first call, the same list the
                // adapter was built with.
                val callback: (Int) -> Unit = { position -> onSurpriseSelected(items, position) }
                SurpriseDialog.showSurpriseDialog(activity, surpriseMenuAdapter, callback).also { this.menuDialog = it }
            } else {
                surpriseMenuAdapter.notifyDataSetChanged()
                dialog
            }
        menuDialog.show()
    }

    private fun onSurpriseSelected(items: List<SurpriseItem>, position: Int) {
        val item = items[position]
        handleSurprise(item.id)
    }
}

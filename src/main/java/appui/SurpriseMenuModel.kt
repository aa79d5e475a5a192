package appui

import i18n.translate
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

/**
 * The surprises that the menu offers. The snow globe is a game on Google Play, so it is offered
 * only there; the fillwords game is linked through AppMetrica, so only in the Russian stores.
 */
class SurpriseMenuModel {
    fun getItems(): List<SurpriseItem> {
        // These three come first and in this order, whatever the store.
        val items = arrayListOf(
            SurpriseItem("football", translate("Football")),
            SurpriseItem("fiesta", translate("Fiesta")),
            SurpriseItem("amelie", translate("Amelie"))
        )
        if (YoModel.store == Store.PLAY_STORE) items.add(SurpriseItem("snow_globus", translate("Snow globe")))
        // Checked apart from the Play Store test, so both items may be added, snow globe first.
        if (YoModel.isRussianStore) items.add(SurpriseItem("fillwords", translate("Fillwords")))
        return items
    }
}

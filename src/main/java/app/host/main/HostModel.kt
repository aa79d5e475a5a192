package app.host.main

import appui.SurpriseMenuModel

/**
 * What the host activity's menus show.
 */
class HostModel {
    /**
     * Made once with the host model and handed out as it is.
     */
    private val surpriseMenuModel = SurpriseMenuModel()

    fun getSurpriseMenuModel(): SurpriseMenuModel = surpriseMenuModel
}

/*
 * Hosts the landscape organizer as a child fragment of MainFragment and passes its results back to
 * the caller. open and showOrganizer either add an organizer fragment or reuse the one already in
 * the container, and bindViewModel hooks that fragment's view model for result, close and
 * more-click. A more-click puts a CategoriesFragment inside the organizer, and observeCategories
 * forwards that page's model changes to the organizer's model. A result hides the organizer and
 * reaches onResult only once the native side is ready; until then it waits in pendingResult for
 * applyPendingResult. After a recreation, restoreOrganizer rebinds and hides a visible organizer,
 * and restoreIfPending shows it again.
 */
package app.host.main

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import bundles.BundleConverter
import bundles.MapToBundle
import categorymodel.CategoriesViewModel
import categoryui.CategoriesFragment
import core.DebugFlags
import core.Logger
import analytics.Analytics
import landscape.tasks.ErrorLog
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import params.OrganizerParams
import rs.lib.mp.event.EventListeners
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelOwners
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Landscape organizer controller.
 */
class LandscapeOrganizerController(private val mainFragment: MainFragment) {

    private var destroyed = false
    /**
     * Set by restoreOrganizer when it had to hide a visible organizer. restoreIfPending shows that
     * organizer again and clears this flag, and hideOrganizer also clears it.
     */
    var pendingRestore = false
    /**
     * Holds a result that arrived while mainFragment.isNativeReady was false. applyPendingResult
     * replays it, and applyResult clears it once the result has been delivered.
     */
    var pendingResult: LandscapeOrganizerResult? = null
    /**
     * The caller's callback, replaced by open and restoreOrganizer. open keeps the earlier
     * callback when the organizer is already showing. applyResult calls it last, after the native
     * window is hidden.
     */
    private var onResult: ((LandscapeOrganizerResult) -> Unit)? = null

    /**
     * Counts organizer fragments that have been added but not yet attached. A normal open goes 0
     * to 1 in showOrganizer and back to 0 in handleFragmentAttached. showOrganizer adds no
     * fragment while the count is 1 or more.
     */
    private var fragmentCount = 0

    /**
     * Kept as a field so bindViewModel can test for this same instance with has() before adding
     * it. checkNotNull throws if the signal sends null params.
     */
    private val categorySelectListener = { p: OrganizerParams? -> handleCategoryClick(checkNotNull(p)) }
    /**
     * Kept as fields, like the next listener, so clearListeners can remove the same instances that
     * showOrganizer added.
     */
    private val onBeforeActivityOpenListener = { _: Any? -> handleBeforeOpen() }
    private val onAfterActivityClosedListener = { _: Any? -> handleAfterClose() }

    /**
     * A close from the view model removes the fragment outright rather than hiding it, so the next
     * open builds a fresh organizer.
     */
    private fun handleClose() {
        removeOrganizer()
    }

    private fun handleAfterClose() {
        Logger.info("LandscapeOrganizerController.onAfterActivityClosed()")
        mainFragment.onOrganizerClosed()
    }

    private fun handleBeforeOpen() {
        Logger.info("LandscapeOrganizerController.onBeforeActivityOpen()")
        mainFragment.showNativeWindow()
    }

    private fun handleCategoryClick(p: OrganizerParams) {
        showCategories(p)
    }

    /**
     * When the organizer is already showing, the call only turns its menu back on and hands the
     * new meta info to the model's onReopen, and the callback is left unchanged. Otherwise the
     * call stores the callback, builds arguments holding the selected location's landscape id,
     * shows the native window and then the organizer.
     */
    fun open(metaInfo: Bundle?, onResult: ((LandscapeOrganizerResult) -> Unit)?) {
        Logger.info("LandscapeOrganizerController", "openLandscapeOrganizer")
        val fragment = findOrganizerFragment()
        // A null fragment gives null here, not false, so a missing organizer and a hidden one both
        // go on to the full open.
        if (fragment?.isHidden == false) {
            fragment.setMenuVisibility(true)
            Logger.warning("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
            val bundle = metaInfo ?: Bundle.EMPTY
            val params = BundleConverter.toMap(bundle)
            val organizerParams = OrganizerParams(params)
            val viewModelParams = LandscapeOrganizerViewModel.create(organizerParams)
            model.onReopen(viewModelParams)
            return
        }
        this.onResult = onResult
        Analytics.logEvent("open_landscape_organizer", null)

        val manager = YoModel.locationManager
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(manager.selectedId)
        val bundle = Bundle()
        bundle.putString("selectedLandscapeId", landscapeId)
        if (metaInfo != null) {
            // This runs after the put above, so a selectedLandscapeId key in metaInfo replaces the
            // one looked up.
            bundle.putAll(metaInfo)
        }

        Logger.info("openLandscapeOrganizer(), before native-window open")
        mainFragment.showNativeWindow()
        showOrganizer(bundle)
    }

    /**
     * When the container already holds an organizer whose model reports that the new params need a
     * recreation, that organizer is removed and a new one is added. Otherwise the existing one is
     * rebound and shown with the new params.
     */
    private fun showOrganizer(metaInfo: Bundle) {
        Logger.info("LandscapeOrganizerController", "showLandscapeOrganizer")
        Analytics.setCurrentScreen(hostActivity, "Landscape Organizer")
        val fm = mainFragment.childFragmentManager
        var fragment: Fragment? = fm.findFragmentById(R.id.landscape_organizer_container)
        if (fragment != null) {
            val organizerParams = OrganizerParams(BundleConverter.toMap(metaInfo))
            val viewModelParams = LandscapeOrganizerViewModel.create(organizerParams)
            val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
            if (model.isRecreateRequired(viewModelParams) && fragment != null) {
                removeOrganizer()
                fragment = null
            }
        }
        // isNavigationBarContrastEnforced exists only from API 29. applyResult sets it back to
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = true
        }

        if (fragment == null) {
            // Blocks a second add while an earlier one has not attached yet. Without this, two
            // quick calls could commit two organizers, because commit() runs later.
            if (fragmentCount >= 1) {
                return
            }
            fragmentCount++
            val lof = LandscapeOrganizerFragment()
            YoModel.ad.consentController
            // These arguments become the fragment's arguments with personalised ads always turned
            // off. The caller's bundle is changed in place.
            metaInfo.putBoolean("enable_personalized_ads", false)
            lof.arguments = metaInfo
            // The view model is bound only once the fragment is created, and only once per
            // fragment.
            lof.onCreated.addOnce(EventListeners.create { _: Fragment -> bindViewModel(lof) })
            // Uses add, not addOnce, so every attach of this fragment decrements the counter.
            lof.onAttached.add { _: Fragment -> handleFragmentAttached() }
            lof.onBeforeActivityOpen.add(onBeforeActivityOpenListener)
            lof.onAfterActivityClosed.add(onAfterActivityClosedListener)
            // commit() is asynchronous, so findOrganizerFragment may not see the new fragment
            // right after this call.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, lof)
                .commit()
        }
        else {
            // An existing fragment may have been hidden, so its listeners are bound again before
            // updateOrganizerState pushes the params and shows it.
            bindViewModel(fragment)
            updateOrganizerState(metaInfo)
        }
    }

    /**
     * The count taken after the decrement should be 0. Any other value throws when
     * DebugFlags.throwErrors is set. A value above 0 is also logged with fragmentCounter and
     * reported; for example, two adds followed by one attach leave 1.
     */
    private fun handleFragmentAttached() {
        fragmentCount--
        if (fragmentCount != 0 && DebugFlags.throwErrors) {
            error("Check failed.")
        }
        if (fragmentCount > 0) {
            ErrorLog.putInt("fragmentCounter", fragmentCount)
            ErrorLog.report( IllegalStateException("More than one fragment attached to the model"))
        }
    }

    /**
     * Safe to call again on the same fragment. The has() check keeps the category listener from
     * being added twice when restoreOrganizer or showOrganizer rebinds.
     */
    private fun bindViewModel(fragment: Fragment) {
        val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        model.onResult { onOrganizerResult(it) }
        model.onClose { handleClose() }
        if (!model.moreClickSignal.has(categorySelectListener)) {
            model.moreClickSignal.add(categorySelectListener)
        }
    }

    private fun onOrganizerResult(result: LandscapeOrganizerResult) {
        applyResult(result)
    }

    /**
     * The organizer is hidden first. It is removed as well when the landscape was modified or
     * invalidated. If the native side is not ready, the result is parked before the native window
     * is hidden and before onResult runs. When applyPendingResult replays it, the hide and remove
     * find nothing left to do.
     */
    private fun applyResult(result: LandscapeOrganizerResult) {
        hideOrganizer()
        if (result.isLandscapeModified || result.isInvalidated) {
            removeOrganizer()
        }

        var isNativeReady = mainFragment.isNativeReady
        if (!isNativeReady) {
            pendingResult = result
            return
        }

        pendingResult = null
        mainFragment.hideNativeWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = false
        }
        onResult?.invoke(result)
    }

    /**
     * The organizer model gets params built from the bundle, and a categories page already open is
     * observed again. The fragment is then shown with an asynchronous commit. Returns quietly when
     * there is no organizer.
     */
    private fun updateOrganizerState(bundle: Bundle) {
        val fragment = findOrganizerFragment() ?: return

        val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        val organizerParams = OrganizerParams(BundleConverter.toMap(bundle))
        val viewModelParams = LandscapeOrganizerViewModel.create(organizerParams)
        model.setParams(viewModelParams)

        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            observeCategories()
        }
        mainFragment.childFragmentManager.beginTransaction()
            .show(fragment)
            .commit()
    }

    /**
     * Turns off the organizer's menu while the categories page covers it. commitNow makes the new
     * page findable right away, so observeCategories below can find it.
     */
    private fun showCategories(p: OrganizerParams) {
        val fragment = findOrganizerFragment()
        fragment?.setMenuVisibility(false)

        val categoriesFragment = CategoriesFragment()
        val bundle = MapToBundle.convert(p.toMap())
        if (DebugFlags.isDebug) {
            // Logs the byte size of the categoryItem string, which defaults to "[]", to gauge how
            // big the arguments are.
            Logger.debug("LandscapeOrganizerController", "onMoreClick: parcel size=" + p.getString("categoryItem", "[]").toByteArray().size)
        }
        categoriesFragment.arguments = bundle
        // Throws if the organizer has gone since the lookup above, because the categories page can
        // only live inside it.
        val organizer = checkNotNull(findOrganizerFragment())
        organizer.childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commitNow()
        observeCategories()
    }

    /**
     * The categories model is scoped to its own fragment, while the organizer model comes from
     * ViewModelOwners.owner. Items changed, updated, selected, removed and the landscape id are
     * forwarded one to one. Returns when no categories page is open.
     */
    private fun observeCategories() {
        val categoriesFragment = findCategoriesFragment() ?: return

        // subscribe on model changes
        val categoriesModel = ViewModelProvider(categoriesFragment).get(CategoriesViewModel::class.java)
        val fragment = checkNotNull(findOrganizerFragment())
        val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        // The page's model outlives a recreation and is observed again on reopen and restore, so
        // the listeners of an earlier observe go first.
        categoriesModel.removeListeners()
        categoriesModel.onItemsChanged.add { model.updateItems(it) }
        categoriesModel.onItemUpdated.add { model.updateItem(it) }
        categoriesModel.onItemSelected.add(EventListeners.create { item: LandscapeItem -> selectItem(item) })
        categoriesModel.onLandscapeIdChange.observe { model.setLandscapeId(it) }
        categoriesModel.onItemRemoved.add { model.removeItem(it) }
    }

    /**
     * Clears pendingRestore and the analytics screen even when nothing is visible. The hide uses
     * commitNow, so the following isVisible checks already see it hidden.
     */
    private fun hideOrganizer() {
        pendingRestore = false
        Analytics.setCurrentScreen(hostActivity, null)

        val fm = mainFragment.childFragmentManager
        val fragment = fm.findFragmentById(R.id.landscape_organizer_container)
        if (fragment != null && fragment.isVisible) {
            fm
                .beginTransaction()
                .hide(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitNow()
        }

    }

    /**
     * Removes every more-click listener on the model, not only this controller's, and detaches the
     * activity open and close listeners. The result and close hooks set in bindViewModel are left
     * as they are.
     */
    private fun clearListeners() {
        val fragment = findOrganizerFragment() ?: return

        val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        model.moreClickSignal.removeAll()
        fragment.onBeforeActivityOpen.remove(onBeforeActivityOpenListener)
        fragment.onAfterActivityClosed.remove(onAfterActivityClosedListener)
    }

    private fun selectItem(item: LandscapeItem) {
        val fragment = checkNotNull(findOrganizerFragment())
        val model = ViewModelProvider(fragment, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        model.selectLandscape(item)
    }

    /**
     * Returns false when there is no organizer or it is not visible, so the caller handles back
     * itself. A back press first closes the categories page and turns the organizer's menu back
     * on. Only after that does the organizer get its own chance to handle it.
     */
    fun handleBack(): Boolean {
        val fragment = findOrganizerFragment() ?: return false
        if (!fragment.isVisible) return false

        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            findOrganizerFragment()?.setMenuVisibility(true)

            fragment.childFragmentManager.beginTransaction()
                .remove(categoriesFragment)
                .commitNow()
            return true
        }

        // Hiding the organizer handles the back press, so the caller does not act on it too.
        if (fragment.handleBackPressed()) return true

        mainFragment.hideNativeWindow()
        hideOrganizer()
        return true
    }

    /**
     * The cast throws if a fragment of another type sits in the container.
     */
    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        return mainFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * Looks in the organizer's own child manager, so it returns null whenever there is no
     * organizer.
     */
    private fun findCategoriesFragment(): CategoriesFragment? {
        val organizerFragment = findOrganizerFragment() ?: return null
        return organizerFragment.childFragmentManager
            .findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?
    }

    /**
     * requireActivity throws when mainFragment is not attached.
     */
    private val hostActivity: Activity
        get() = mainFragment.requireActivity()

    // MainFragment acts as a host. We need to host the organizer fragment.
    val hostFragment: MainFragment
        get() = mainFragment


    /**
     * Only detaches listeners. The organizer fragment stays in the fragment manager for
     * restoreOrganizer to find.
     */
    fun onViewDestroyed() {
        Logger.info("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        clearListeners()
    }

    /**
     * Shows an organizer hidden by restoreOrganizer, with params built from an empty bundle.
     */
    fun restoreIfPending() {
        if (!pendingRestore) return
        updateOrganizerState(Bundle())
        pendingRestore = false
    }

    /**
     * Listeners are cleared first while the fragment can still be found.
     * commitNowAllowingStateLoss lets the removal run even after the host's state has been saved.
     */
    fun removeOrganizer() {
        Logger.warning("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) return
        clearListeners()

        mainFragment.childFragmentManager
            .beginTransaction()
            .remove(checkNotNull(findOrganizerFragment()))
            .commitNowAllowingStateLoss()
    }

    /**
     * Meant for the moment the native side becomes ready. If it still is not ready, applyResult
     * parks the result again.
     */
    fun applyPendingResult() {
        val result = pendingResult
        if (result != null) {
            applyResult(result)
        }
    }

    /**
     * Restore organizer if destroyed.
     */
    fun restoreOrganizer(onResult: ((LandscapeOrganizerResult) -> Unit)?) {
        // Binds the recreated organizer to the new callback. A visible one is hidden at once and
        // flagged so that restoreIfPending can show it later. A categories page that survived is
        // observed again.
        this.onResult = onResult
        val fragment = findOrganizerFragment()
        if (fragment != null) {
            bindViewModel(fragment)
            if (!fragment.isHidden) {
                if (DebugFlags.isDebug) {
                    Toast.makeText(hostActivity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }

                mainFragment.childFragmentManager.beginTransaction().hide(fragment).commitNow()
                pendingRestore = true
            }
        }
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            observeCategories()
        }
    }

    companion object
}

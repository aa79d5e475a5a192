/*
 * Holds the state of one landscape editing session: it loads a photo landscape, can rebuild it for
 * the sky editor, and saves it, reporting back through nullable callbacks and observable values
 * that the UI sets or observes. Loading runs at most one LoadPhotoTask at a time and clears
 * loadTask when it finishes. Saving runs at most one CompositeTask at a time. A new photo without
 * a source first gets a free "p<n>" name from FindLandscapeNameTask, whose finish handler appends
 * the SaveLandscapeTask. An existing landscape is saved either as an archive, or as a manifest
 * file followed by a compressed PNG mask. isLoading and isSaving simply report whether those task
 * fields are set.
 */
package eraser.landscape

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.storage.StorageRegistry
import core.Logger
import i18n.translate
import loading.LoadPhotoTask
import photo.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import saving.SaveLandscapeTask
import screen.EditorScreen
import ui.ErrorMessage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import java.io.ByteArrayOutputStream

class EraserViewModel : ViewModel() {

    companion object Factory {

        /**
         * Builds a PhotoData around a fresh LandscapeInfo with id "#temp", whose manifest is typed
         * "picture" and carries the source's name, and passes sourceLandscape to the constructor
         * as well. Throws if the source has no info.
         */
        fun copyForPicture(sourceLandscape: PhotoData): PhotoData {
            val manifest = LandscapeInfo("#temp")
            manifest.manifest = LandscapeManifest().apply {
                this.type = "picture"
                this.name = checkNotNull(sourceLandscape.info).manifest.name
            }
            return PhotoData(manifest, sourceLandscape)
        }
    }

    var onNavigate: ((EditorScreen) -> Unit)? = null

    /**
     * Params set by [setParams]
     */
    private var params: Bundle = Bundle()

    /**
     * Set only by openScreen, and only as a request for SKY_EDITOR.
     */
    var screenRequest = ObservableValue<EditorScreen?>(null)
    var onBackClick: (() -> Unit)? = null
    var onCancelClick: (() -> Unit)? = null
    var onError: ((ErrorMessage) -> Unit)? = null
    var onSaveFinished: ((success: Boolean) -> Unit)? = null
    /**
     * True from the start of saveLandscape until onSaveTaskDone runs.
     */
    val savingState = ObservableValue(false)
    var onDone: (() -> Unit)? = null
    var onLoaded: ((PhotoData?) -> Unit)? = null

    /**
     * Must be set before loadLandscape or saveLandscape are called; both require it to be
     * non-null.
     */
    var landscape: PhotoData? = null

    private var loadTask: LoadPhotoTask? = null

    private var backupLandscape: PhotoData? = null
    private var saveTask: CompositeTask? = null

    /**
     * Reset to 0 at both the start and the end of every save, so createStorage receives 0 and
     * picks its default storage, and SaveLandscapeTask receives 0 as its first argument.
     */
    private var saveCounter = 0

    /**
     * Starts loading photoId into the current landscape. Throws if a load is already running or if
     * landscape is null. The finish handler reports to onLoaded first and clears loadTask
     * afterwards.
     */
    fun loadLandscape(photoId: Int, forSkyEditor: Boolean) {
        check(loadTask == null) { "Task already running" }
        loadTask = LoadPhotoTask(checkNotNull(landscape), photoId, forSkyEditor)
        loadTask?.onFinishSignal?.add {
            onLoadFinished(loadTask!!, it as TaskEvent, this)
        }
        loadTask?.start()

    }

    /**
     * Passes the task result, which may be null, to onLoaded, then clears loadTask so that
     * isLoading becomes false and another load can start.
     */
    private fun onLoadFinished(task: LoadPhotoTask, event: TaskEvent, target: Any) {
        (target as EraserViewModel)
        Logger.info("AuthorLandscape.EraserViewModel", "landscape loaded: ${task.getResult()?.getLandscapeId()}, ${task.getResult()}")
        target.onLoaded?.invoke(task.getResult())
        target.loadTask = null
    }

    /**
     * Starts a save and throws if one is already running or if landscape is null. The Boolean
     * returned by ensureStorageAvailable does not change which path is taken next.
     */
    fun saveLandscape() {
        Logger.info("AuthorLandscape.EraserViewModel", "saveLandscape")
        check(saveTask == null) { "Save task already running" }
        saveCounter = 0
        ensureStorageAvailable()
        val landscape = checkNotNull(this.landscape)
        // Only a new photo that was not derived from another landscape needs a fresh name; every
        // other case is written to an existing id by createSaveTask.
        val isNew = landscape.isNewPhoto() && landscape.source == null
        savingState.set(true)
        val task = CompositeTask()
        if (isNew) {
            // The finder only picks the name. Its finish handler, nameFoundHandler, appends the
            // real SaveLandscapeTask to this same composite as a successive child.
            task.add(FindLandscapeNameTask(FindLandscapeNameTask.StorageFactory.createStorage(saveCounter)).apply {
                onFinishSignal.add(nameFoundHandler)
            }, false, "successive")
        } else {
            task.add(createSaveTask())
        }
        saveTask = task
        // Registered after saveTask is assigned, so onSaveTaskDone always finds the same task to
        // clear.
        task.onFinishSignal.add {
            onSaveTaskDone(task, it as TaskEvent, this)
        }
        task.start()
    }

    /**
     * Runs when the name finder finishes. On success it renames the landscape through a copy of
     * its manifest and appends a SaveLandscapeTask with that name to the running composite. The
     * counter that produced the name is stored only after that save succeeds, so a failed save
     * leaves the same name free for the next attempt.
     */
    private fun onLandscapeNameFound(event: Event, target: Any) {
        target as EraserViewModel
        val finder = (event as TaskEvent).taskTarget as FindLandscapeNameTask
        Logger.info("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${finder.getResult()}")
        val name = finder.getResult()
        if (name == null) {
            // no free name was found, the finder task has finished with an error
            return
        }
        val counter = finder.getFoundCounter()
        val saveTask = checkNotNull(target.saveTask)
        val landscape = checkNotNull(target.landscape)

        val info = checkNotNull(landscape.info)
        // The manifest is copied, renamed and assigned back to info rather than changed in place.
        val m = info.manifest.copy()
        m.name = name
        info.manifest = m

        val saveLandscapeTask = SaveLandscapeTask(target.saveCounter, landscape, name)
        // The remove-source flag comes from the Bundle given to setParams and defaults to false.
        saveLandscapeTask.setRemoveSource(target.params.getBoolean("param_remove_source", false))
        saveLandscapeTask.onFinishSignal.add { event ->
            onSavedCounterUpdate(saveLandscapeTask, counter, event as TaskEvent)
        }
        saveTask.add(saveLandscapeTask, false, "successive")
    }

    /**
     * Persisting the counter makes the next FindLandscapeNameTask start just past it; for example,
     * a stored 7 means the next search begins at p8.
     */
    private fun onSavedCounterUpdate(task: SaveLandscapeTask, counter: Long, event: TaskEvent) {
        if (task.isSuccess()) {
            GeneralSettings.savedAuthorLandscapeCounter = counter
        }
    }

    /**
     * Attached only by observeSaveTask. It disposes the landscape and clears saveTask when the
     * save ends.
     */
    private fun onSaveFinishedCleanup(event: TaskEvent, target: Any?) {
        target as EraserViewModel
        target.landscape?.dispose()
        target.saveTask = null
    }

    /**
     * Targets the source landscape's id when this landscape was derived from one, and otherwise
     * its own info id, which must then be present. An archive id is handed whole to
     * SaveLandscapeTask. Any other id is treated as a directory: the manifest is written as
     * landscape.ywlj, followed by the mask as mask.png.
     */
    private fun createSaveTask(): Task {
        val landscape = checkNotNull(this.landscape)
        // it means that we are editing existing landscape
        var landscapeId = landscape.source?.getLandscapeId()
        if (landscapeId != null) {
            Logger.info("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=$landscapeId")
        }
        if (landscapeId == null) {
            landscapeId = checkNotNull(landscape.info?.id)
        }
        val isArchive = if (landscapeId.startsWith("file://")) !LocalFile(landscapeId).isDirectory()
        else landscapeId.startsWith("content://") && !UrlContent.isDirectory(landscapeId)

        Logger.info("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            return SaveLandscapeTask(0, landscape, null)
        }
        val composite = CompositeTask()
        // The manifest is serialized now, when the task is built, not when it runs.
        composite.add(YoModel.landscapeDiskRepository.saveFile(landscapeId, "landscape.ywlj", checkNotNull(landscape.info).manifest.serializeToString()))
        val compressTask = createCompressTask()
        compressTask.onFinishSignal.add {
            onMaskCompressed(compressTask, landscapeId, composite, it as TaskEvent)
        }
        // The mask save is appended from this handler, so it can only follow a finished
        // compression inside the same composite.
        composite.add(compressTask, false, "successive")
        return composite
    }

    /**
     * Appends the mask.png save only when compression succeeded and produced bytes; otherwise it
     * returns without adding any mask save.
     */
    private fun onMaskCompressed(task: ResultTask, landscapeId: String, composite: CompositeTask, event: TaskEvent) {
        Logger.info("AuthorLandscape", "compressing mask success=${task.isSuccess()}")
        if (!task.isSuccess() || task.getResult() == null) {
            return

        }
        val maskTask = YoModel.landscapeDiskRepository.saveFile(landscapeId, checkNotNull(task.getResult()) as ByteArray, "mask.png", "image/png")
        maskTask.onStartSignal.add {
            onMaskSaveStarted(it as TaskEvent)
        }
        composite.add(maskTask, false, "successive")

    }

    /**
     * Returns true without any check when SAF storage is not in use. With SAF, it forgets the
     * chosen storage folder and returns false if that folder's directory is no longer available.
     */
    private fun ensureStorageAvailable(): Boolean {
        if (!StorageRegistry.isSafAvailable) return true
        val storage = YoStorage.getLandscapeStorage()
        if (storage.isStorageDirAvailable()) return true
        storage.forgetCurrentStorageFolder()
        return false
    }

    private fun onMaskSaveStarted(event: TaskEvent) {
        Logger.info("AuthorLandscape", "save mask task started")
    }


    /**
     * Encodes the landscape's mask as PNG at quality 100 into memory. With no landscape or no
     * mask, doRun returns with a null result and no error set. A failed compress sets an RsError
     * instead of data.
     */
    private fun createCompressTask(): ResultTask {
        return object : ResultTask() {
            private var data: ByteArray? = null
            override fun doRun() {
                val bitmap = landscape?.mask ?: return
                val s = ByteArrayOutputStream()
                val result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, s)
                if (!result) {
                    val error = RsError("error", "Compressing failed")
                    this.error = error
                    return
                }
                s.flush()
                setData(s.toByteArray())
            }

            override fun getResult(): ByteArray? {
                return data
            }

            fun setData(data: ByteArray) {
                this.data = data
            }
        }
    }

    /**
     * Resets saveTask, saveCounter and savingState before any callback runs, so isSaving is
     * already false inside them. On failure it shows a translated error and invokes onBackClick
     * instead of onSaveFinished; on success onSaveFinished receives true.
     */
    private fun onSaveTaskDone(task: CompositeTask, event: TaskEvent, target: Any?) {
        target as EraserViewModel
        Logger.info("AuthorLandscape.EraserViewModel", "saveLandscape: success=${task.isSuccess()}")

        target.saveTask = null
        target.saveCounter = 0
        target.savingState.set(false)

        if (!task.isSuccess()) {
            target.onError?.invoke(ErrorMessage(translate("Error"), true))
            target.onBackClick?.invoke()
            return
        }
        target.onSaveFinished?.invoke(task.isSuccess())
    }

    /**
     * One lambda bound to this view model, added by saveLandscape to each name finder's finish
     * signal.
     */
    private val nameFoundHandler = { e: Event -> onLandscapeNameFound(e, this) }

    /**
     * ROTATE is the only screen with a next screen; any other value throws
     * IllegalArgumentException.
     */
    private fun openScreen(screen: EditorScreen) {
        when (screen) {
            EditorScreen.ROTATE -> screenRequest.set(EditorScreen.SKY_EDITOR)
            else -> throw IllegalArgumentException("No next screen for $screen")
        }
    }

    // ---- Lifecycle hooks ----

    fun onInit() {}

    /**
     * False again once onLoadFinished has cleared loadTask.
     */
    fun isLoading() = loadTask != null

    /**
     * False again once onSaveTaskDone or onSaveFinishedCleanup has cleared saveTask.
     */
    fun isSaving() = saveTask != null

    /**
     * Notifies [onBackClick]; always returns true.
     */
    fun onBackPressed(): Boolean {
        onBackClick?.invoke()
        return true
    }

    /**
     * Detaches callbacks and disposes the observables. The landscape is kept while a save is still
     * running, or when saveState marked it pseudoBackup and it has a mask; in every other case it
     * is disposed.
     */
    override fun onCleared() {
        screenRequest.dispose()
        onBackClick = null
        onCancelClick = null
        onError = null
        onDone = null
        onSaveFinished = null
        savingState.dispose()
        landscape?.let { landscape ->
            if (!isSaving() && (landscape.mask == null || !landscape.pseudoBackup)) {
                landscape.dispose()
            }
        }
        backupLandscape?.dispose()
        onLoaded = null
    }

    // ---- Screen transitions ----

    fun onForward(screen: EditorScreen) {
        Logger.info("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        openScreen(screen)
    }

    fun onBack() {
        onBackClick?.invoke()
    }

    fun onCancel() {
        onCancelClick?.invoke()
    }

    /**
     * Disposes the current landscape and makes its source the current one.
     * No-op when there is no source.
     */
    fun revertToSource() {
        val current = landscape ?: return
        val backup = current.source ?: return
        current.dispose()
        landscape = backup
    }

    /**
     * Returns without navigating when landscape is null; otherwise it ends by invoking onNavigate
     * with SKY_EDITOR. When the default view was sky auto-masked, the current landscape is
     * annihilated and replaced by a copyForPicture copy. The copy keeps the photo, crop, rotation
     * and scale, and its manifest gets one view per original view, each with wantSky set and the
     * original horizonLevel.
     */
    fun navigateToEdit() {
        Logger.info("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val currentLandscape = landscape ?: return
        val info = checkNotNull(currentLandscape.info)
        if (info.defaultView.manifest.wasSkyAutoMasked) {
            /** annihilate current landscape */
            currentLandscape.annihilate()
            /** create new landscape with the current one as its source and use it for edit */
            val editableLandscape = copyForPicture(currentLandscape)
            landscape = editableLandscape
            editableLandscape.photoUri = currentLandscape.photoUri
            /** copy all intermediary data */
            editableLandscape.setPhotoBitmap(currentLandscape.getPhotoBitmap())
            editableLandscape.crop = currentLandscape.crop
            editableLandscape.rotation = currentLandscape.rotation
            editableLandscape.scale = currentLandscape.scale
            val manifestFromMain = info.manifest
            val infoForEdit = checkNotNull(editableLandscape.info)
            val m = infoForEdit.manifest.copy()
            m.clearViews()
            for (v1 in manifestFromMain.views) {
                val v2 = LandscapeViewManifest(m)
                v2.wantSky = true
                v2.horizonLevel = v1.horizonLevel
                m.addView(v2)
            }
            // carry over custom orientation parameters
            for (orientation in listOf(1, 2)) {
                val i1 = manifestFromMain.getOrientationInfo(orientation)
                if (i1 != null) {
                    m.setOrientationInfo(orientation, i1)
                }
            }
            infoForEdit.manifest = m
        }

        onNavigate?.invoke(EditorScreen.SKY_EDITOR)
    }

    fun onDismiss() {
        onBackClick?.invoke()
    }

    /**
     * Save view model state for onSaveInstanceState.
     * @param outState bundle passed OnSaveInstanceState
     * @param requiresPseudoBackup marks the landscape in memory so that [onCleared]
     * does not dispose it while it has a mask
     */
    fun saveState(outState: Bundle, requiresPseudoBackup: Boolean) {
        Logger.info("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresPseudoBackup")
        if (requiresPseudoBackup) {
            landscape?.pseudoBackup = true
        }
        // The landscape, possibly null, is stored under "extra_photo_data" together with whether a
        // save was running.
        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaving())
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    /**
     * Does nothing when no save is running. Otherwise it adds a second finish handler, besides
     * onSaveTaskDone, that disposes the landscape and clears saveTask.
     */
    fun observeSaveTask() {
        saveTask?.onFinishSignal?.add {
            onSaveFinishedCleanup(it as TaskEvent, this)
        }
    }
}

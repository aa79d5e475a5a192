/*
 * Builds a share intent for a landscape as a composite task. doInit adds a check of whether the
 * landscape's files form a directory, and the check's finish picks the next step. A non-directory
 * gets an intent from LandscapeShareIntents right away. A directory is zipped by an added task,
 * and the zip is shared through a content uri under LandscapeShareIntents.AUTHORITY. If zipping
 * yields no file, shareIntent stays null, and MainFragment then shows nothing.
 */
package app.host.main

import android.content.Intent
import archive.LandscapeZipTask
import core.AppContext
import core.Logger
import java.io.File
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.TaskEvent
import share.FileSharing
import photo.LandscapeFiles
import yo.lib.mp.model.landscape.LandscapeInfo

class ShareLandscapeTask(val landscapeInfo: LandscapeInfo) : CompositeTask() {

    /**
     * Read after the task finishes; whichever branch ran sets it.
     */
    var shareIntent: Intent? = null
        private set

    override fun doInit() {
        val checkTask = createDirectoryCheckTask()
        checkTask.onFinishSignal.add { event ->
            onDirectoryCheckFinished(checkTask, event)
        }
        add(checkTask)
    }

    private fun createDirectoryCheckTask(): ResultTask {
        return object : ResultTask() {
            private var result = false

            override fun doRun() {
                setResult(LandscapeFiles.isDirectory(landscapeInfo.id))
            }

            override fun getResult(): Boolean {
                return result
            }

            fun setResult(result: Boolean) {
                this.result = result
            }
        }
    }

    private fun onDirectoryCheckFinished(task: ResultTask, event: TaskEvent) {
        // The cast holds because the check task's getResult returns a Boolean.
        startSharing(task.getResult() as Boolean)
    }

    private fun buildLandscapeIntent() {
        shareIntent = LandscapeShareIntents.create(AppContext.getContext(), landscapeInfo)
    }

    private fun startSharing(isDir: Boolean) {
        Logger.info("AuthorLandscape", "sharing landscape type isDir=" + isDir)
        if (!isDir) {
            buildLandscapeIntent()
            return
        }

        // Directory landscapes are packed into a file before sharing
        val zipTask = LandscapeZipTask(landscapeInfo)
        zipTask.onFinishSignal.add { event ->
            onZipFinished(zipTask, event)
        }
        // The zip task is added only after the check has finished.
        add(zipTask)
    }

    private fun onZipFinished(task: LandscapeZipTask, event: TaskEvent) {
        val zipFile = task.getZipFile()
        if (zipFile != null) {
            buildFileIntent(zipFile)
        }
    }

    private fun buildFileIntent(file: File) {
        shareIntent = FileSharing.createShareIntent(
            FileSharing.getUriForFile(AppContext.getContext(), file, LandscapeShareIntents.AUTHORITY)
        )
    }
}

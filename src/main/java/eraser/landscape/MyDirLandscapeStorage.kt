/*
 * Answers name checks against the SAF landscape storage's MY directory, which is found or created
 * during construction, throwing when it cannot be obtained. A name counts as taken when a document
 * with its mapped file name exists there.
 */
package eraser.landscape

import documents.Document
import photo.FileLocationUtils
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

internal class MyDirLandscapeStorage : LandscapeNameChecker {
    private val dir: Document

    init {
        val myDir = YoStorage.getLandscapeStorage().findOrCreateDir(LandscapeStorage.StorageDirType.MY) ?: throw Exception("Problem accessing my dir")
        dir = myDir
    }

    override fun hasLandscape(landscapeName: String): Boolean {
        val fileName = FileLocationUtils.getFileName(landscapeName)
        return dir.findFile(fileName) != null
    }
}

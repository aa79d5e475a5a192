package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task

/**
 * Saves the files of the landscapes the user makes.
 */
interface LandscapeDiskRepository {
    fun saveFile(landscapeId: String, name: String, text: String): Task

    fun saveFile(landscapeId: String, bytes: ByteArray, name: String, mimeType: String): Task
}

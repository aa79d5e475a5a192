package photo

import android.net.Uri
import documents.Document
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.storage.UrlContent

/**
 * The files of a user's landscape (landscape file, photo, sky mask), kept in a folder or in a zip
 * archive. A landscape is found by its id: a "file://" or "content://" url, or the name of its
 * folder in the app's landscape repository.
 */
object LandscapeFiles {
    /**
     * The name of the landscape file inside the folder or the archive.
     */
    const val MANIFEST = "landscape.ywlj"

    /** The landscape's folder or archive, as a local path or a "content://" url. */
    fun locate(landscapeId: String): String =
        if (landscapeId.startsWith("content://")) landscapeId else LandscapeFileRepository().getDirPath(landscapeId)

    /** True when the landscape's files are in a folder, not in an archive. */
    fun isDirectory(landscapeId: String): Boolean = UrlContent.isDirectory(locate(landscapeId))

    /** The bytes of the landscape's file of the name, or null when it has none. */
    fun read(landscapeId: String, name: String): ByteArray? {
        val url = locate(landscapeId)
        // An archive is read whole, with every entry in memory, to return the one entry.
        if (!UrlContent.isDirectory(url)) return readArchive(url)[name]
        // In a local folder, a missing name or a subfolder of that name gives null.
        if (!url.startsWith("content://")) return File(url, name).takeIf { it.isFile }?.readBytes()
        val file = Document(Uri.parse(url)).findFile(name) ?: return null
        return UrlContent.openInputStream(file.uri.toString())?.use { it.readBytes() }
    }

    /** The entries of the archive by name; none when there is no archive. */
    fun readArchive(url: String): Map<String, ByteArray> {
        val stream = UrlContent.openInputStream(url) ?: return emptyMap()
        // When entries share a name, the last one's bytes are kept.
        return ZipInputStream(stream).use { zip -> generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() } }
    }

    fun writeArchive(url: String, entries: Map<String, ByteArray>) {
        // This throws when the url can't be opened for writing. The archive then holds exactly the
        // given entries, in the map's order.
        ZipOutputStream(checkNotNull(UrlContent.openOutputStream(url)) { "can't write $url" }).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }
}

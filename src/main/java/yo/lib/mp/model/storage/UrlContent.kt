package yo.lib.mp.model.storage

import android.net.Uri
import core.AppContext
import documents.Document
import java.io.InputStream
import java.io.OutputStream
import rs.lib.mp.file.LocalFile

/**
 * Reads and writes what a url names: a local file (a path or a "file://" url) or a document
 * ("content://").
 */
object UrlContent {
    private fun isContent(url: String) = url.startsWith("content://")

    fun isDirectory(url: String): Boolean = if (isContent(url)) Document(Uri.parse(url)).isDirectory() else LocalFile(url).isDirectory

    fun openInputStream(url: String): InputStream? =
        if (isContent(url)) AppContext.getContext().contentResolver.openInputStream(Uri.parse(url))
        else LocalFile(url).takeIf { it.isFile }?.inputStream()

    fun openOutputStream(url: String): OutputStream? =
        if (isContent(url)) AppContext.getContext().contentResolver.openOutputStream(Uri.parse(url), "wt")
        else LocalFile(url).apply { parentFile?.mkdirs() }.outputStream()
}

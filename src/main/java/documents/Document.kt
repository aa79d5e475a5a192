package documents

import android.net.Uri
import android.provider.DocumentsContract
import core.AppContext

/**
 * A file or folder in a folder tree that the user granted through the Storage Access Framework.
 */
class Document(val uri: Uri) {
    private val resolver
        get() = AppContext.getContext().contentResolver

    fun exists(): Boolean = query(uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID).isNotEmpty()

    /**
     * A folder has the directory MIME type. An unreadable uri gives no row, so the answer is
     * false.
     */
    fun isDirectory(): Boolean = query(uri, DocumentsContract.Document.COLUMN_MIME_TYPE).firstOrNull() == DocumentsContract.Document.MIME_TYPE_DIR

    /** The child of this folder with the name, or null when there is none. */
    fun findFile(name: String): Document? {
        // Builds the children uri from this document's id, so this must be a document uri within a
        // granted tree.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val ids = query(children, DocumentsContract.Document.COLUMN_DOCUMENT_ID)
        val names = query(children, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        // The first child with exactly this name wins, and the match is case-sensitive.
        val index = names.indexOf(name)
        // ids and names come from two separate queries and are matched by index, so both must list
        // the rows in the same order.
        return if (index == -1) null else Document(DocumentsContract.buildDocumentUriUsingTree(uri, ids[index]))
    }

    fun createDirectory(name: String): Document? = createFile(DocumentsContract.Document.MIME_TYPE_DIR, name)

    fun createFile(mimeType: String, name: String): Document? =
        DocumentsContract.createDocument(resolver, uri, mimeType, name)?.let { Document(it) }

    /** The column's values of the rows at the uri; none when the uri can't be read. */
    private fun query(uri: Uri, column: String): List<String?> = try {
        // Any failure, a lost grant among them, gives an empty list, so exists() is then false.
        resolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0) }
        } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}

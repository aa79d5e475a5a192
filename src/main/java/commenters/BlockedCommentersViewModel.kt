/*
 * Loads the blocked commenters of the signed-in commenter and unblocks them one row at a time.
 * Each server call runs through onWorker and its result comes back on the main thread. Loading
 * fills items and publishes loading, error or success on uiState. Unblocking reports each row's
 * change through the callback set with setOnCommenterStateChange.
 */
package commenters

import android.os.Bundle
import androidx.lifecycle.ViewModel
import api.CommentService
import app.comments.CommentsRepository
import core.AppEnvironment
import i18n.translate
import rs.lib.mp.event.ObservableValue
import ui.CommenterState
import ui.CommentersUiState

/**
 * The commenters the signed-in commenter has blocked, loaded from the comments server, and their
 * unblocking. Server calls run on the worker thread; states are set on the main thread.
 */
class BlockedCommentersViewModel : ViewModel() {
    val uiState = ObservableValue<CommentersUiState?>(null)
    val title = ObservableValue("")
    private var onCommenterStateChange: ((CommenterState) -> Unit)? = null
    private val items = ArrayList<CommenterItem>()
    private val service by lazy { CommentService() }
    /**
     * Set in onCleared. Results that arrive after it are dropped.
     */
    private var isCleared = false

    fun setOnCommenterStateChange(callback: (CommenterState) -> Unit) {
        onCommenterStateChange = callback
    }

    /** [args] may name the screen with "title". */
    fun start(args: Bundle?) {
        title.value = args?.getString("title") ?: translate("Blocked commenters")
        load()
    }

    fun retry() = load()

    /**
     * Throws if position is outside items. A row that is already pending is ignored, so a double
     * tap sends one request.
     */
    fun unblock(position: Int) {
        val item = items[position]
        if (item.isPending) return
        item.isPending = true
        onCommenterStateChange?.invoke(CommenterState(position, true, false))
        val token = CommentsRepository.commenterToken ?: ""
        // A null response counts as a failure, just like success being false.
        onWorker({ service.unblockCommenter(token, item.hex)?.success == true }) { success ->
            val index = items.indexOf(item)
            item.isPending = false
            if (success) items.removeAt(index)
            onCommenterStateChange?.invoke(CommenterState(index, !success, success))
        }
    }

    private fun load() {
        uiState.value = CommentersUiState.loading()
        val token = CommentsRepository.commenterToken ?: ""
        onWorker({ service.fetchBlockedCommenters(token) }) { commenters ->
            if (commenters == null) {
                uiState.value = CommentersUiState.error(translate("Error"))
                return@onWorker
            }
            items.clear()
            commenters.mapTo(items) { CommenterItem(it.commenterHex, it.name) }
            uiState.value = CommentersUiState.success(items)
        }
    }

    /**
     * Runs call on the worker thread, then posts then to the main thread, where it runs only while
     * the view model is not cleared.
     */
    private fun <T> onWorker(call: () -> T, then: (T) -> Unit) {
        AppEnvironment.workerThreadController.post {
            val result = call()
            AppEnvironment.threadController.post { if (!isCleared) then(result) }
        }
    }

    override fun onCleared() {
        isCleared = true
    }
}

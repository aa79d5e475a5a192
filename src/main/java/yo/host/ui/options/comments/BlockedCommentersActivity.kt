/*
 * Shows a list of blocked commenters and lets the user unblock them, driven by
 * BlockedCommentersViewModel. doCreate sets up the toolbar, a vertical RecyclerView with
 * CommenterAdapter and three view-model listeners (ui state, per-row commenter state, title)
 * before calling start with the intent extras. onUiStateChanged switches between progress, retry
 * and list views. An Unblock tap travels from the row's view holder through the adapter callback
 * to viewModel.unblock by position. Row updates come back through onBlockedStateChanged as
 * item-changed or item-removed notifications.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import commenters.BlockedCommentersViewModel
import commenters.CommenterItem
import host.Host
import i18n.translate
import ui.CommenterState
import ui.CommentersUiState
import views.ViewUtils
import yo.app.R
import yo.ui.view.ProgressView

class BlockedCommentersActivity : BaseActivity(Host.activityHost) {

    private lateinit var viewModel: BlockedCommentersViewModel
    /**
     * Kept in a field so doDestroy can remove this exact function instance; a new lambda passed to
     * remove would not match the one that was added.
     */
    private val uiStateObserver: (CommentersUiState?) -> Unit = { uiState ->
        onUiStateChanged(uiState)
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigateUpClick(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findList().layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findList().adapter = CommenterAdapter(emptyList())
        // Set before any holder exists because onCreateViewHolder copies the callback into each
        // holder when it is created; a later change would not reach holders that already exist.
        commenterAdapter.setOnItemClick { position ->
            unblockCommenter(position)
        }

        viewModel = ViewModelProvider(this).get(BlockedCommentersViewModel::class.java)
        viewModel.uiState.onChange.add(uiStateObserver)
        viewModel.setOnCommenterStateChange { state -> onBlockedStateChanged(state) }
        viewModel.title.onChange.add { title -> onTitleChanged(title) }

        // Called after every listener is attached, so any state the view model publishes while
        // starting reaches views that are already set up.
        viewModel.start(intent.extras)
    }

    override fun doDestroy() {
        viewModel.uiState.onChange.remove(uiStateObserver)
        super.doDestroy()
    }

    private fun onNavigateUpClick(v: View) {
        onBackPressed()
    }

    private fun unblockCommenter(position: Int) {
        viewModel.unblock(position)
    }

    private fun onBlockedStateChanged(state: CommenterState) {
        // changed is tested first, so a state with both flags set only triggers notifyItemChanged.
        if (state.changed) {
            commenterAdapter.notifyItemChanged(state.position)
        } else if (state.removed) {
            commenterAdapter.notifyItemRemoved(state.position)
        }
    }

    private fun onTitleChanged(title: String) {
        setTitle(title)
    }

    /**
     * Reads the adapter from the RecyclerView on each access; before the adapter is assigned in
     * doCreate, checkNotNull throws IllegalStateException.
     */
    private val commenterAdapter: CommenterAdapter
        get() = checkNotNull(findList().adapter) as CommenterAdapter

    private fun findProgressView(): ProgressView {
        return findViewById(R.id.progress)
    }

    private fun findMessageView(): TextView {
        return findRetryView().findViewById(R.id.message)
    }

    private fun findRetryButton(): Button {
        return findRetryView().findViewById(R.id.button)
    }

    private fun findRetryView(): View {
        return findViewById(R.id.retry)
    }

    private fun findList(): RecyclerView {
        return findViewById(R.id.list)
    }

    /**
     * A null state throws here. The three visibility flags are applied independently, but the
     * branches below pick one, in the order loading, error, success; if both isLoading and isError
     * were true, both views would show and only the progress text would be set.
     */
    private fun onUiStateChanged(state: CommentersUiState?) {
        checkNotNull(state)
        ViewUtils.setVisible(findProgressView(), state.isLoading)
        ViewUtils.setVisible(findRetryView(), state.isError)
        ViewUtils.setVisible(findList(), state.isSuccess)
        if (state.isLoading) {
            findProgressView().setText(translate("Please wait..."))
        } else if (state.isError) {
            // Uses the translated "Error" when the state carries no message.
            findMessageView().text = state.errorMessage ?: translate("Error")
            findRetryButton().text = translate("Retry")
            // The listener is set again on every error state and replaces the previous one, so
            // only one retry handler is ever attached.
            findRetryButton().setOnClickListener { onRetryClick(it) }
        } else if (state.isSuccess) {
            showCommenters(checkNotNull(state.data))
        }
    }

    private fun onRetryClick(view: View) {
        viewModel.retry()
    }

    private fun showCommenters(commenters: List<CommenterItem>) {
        // Replaces the whole list and then redraws every row, so the positions later passed to
        // unblock index into this latest list.
        commenterAdapter.setCommenters(commenters)
        commenterAdapter.notifyDataSetChanged()
    }

    /**
     * Holds a plain list reference; setCommenters does not notify by itself, so each caller must
     * notify after changing the data.
     */
    private class CommenterAdapter(private var commenters: List<CommenterItem>) :
        RecyclerView.Adapter<CommenterViewHolder>() {
        private var onItemClick: ((Int) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val view = ViewUtils.layoutInflater(parent)
                .inflate(R.layout.commenter_list_item, parent, false)
            val result = CommenterViewHolder(view)
            result.setOnItemClick(onItemClick)
            return result
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }

        override fun getItemCount(): Int {
            return commenters.size
        }

        fun setOnItemClick(onItemClick: ((Int) -> Unit)?) {
            this.onItemClick = onItemClick
        }

        fun setCommenters(commenters: List<CommenterItem>) {
            this.commenters = commenters
        }
    }

    private class CommenterViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        private var onItemClick: ((Int) -> Unit)? = null

        private fun handleItemClick(v: View) {
            // Read at click time rather than bind time, so a recycled holder reports its current
            // row; NO_POSITION (for example, an item removed but not yet laid out again) drops the
            // click.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            if (onItemClick != null) {
                onItemClick?.let { it(position) }
            }
        }

        private fun findText(): TextView {
            return itemView.findViewById(R.id.text)
        }

        private fun findUnblockButton(): Button {
            return itemView.findViewById(R.id.button)
        }

        private fun findProgressView(): View {
            return itemView.findViewById(R.id.progress)
        }

        fun bind(model: CommenterItem) {
            findText().text = model.name
            // A pending row hides the Unblock button and shows its progress view instead, so it
            // cannot be tapped again until the model reports it as no longer pending.
            val isVisible = !model.isPending
            ViewUtils.setShown(findUnblockButton(), isVisible)
            findUnblockButton().text = translate("Unblock")
            findUnblockButton().setOnClickListener { handleItemClick(it) }

            ViewUtils.setVisible(findProgressView(), model.isPending)
        }

        fun setOnItemClick(onItemClick: ((Int) -> Unit)?) {
            this.onItemClick = onItemClick
        }
    }
}

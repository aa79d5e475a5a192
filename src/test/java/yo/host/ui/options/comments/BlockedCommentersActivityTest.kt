/*
 * Tests BlockedCommentersActivity against the comment server that useServer sets up before each
 * test. In the first test one user posts a comment and a second user blocks its author; the
 * activity is then opened. It waits for the one-row list, clicks the row's button, and checks that
 * the list empties and that the server lists no blocked commenters. The second test opens the
 * activity before anyone has logged in and expects an error view. It then logs in, clicks the
 * button, and expects the list in place of the retry view. Both tests poll with waitUntil, since
 * results arrive after setup returns.
 */
package yo.host.ui.options.comments

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import api.CommentService
import app.comments.CommentsRepository
import app.comments.CommentsTest.Companion.await
import app.comments.CommentsTest.Companion.onWorker
import app.comments.CommentsTest.Companion.useServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import signin.GoogleSignIn
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class BlockedCommentersActivityTest {
    @Before
    fun setUp() = useServer()

    @Test
    fun listsBlockedCommentersAndUnblocksOne() {
        val author = CommentsRepository()
        author.loginWithToken(GoogleSignIn.signIn("Bob")).await()
        // !! fails the test at once if posting returns null.
        val comment = onWorker { author.postComment("634", "hello")!! }
        val reader = CommentsRepository()
        reader.loginWithToken(GoogleSignIn.signIn("Ann")).await()
        // Blocking takes the commenter id and comment id from the posted comment, and must report
        // true.
        assertEquals(true, onWorker { reader.blockCommenter(comment.commenterHex, comment.hex) })

        val activity = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // A visible list with exactly one child means the only blocked commenter has been loaded.
        waitUntil { list.visibility == View.VISIBLE && list.childCount == 1 }
        val row = list.getChildAt(0)
        // The row shows the name of the blocked author.
        assertEquals("Bob", row.findViewById<TextView>(R.id.text).text)
        row.findViewById<Button>(R.id.button).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        // The commenter token now belongs to the blocking user, and their list on the server is
        // empty after the unblock.
        assertEquals(emptyList<Any>(), onWorker { CommentService().fetchBlockedCommenters(CommentsRepository.commenterToken!!) })
    }

    @Test
    fun showsTheErrorAndRetries() {
        val activity = Robolectric.buildActivity(BlockedCommentersActivity::class.java).setup().get()
        val retry = activity.findViewById<View>(R.id.retry)
        // No one has logged in during this test, so loading fails and the retry view appears with
        // the message Error.
        waitUntil { retry.visibility == View.VISIBLE }
        assertEquals("Error", activity.findViewById<TextView>(R.id.message).text)
        CommentsRepository().loginWithToken(GoogleSignIn.signIn("Ann")).await()
        // After the login, clicking the button loads again; the list shows and the retry view is
        // gone.
        activity.findViewById<Button>(R.id.button).performClick()
        waitUntil { activity.findViewById<View>(R.id.list).visibility == View.VISIBLE }
        assertEquals(View.GONE, retry.visibility)
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 5 ms between checks, so it fails
     * with condition not met after roughly 5 s.
     */
    private fun waitUntil(condition: () -> Boolean) {
        for (i in 0 until 1000) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(5)
        }
        error("condition not met")
    }
}

/*
 * Runs CommentsRepository against the loopback comments server. It covers sign-in with Google or
 * Huawei tokens, paging of root comments with their reply trees, reloading a sub-tree, deleting,
 * and what failed calls leave behind. useServer runs before each test with a fresh, empty server,
 * so no test sees another's comments. Repository tasks are finished with await, which pumps the
 * Robolectric main looper, and blocking calls go through onWorker.
 */
package app.comments

import android.os.Looper
import comment.api.CommentApi
import comment.api.CommentApi.CommentApiDefaults
import comment.server.CommentsServer
import core.AppEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.task.Task
import server.LoopbackServers
import signin.GoogleSignIn
import signin.HuaweiIdAuth
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    @Before
    fun setUp() = useServer()

    @Test
    fun signsInWithGoogleOrHuaweiAndReadsTheCommenterBack() {
        val repository = CommentsRepository()
        assertTrue(repository.loginWithToken(GoogleSignIn.signIn("Ann")).await().isSuccess())
        assertEquals("Ann", repository.currentUser!!.name)
        assertTrue(repository.isLoggedIn())
        // A fresh repository reads the commenter back from the server, not from the instance that
        // signed in.
        val readBack = onWorker { CommentsRepository().loadCurrentCommenter() }!!
        assertEquals(repository.currentUser!!.commenterHex, readBack.commenterHex)
        assertEquals("Ann", readBack.name)

        assertTrue(repository.loginWithHuawei(HuaweiIdAuth.signIn("Bob")).await().isSuccess())
        assertEquals("Bob", onWorker { CommentsRepository().loadCurrentCommenter() }!!.name)
        repository.signOut()
        assertNull(onWorker { CommentsRepository().loadCurrentCommenter() })
    }

    @Test
    fun signInFailsForTokensNoSignInHandedOver() {
        val repository = CommentsRepository()
        // Tokens that were not handed out by GoogleSignIn or HuaweiIdAuth are refused, and the
        // failed sign-in leaves no current user.
        assertFalse(repository.loginWithToken("g.forged").await().isSuccess())
        val huawei = repository.loginWithHuawei("h.forged").await()
        assertEquals("Sign-in not accepted", huawei.error!!.message)
        assertFalse(repository.isLoggedIn())
        assertNull(repository.currentUser)
    }

    @Test
    fun loadsPagesOfRootCommentsAndTheTreesBelowThem() {
        val repository = signedIn("Ann")
        // Only the first of the 52 roots is kept; the reply and the reply to it hang below that
        // root.
        val first = onWorker { (1..52).map { repository.postComment("634", "root $it")!! } }.first()
        val reply = onWorker { repository.postComment("634", "reply", first.hex)!! }
        onWorker { repository.postComment("634", "reply to reply", reply.hex) }

        val reader = signedIn("Bob")
        reader.requestComments("634").await()
        // The first page holds 50 roots, newest first, while paging holds 52, the number of roots.
        assertEquals(50, reader.comments.size)
        assertEquals("root 52", reader.comments.first().markdown)
        assertEquals(52, reader.paging.value)
        reader.requestCommentsPage("634").await()
        // The next page appends the remaining two, so the oldest root, with its two levels of
        // replies, ends the list.
        assertEquals(listOf("root 2", "root 1"), reader.comments.drop(50).map { it.markdown })
        val root = reader.comments.last()
        assertEquals("Ann", root.author)
        assertEquals("reply to reply", root.children.single().children.single().markdown)
        assertEquals(2, root.children.single().children.single().level)

        val tree = onWorker { reader.requestCommentTree("634", reply.hex) }
        // The tree asked for by the reply's hex comes back rooted at its top-level ancestor, with
        // the reply below it.
        assertEquals(listOf(first.hex), tree.comments!!.map { it.hex })
        assertEquals("reply", tree.comments!!.single().children.single().markdown)
        val parent = tree.comments!!.single().children.single()
        onWorker { repository.postComment("634", "second reply to reply", reply.hex) }
        onWorker { reader.requestSubTree("634", parent) }
        // requestSubTree refreshes the given node's children in place, so a reply posted after the
        // tree was loaded appears in order.
        assertEquals(listOf("reply to reply", "second reply to reply"), parent.children.map { it.markdown })
    }

    @Test
    fun failedCallsLeaveTheCacheAsItWas() {
        val repository = signedIn("Ann")
        assertEquals("Error", onWorker { repository.requestCommentTree("634", "missing") }.error!!.id)
        assertNull(onWorker { repository.postComment("634", "  ") })
        // A blank post yields null and also leaves the repository signed out.
        assertFalse(repository.isLoggedIn())
        repository.requestComments("634").await()
        assertTrue(repository.comments.isEmpty())
    }

    @Test
    fun deletingAReplyKeepsTheRootCountAndAnEmptyListPagesOn() {
        val repository = signedIn("Ann")
        val root = onWorker { repository.postComment("634", "root")!! }
        val reply = onWorker { repository.postComment("634", "reply", root.hex)!! }
        repository.requestComments("634").await()
        assertTrue(runBlocking { repository.deleteComment(reply.hex) })
        // Deleting a reply keeps the root count at 1 and takes the reply out of the cached root's
        // children; deleting the root drops the count to 0, and a next page still succeeds after
        // that.
        assertEquals(1, repository.paging.value)
        assertTrue(repository.comments.single().children.isEmpty())
        assertTrue(runBlocking { repository.deleteComment(root.hex) })
        assertEquals(0, repository.paging.value)
        assertTrue(repository.requestCommentsPage("634").await().isSuccess())
    }

    @Test
    fun aPageLoadedIntoAnEmptyCacheIsKept() {
        val repository = signedIn("Ann")
        onWorker { repository.postComment("634", "root") }
        val reader = signedIn("Bob")
        // A page request into an empty cache keeps what it loads, with no requestComments first.
        assertTrue(reader.requestCommentsPage("634").await().isSuccess())
        assertEquals(listOf("root"), reader.comments.map { it.markdown })
    }

    @Test
    fun commentApiSendsTheDefaultOriginUnlessOneIsGiven() {
        val api = Retrofit.Builder().baseUrl(CommentApi.apiUrl()).addConverterFactory(ScalarsConverterFactory.create())
            .build().create(CommentApi::class.java)
        // For the same origin, only the fourth argument changes, and it turns the answer from 200
        // into 403; a non-null last argument throws at once on the calling thread.
        assertEquals(200, onWorker { CommentApiDefaults.selfWithDefaults(api, "http://elsewhere", "{}", 1, null).execute().code() })
        assertEquals(403, onWorker { CommentApiDefaults.selfWithDefaults(api, "http://elsewhere", "{}", 0, null).execute().code() })
        assertThrows(UnsupportedOperationException::class.java) { CommentApiDefaults.selfWithDefaults(api, null, "{}", 1, Any()) }
    }

    private fun signedIn(name: String) = CommentsRepository().also { it.loginWithToken(GoogleSignIn.signIn(name)).await() }

    companion object {
        /** Points the app at the loopback servers, whose comments server starts with an empty store. */
        fun useServer() {
            GeneralSettings.userRootDomain = LoopbackServers.rootDomain
            LoopbackServers.comments = CommentsServer()
        }

        fun <T : Task> T.await(): T {
            // Runs up to 1000 rounds of idling the main looper and sleeping 5 ms, so a task gets
            // at least about 5 s before error throws IllegalStateException.
            for (i in 0 until 1000) {
                if (isFinished) return this
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            error("$this has not finished")
        }

        fun <T> onWorker(call: () -> T): T {
            val result = CompletableFuture<T>()
            // runCatching catches any Throwable from call, so a failure reaches the caller through
            // get, wrapped in ExecutionException; get throws TimeoutException after 10 s.
            AppEnvironment.workerThreadController.post { runCatching(call).fold(result::complete, result::completeExceptionally) }
            return result.get(10, TimeUnit.SECONDS)
        }
    }
}

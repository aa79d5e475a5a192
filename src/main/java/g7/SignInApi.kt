package g7

/**
 * Calls the comments server makes on behalf of a sign-in.
 */
object SignInApi {
    /**
     * Each call returns a new task; calls share nothing.
     */
    fun createCallbackTask(url: String) = SendCallbackTask(url)
}

// Stand-in for Google sign-in on the device: signing an account in hands over an access token,
// and the account behind a token can be asked for, as Google's user info service answers servers.
package signin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleSignIn {
    private val accounts = ConcurrentHashMap<String, String>()

    /** Signs the account in and hands over its access token. */
    fun signIn(accountName: String): String {
        val token = "g." + UUID.randomUUID().toString().replace("-", "")
        // Tokens here never expire, unlike Google's access tokens.
        accounts[token] = accountName
        return token
    }

    /** The account the access token was handed over for, or null for a token never handed over. */
    fun accountOf(accessToken: String): String? = accounts[accessToken]
}

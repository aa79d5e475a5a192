// Stand-in for Huawei ID sign-in on the device: signing an account in hands over an ID token,
// and the account behind a token can be asked for, as Huawei's token check answers servers.
package signin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object HuaweiIdAuth {
    private val accounts = ConcurrentHashMap<String, String>()

    /** Signs the account in and hands over its ID token. */
    fun signIn(accountName: String): String {
        val token = "h." + UUID.randomUUID().toString().replace("-", "")
        // Tokens here never expire, unlike Huawei ID tokens.
        accounts[token] = accountName
        return token
    }

    /** The account the ID token was handed over for, or null for a token never handed over. */
    fun accountOf(idToken: String): String? = accounts[idToken]
}

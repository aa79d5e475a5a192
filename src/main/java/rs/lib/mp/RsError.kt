package rs.lib.mp

/**
 * An error with an id that code can test, a message for the user and details for the log.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String? = null,
    var details: String? = null,
) : Exception(message) {

    /**
     * Gives the id, message and details; the cause and stack trace are left out.
     */
    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}

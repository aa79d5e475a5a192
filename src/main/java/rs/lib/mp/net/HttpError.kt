package rs.lib.mp.net

import rs.lib.mp.RsError

/**
 * A server's answer other than 2xx, with its HTTP status [code]; a load error like any other.
 */
class HttpError(val code: Int, message: String? = null, details: String? = null) : RsError("loadError", message, details)

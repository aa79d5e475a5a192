package yo.lib.mp.model.landscape

import params.ServerParams
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/**
 * The landscape server, under the app's root domain: the showcase and the photo landscapes.
 */
object LandscapeServer {
    /** Sent with the landscape requests; set when the app's servers are set up. */
    @JvmStatic
    var defaultParams = ServerParams()

    @JvmStatic
    val URL: String
        get() = YoServer.SCHEME + "landscape." + YoModel.rootDomain

    /** A photo landscape's id is its url on this server; a native or full id stays as it is. */
    @JvmStatic
    fun resolvePhotoLandscapeId(id: String): String {
        // E.g. "abc" becomes URL + "/l/abc"; an id with a slash is taken as a full url already.
        if (NativeLandscapeIds.isNative(id) || id.contains("/")) return id
        return "$URL/l/$id"
    }
}

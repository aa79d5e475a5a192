package request

import android.content.Context

/**
 * A request to load something, handed to a task host to run: here an XML resource of the app (such
 * as the remote config defaults), found through the context.
 */
class LoadRequest(val context: Context, val xmlResId: Int)

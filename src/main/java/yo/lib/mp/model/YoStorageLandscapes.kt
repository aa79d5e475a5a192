package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Made on first use and shared by every call after that.
 */
private val landscapeStorage by lazy { LandscapeStorage(YoStorage.landscapeStorageAccess) }

/** The folder chosen for the user's landscapes, over the app's landscape storage access. */
fun YoStorage.getLandscapeStorage(): LandscapeStorage = landscapeStorage

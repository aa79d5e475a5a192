package yo.lib.mp.model.appdata

/**
 * The app's own data kept beside the options; the model holds one for the parts that use it.
 */
class AppdataRepository

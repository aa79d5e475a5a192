package yo.lib.mp.model

/**
 * The store the app was installed from; features and sales depend on it.
 */
enum class Store {
    PLAY_STORE,
    BETA,
    HUAWEI,
    AMAZON,
    RUSTORE,
    RUSTORE_TV,
    APPBAZAR,
    SBER,
    SBER_PORTAL,
    RUMARKET,
    NASHSTORE,
    APPLAND,
}

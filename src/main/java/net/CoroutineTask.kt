package net

/**
 * Works on the bytes of an HTTP answer, in the background thread of the download.
 */
abstract class CoroutineTask {
    /**
     * Runs before the download task keeps the data. An exception thrown here fails the download.
     */
    abstract fun process(data: ByteArray)
}

package ui

/**
 * What a view shows of something it loads: loading, the data, or an error with its message.
 */
class LoadState<T> private constructor(val status: Status, val data: T?, val message: String?) {
    /**
     * Only a success carries data and only an error a message; the other fields stay null.
     */
    enum class Status { LOADING, SUCCESS, ERROR }

    companion object {
        fun <T> loading(): LoadState<T> = LoadState(Status.LOADING, null, null)

        fun <T> success(data: T): LoadState<T> = LoadState(Status.SUCCESS, data, null)

        fun <T> error(message: String?): LoadState<T> = LoadState(Status.ERROR, null, message)
    }
}

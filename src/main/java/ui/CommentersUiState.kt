package ui

import commenters.CommenterItem

/**
 * The commenters list screen: loading, failed with a message, or showing [data].
 */
class CommentersUiState private constructor(
    val isLoading: Boolean,
    val isError: Boolean,
    val errorMessage: String?,
    val data: List<CommenterItem>?
) {
    /**
     * Success means having data; loading and error both leave data null.
     */
    val isSuccess: Boolean
        get() = data != null

    companion object {
        fun loading() = CommentersUiState(true, false, null, null)

        fun error(message: String?) = CommentersUiState(false, true, message, null)

        fun success(data: List<CommenterItem>) = CommentersUiState(false, false, null, data)
    }
}

package request

/**
 * A request to load something, handed to a task host to run.
 */
class LoadRequest

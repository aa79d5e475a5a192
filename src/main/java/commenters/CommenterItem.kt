package commenters

/**
 * A row of the blocked commenters list; it is pending while its unblocking is on the way.
 */
class CommenterItem(val hex: String, val name: String) {
    /**
     * While true, another unblock of the same row is ignored.
     */
    var isPending = false
}

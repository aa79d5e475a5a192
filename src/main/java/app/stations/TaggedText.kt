package app.stations

import rs.lib.mp.task.CoroutineTask

/**
 * A typed entry with an optional tag and text that can be marked as selected.
 */
open class TaggedText(val type: CoroutineTask) {
    /**
     * Defaults to empty rather than null, so the tag is never null.
     */
    private var tag: String = ""
    var text: CharSequence? = null
    var selected = false

    /**
     * Lets the tag and text be set at construction; both default to empty or null.
     */
    constructor(type: CoroutineTask, tag: String = "", text: String? = null) : this(type) {
        this.tag = tag
        this.text = text
    }
}

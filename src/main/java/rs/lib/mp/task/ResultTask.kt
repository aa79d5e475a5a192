package rs.lib.mp.task

import core.AppEnvironment

/**
 * A background task that leaves a result behind; subclasses compute it in [doRun] and return it from
 * [getResult].
 */
abstract class ResultTask : CoroutineTask(AppEnvironment.coroutineScope) {
    /**
     * Any? lets each subclass return its own kind of result, or null.
     */
    abstract fun getResult(): Any?
}

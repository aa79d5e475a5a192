/*
 * Its start does nothing, so it stays running until finished from outside.
 */
package rs.lib.mp.task

class EmptyTask(tag: Tag? = null) : Task() {

    protected override fun doStart(){}

    interface Tag
}

package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

/**
 * A node of the options tree; each child is kept under its name in its parent's JSON.
 * A change asks the options to save ([invalidate]); while the options are being read, a change only
 * updates the node, since the file already holds what is read.
 */
abstract class OptionsNode(val name: String) {
    private val children = ArrayList<OptionsNode>()

    fun addChild(node: OptionsNode) {
        children.add(node)
    }

    fun readJson(json: JsonObject?) {
        doReadJson(json)
        for (child in children) {
            // A missing or non-object child node is read as null, so every child still runs
            // doReadJson and resets its values.
            child.readJson(json?.get(child.name) as? JsonObject)
        }
    }

    /** A child that writes nothing is left out. */
    fun writeJson(dst: MutableMap<String, JsonElement>) {
        doWriteJson(dst)
        for (child in children) {
            val map = LinkedHashMap<String, JsonElement>()
            child.writeJson(map)
            // Written after doWriteJson, so a child's node replaces a key of the same name that
            // the parent wrote.
            if (map.isNotEmpty()) dst[child.name] = JsonObject(map)
        }
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(dst: MutableMap<String, JsonElement>) {
    }

    fun invalidate() {
        val options = YoModel.optionsOrNull ?: return
        // Does nothing before the options exist or are loaded, so values set while reading ask for
        // no save.
        if (options.isLoaded) options.invalidate()
    }

    fun invalidateOnChange(oldValue: Any?, newValue: Any?) {
        // The values are compared with equals.
        if (oldValue != newValue) invalidate()
    }
}

// Stand-in for the GL UI toolkit's text label: it keeps its text and font, drawing nothing.
package text

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.FontStyle

class LabelIcon(val fontStyle: FontStyle) : DisplayObject() {
    var text: String = ""
        private set

    fun setText(value: String) {
        text = value
        width = value.length * fontStyle.size / 2
        height = fontStyle.size
    }
}

object LabelIconFactory {
    fun createIcon(fontStyle: FontStyle): LabelIcon = LabelIcon(fontStyle)
}

/*
 * A Stage for the weather landscape that owns the landscape texture repo and lazily built icon set
 * and weather icon picker, and routes input events first to the stage dispatcher and then to the
 * focus manager.
 */
package landscape

import icon.IconSet

import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

import ui.UiFocusManager

import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(renderer: PixiRenderer) : Stage(renderer) {
    val textureRepo = LandscapeTextureRepo(renderer)

    fun handleEvent(event: InputEvent, time: Long): Boolean {
        getEventDispatcher().dispatch(event)
        // The focus manager sees the event only if the stage dispatcher did not consume it.
        val isConsumed = if (event.consumed) {
            true
        } else {
            (getUiManager().getFocusManager() as UiFocusManager).dispatchEvent(event)
        }
        return isConsumed
    }

    companion object {
        fun getInstance(): WeatherStage {
            // The cast fails if the current stage is a different kind of Stage.
            return Stage.getCurrent() as WeatherStage
        }
    }

    val weatherIconPicker by lazy {
        createWeatherIconPicker()
    }

    private fun createWeatherIconPicker(): WeatherIconPicker {
        return WeatherIconPicker()
    }

    val iconSet: IconSet by lazy {
        createIconSet()
    }

    private fun createIconSet(): IconSet {
        return IconSet()
    }

    /**
     * Reading iconSet and weatherIconPicker here creates them if they were never used, just so
     * they can be disposed. The open popup is closed first, and the base stage is disposed last.
     */
    override fun doDispose() {
        getUiManager().getActivePopup()?.close()
        textureRepo.disposeTextures()
        iconSet.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }
}

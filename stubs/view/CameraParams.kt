// Stand-in for the GL landscape view's camera settings; the view keeps them as they are set.
package view

class CameraParams {
    private var shiftX = 0f
    private var centerX = 0f
    private var viewWidth = 0f
    private var nearDistance = 0f
    private var farDistance = 0f

    fun setShiftX(value: Float) {
        shiftX = value
    }

    fun getShiftX(): Float = shiftX

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun getCenterX(): Float = centerX

    fun setViewWidth(value: Float) {
        viewWidth = value
    }

    fun getViewWidth(): Float = viewWidth

    fun setNearDistance(value: Float) {
        nearDistance = value
    }

    fun getNearDistance(): Float = nearDistance

    fun setFarDistance(value: Float) {
        farDistance = value
    }

    fun getFarDistance(): Float = farDistance
}

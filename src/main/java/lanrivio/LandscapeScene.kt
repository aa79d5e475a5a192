/*
 * Schedules occasional figures crossing the landscape. A timer with a random delay fires one of
 * three actors: RainActor profiles (80%), a PersonActor (10%) or a cat shadow (10%). When that
 * actor signals, delayedListener starts a new delay, so waits and appearances alternate while the
 * scene is shown and active. Actors are created on first use and reused, while the timer is
 * dropped on hide and rebuilt later. On notable date 1 during daytime, delays come from the short
 * range and skeleton figures can replace the usual ones.
 */
package lanrivio

import core.FloatRange
import stage.BaseActorScene
import stage.GameWindow
import util.RandomUtils
import tasks.Task
import tasks.Timer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiUtils
import geom.Point2
import kotlin.random.Random

class LandscapeScene(window: GameWindow) : BaseActorScene(window) {
    companion object {
        /**
         * Passed to randomInRange, with the result truncated to Long for the timer delay.
         */
        private val LONG_DELAY_RANGE = FloatRange(500f, 40000f)
        private val SHORT_DELAY_RANGE = FloatRange(500f, 0f)
        /**
         * Picked by (size × nextFloat()).toInt(). nextFloat() is below 1, so the index stays in 0
         * to size-1; for example, 0.99 × 4 = 3.96 gives index 3.
         */
        private val PROFILE_NAMES = arrayOf(
                "ManThinProfile",
                "ManThickProfile",
                "WomanOnionProfile",
                "WomanShortHairProfile"
        )
        private val FRONT_NAMES = arrayOf(
                "ManThinFront",
                "ManThickFront",
                "WomanOnionFront",
                "WomanShortHairFront"
        )
        private val SKELETON_NAMES = arrayOf(
                "Skeleton"
        )
    }

    /**
     * The timer or actor started most recently. startTimer and each runnable set it, only onHide
     * clears it, and playSpeech uses it to pick the speaker.
     */
    private var activeTask: Task? = null
    private var delayTimer: Timer? = null
    private var rainActor: RainActor? = null
    private var personActor: PersonActor? = null
    private var shadowActor: ShadowActor? = null

    private fun startTimer() {
        val weather = this.window.view.weather
        var delayTimer = this.delayTimer
        // Built once per show with timerListener attached; each later call only sets a new delay
        // and restarts it.
        if (delayTimer == null) {
            val context = this.window.host.landscape.context
            val timer = Timer(1000)
            timer.attach(context)
            timer.changeSignal.add(this.timerListener)
            this.delayTimer = timer
            delayTimer = timer
        }
        // Follows isActive, so an inactive scene keeps a timer that is disabled.
        delayTimer.isEnabled = this.isActive
        var period = RandomUtils.randomInRange(LONG_DELAY_RANGE).toLong()
        if (weather.day.isNotableDate(1) && weather.isDayTime()) {
            period = RandomUtils.randomInRange(SHORT_DELAY_RANGE).toLong()
        }
        delayTimer.delay = period
        this.activeTask = delayTimer
        delayTimer.start()
    }

    private fun playSpeech(isRandom: Boolean) {
        // Nothing plays without a current task and a sound player. With isRandom true, or when the
        // task is the timer or RainActor, id stays null and the method returns.
        val task = this.activeTask ?: return
        val model = this.window.host.landscape.model
        val soundPlayer = model.weather.soundPlayer ?: return


        var id: String? = null
        if (!isRandom) {
            when {
                task === personActor -> {
                    // checkNotNull throws IllegalStateException if names() returns null.
                    val names = checkNotNull((task as PersonActor).names())
                    id = RandomUtils.randomElement(names)
                }
                task === shadowActor -> id = RandomUtils.randomElement(ShadowActor.names())
            }
        }
        if (id == null) return

        val globalPoint = this.localToGlobal(Point2(0f, 0f))
        val viewport = model.viewport
        val point = viewport.globalToLocal(globalPoint)

        // Maps viewport x to a pan from -1 at the left edge to +1 at viewportWidth. For example, x
        // 200 in an 800-wide viewport gives 200/800 × 2 − 1 = −0.5.
        val panning = point.x / model.viewportWidth * 2 - 1
        val pitch = 1.0f
        soundPlayer.playSound("core/" + id, pitch, panning, 0)
    }


    private fun runRandomScene() {
        // r below 0.8 runs rainRunnable, 0.8 up to 0.9 runs personRunnable, and the rest runs
        // shadowRunnable; for example, r 0.85 runs personRunnable.
        val r = Random.nextFloat().toDouble()
        (if (r < 0.8) this.rainRunnable else if (r < 0.9) this.personRunnable else this.shadowRunnable).run()
    }

    /**
     * Starts a random scene when the delay timer signals a task whose isDone is false.
     */
    private val timerListener = object : EventListener<Any?> {
        fun handle(value: Task.Event) {
            val value = value.task
            if (value.isDone) {
                return
            }
            this@LandscapeScene.runRandomScene()
        }

        override fun onEvent(event: Any?) {
            this.handle(event as Task.Event)
        }
    }

    /**
     * Shared by all three actors: their signal, for a task whose isDone is false, restarts the
     * delay timer.
     */
    private val delayedListener = object : EventListener<Any?> {
        fun handle(value: Task.Event) {
            val value = value.task
            if (value.isDone) {
                return
            }
            this@LandscapeScene.startTimer()
        }

        override fun onEvent(event: Any?) {
            this.handle(event as Task.Event)
        }
    }

    private val rainRunnable = object : Runnable {
        override fun run() {
            val view = this@LandscapeScene.window.view
            val f1 = view.model.width
            val unit = view.unit
            // Scales assets against a unit of 225; for example, view.unit 450 gives 0.5.
            val f2 = 225f / unit
            var rainActor = this@LandscapeScene.rainActor
            if (rainActor == null) {
                val context = view.context
                rainActor = RainActor(this@LandscapeScene)
                this@LandscapeScene.rainActor = rainActor
                rainActor.attach(context)
                rainActor.changeSignal.add(this@LandscapeScene.delayedListener)
            }

            rainActor.isEnabled = this@LandscapeScene.isActive
            // Offset below the scene bottom is 2 × f2 × f1, plus any shortfall of height below 24
            // × f2 × f1. For example, f2 0.5, f1 1 and height 10 give 1 + (12 − 10) = 3.
            var offset = 2f * f2 * f1
            if (this@LandscapeScene.height < 24f * f2 * f1) {
                offset += 24f * f2 * f1 - this@LandscapeScene.height.toFloat()
            }

            var name: String = PROFILE_NAMES[(PROFILE_NAMES.size.toFloat() * Random.nextFloat()).toInt()]
            val weather = view.model.weather
            val isNotableDate = weather.day.isNotableDate(1)
            var isFlipped = false
            if (isNotableDate && weather.isDayTime()) {
                name = SKELETON_NAMES[(SKELETON_NAMES.size * Random.nextFloat()).toInt()]
                // Skeletons start up to 10 × f2 × f1 higher and are mirrored half the time.
                offset -= 10f * f2 * Random.nextFloat() * f1
                isFlipped = Random.nextFloat() < 0.5
            }

            val container = view.findChild(name)
            container.name = name
            container.scaleX = f2
            container.scaleY = f2
            if (isFlipped) {
                container.scaleX = -container.scaleX
            }
            container.y = this@LandscapeScene.height + offset.toFloat()
            rainActor.setDisplayObject(container)
            rainActor.velocity = RandomUtils.randomSpread(10f, 10f) * f1
            // In 5% of runs the speed comes from the wider 40 spread instead of 10.
            if (Random.nextFloat() < 0.05) {
                rainActor.velocity = RandomUtils.randomSpread(40f, 40f) * f1
            }

            rainActor.offsetX = 0f
            rainActor.width = this@LandscapeScene.width
            // Half the time the figure is mirrored and its velocity reversed. Combined with a
            // skeleton's earlier flip, the two can cancel out.
            if (Random.nextFloat() > 0.5) {
                container.scaleX = -container.scaleX
                rainActor.velocity = -rainActor.velocity
            }
            // f2 is applied after all sign changes, so direction is kept.
            rainActor.velocity *= f2
            this@LandscapeScene.activeTask = rainActor
            rainActor.start()
        }
    }

    private val personRunnable = object : Runnable {
        override fun run() {
            val view = this@LandscapeScene.window.view
            val f1 = view.model.width
            val f2 = 225f / view.unit
            val context = this@LandscapeScene.window.host.landscape.context
            var personActor = this@LandscapeScene.personActor
            if (personActor == null) {
                personActor = PersonActor(this@LandscapeScene)
                this@LandscapeScene.personActor = personActor
                personActor.attach(context)
                personActor.changeSignal.add(this@LandscapeScene.delayedListener)
            }

            personActor.isEnabled = this@LandscapeScene.isActive
            var rainName: String = FRONT_NAMES[(FRONT_NAMES.size.toFloat() * Random.nextFloat()).toInt()]
            // Variant 2 for names starting with "Woman", otherwise 1. It is taken before any
            // skeleton swap, so a skeleton keeps the variant of the name first drawn.
            personActor.setVariant(if (rainName.indexOf("Woman") == 0) 2 else 1)
            // Base offset is f2 × f1, half that of the RainActor, with the same height-shortfall
            // rule.
            var offset = f2 * f1
            if (this@LandscapeScene.height < 24f * f2 * f1) {
                offset += 24f * f2 * f1 - this@LandscapeScene.height.toFloat()
            }

            val weather = this@LandscapeScene.window.host.landscape.weather
            // Reset every run, and turned on only for skeletons, half the time.
            personActor.setUmbrella(false)
            if (weather.day.isNotableDate(1) && weather.isDayTime()) {
                rainName = SKELETON_NAMES[(SKELETON_NAMES.size * Random.nextFloat()).toInt()]
                if (Random.nextFloat() < 0.5) {
                    personActor.setUmbrella(true)
                }
            }


            val display = view.findChild(rainName)
            personActor.setScale(f2)
            personActor.setDisplayObject(display)
            personActor.offsetX = 0f
            personActor.width = this@LandscapeScene.width
            personActor.offsetY = this@LandscapeScene.height + offset
            personActor.positionX = personActor.positionX
            this@LandscapeScene.activeTask = personActor
            personActor.start()
        }
    }

    private val shadowRunnable = object : Runnable {
        override fun run() {
            val view = this@LandscapeScene.window.view
            val context = this@LandscapeScene.window.host.landscape.context
            val f1 = 225f / view.unit
            var shadowActor = this@LandscapeScene.shadowActor
            if (shadowActor == null) {
                shadowActor = ShadowActor(this@LandscapeScene)
                shadowActor.attach(context)
                shadowActor.changeSignal.add(this@LandscapeScene.delayedListener)
                this@LandscapeScene.shadowActor = shadowActor
            }

            shadowActor.isEnabled = this@LandscapeScene.isActive
            val container = this@LandscapeScene.window.view.findChild("CatShadow")

            container.scaleX = f1
            container.scaleY = f1
            // Mirrored half the time.
            if (Random.nextFloat() > 0.5) {
                container.scaleX = -container.scaleX
            }

            shadowActor.setDisplayObject(container)
            shadowActor.offsetX = 0f
            shadowActor.width = this@LandscapeScene.width
            // Starts one shadow height below the scene bottom.
            shadowActor.offsetY = this@LandscapeScene.height + PixiUtils.getBoundsHeight(container)
            shadowActor.height = this@LandscapeScene.height
            this@LandscapeScene.activeTask = shadowActor
            shadowActor.start()
        }
    }

    init {
        window.register(this)
        this.isRunnable = false
    }

    override fun onShow() {
        // Resumes the cycle only when nothing is pending.
        if (this.isActive && this.activeTask == null) {
            this.startTimer()
        }
    }

    override fun onHide() {
        // Removing the listener and dropping the timer makes the next startTimer build a fresh
        // one. The actors keep delayedListener and are reused.
        if (this.delayTimer != null) {
            val timer = this.delayTimer!!
            timer.changeSignal.remove(this.timerListener)
            this.delayTimer = null
        }
        if (this.activeTask != null) {
            val task = this.activeTask!!
            if (task.isRunning) {
                // Only a running task is cancelled, but the reference is cleared either way.
                task.cancel()
            }
            this.activeTask = null
        }
    }

    override fun onSpeech(isRandom: Boolean): Boolean {
        this.playSpeech(isRandom)
        return false
    }

    override fun onActiveChanged(value: Boolean) {
        // On activation with nothing pending a new delay starts; in every case the current task's
        // enabled flag follows the new value.
        if (value && activeTask == null) {
            this.startTimer()
        }
        if (activeTask != null) {
            activeTask!!.isEnabled = value
        }
    }
}

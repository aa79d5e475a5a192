// Stand-in for the native Spine runtime reached through JNI. It keeps, for each skeleton, an
// animation state: the animation on each track with its time, the queued ones, the time scale,
// the mix times and the events added to the animations. A tick advances the tracks and sends the
// listener "start", "complete" and "end" and the added events. It knows no skeleton files: every
// animation lasts one second, or up to its last added event, and one that a long frame takes past
// its end completes; of the files' own events it has those
// the village waits for (grandpa lets go of the stick he throws to the dog at frame 15). An entry
// that ended keeps its track time and duration for reading, as the runtime's pooled entries do
// until reused.
package b6

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener

object NativeBridgeAccess {
    private val api = SpineApi()

    @JvmStatic
    fun bridge(): NativeBridgeAccess = this

    fun api(): SpineApi = api

    private val physicsWorld = PhysicsWorld()

    /** The same access, as the physics callers name it. */
    @JvmStatic
    fun getInstance(): NativeBridgeAccess = this

    fun getPhysicsWorld(): PhysicsWorld = physicsWorld
}

class SpineApi {
    private class Data {
        val events = hashMapOf<String, MutableList<Pair<Float, String>>>("dog/throw_stick" to mutableListOf(15 / FPS to "stick"))
        val mixes = HashMap<String, Float>()
        var defaultMix = 0f
    }

    private class Entry(val ptr: Long, val track: Int, val name: String, val loop: Boolean, val duration: Float) {
        var delay = 0f
        var trackTime = 0f
        var trackEnd = Float.MAX_VALUE
        var timeScale = 1f
        var isComplete = false
        /**
         * Alpha and mix duration are only stored and read back here; the runtime uses them when it
         * applies the tracks.
         */
        var alpha = 1f
        var mixDuration = 0f
    }

    private class State(val ptr: Long, val data: Data) {
        val current = HashMap<Int, Entry>()
        val queues = HashMap<Int, ArrayDeque<Entry>>()
        var timeScale = 1f
        var listener: SpineAnimationStateListener? = null
        var isQueueDisabled = false
        val held = ArrayList<() -> Unit>()
    }

    private var nextPtr = 1L
    private val data = HashMap<Long, Data>()
    private val states = HashMap<Long, State>()
    private val entries = HashMap<Long, Entry>()
    private val ended = object : LinkedHashMap<Long, Entry>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Entry>): Boolean = size > ENDED_KEPT
    }

    /** Makes the state of a new skeleton; returns the pointers of its state and its mix data. */
    @Synchronized
    fun createSpine(): LongArray {
        val d = Data()
        val dataPtr = nextPtr++
        val statePtr = nextPtr++
        data[dataPtr] = d
        states[statePtr] = State(statePtr, d)
        return longArrayOf(statePtr, dataPtr)
    }

    @Synchronized
    fun disposeSpine(statePtr: Long, dataPtr: Long) {
        states.remove(statePtr)?.let { s -> s.current.values.forEach { entries.remove(it.ptr) } }
        data.remove(dataPtr)
    }

    @Synchronized
    fun animDataAddEvent(cptr: Long, animName: String, time: Int, eventName: String) {
        data.getValue(cptr).events.getOrPut(animName) { ArrayList() }.add(time / FPS to eventName)
    }

    @Synchronized
    fun animDataSetDefaultMix(cptr: Long, defaultMix: Float) {
        data.getValue(cptr).defaultMix = defaultMix
    }

    @Synchronized
    fun animDataSetMix(cptr: Long, fromName: String, toName: String, duration: Float) {
        data.getValue(cptr).mixes["$fromName>$toName"] = duration
    }

    @Synchronized
    fun animStateSetAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean): Long {
        val s = states.getValue(cptr)
        // Here the playing entry ends at once. The runtime instead interrupts it and ends it only
        // after the mix to the new one.
        clearTrack(s, trackIndex)
        val e = newEntry(s, trackIndex, name, loop)
        setCurrent(s, e)
        return e.ptr
    }

    @Synchronized
    fun animStateAddAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long {
        val s = states.getValue(cptr)
        return queue(s, newEntry(s, trackIndex, name, loop), delay).ptr
    }

    @Synchronized
    fun animStateSetEmptyAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float): Long {
        val s = states.getValue(cptr)
        clearTrack(s, trackIndex)
        val e = newEmpty(trackIndex, mixDuration)
        setCurrent(s, e)
        return e.ptr
    }

    @Synchronized
    fun animStateAddEmptyAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float, delay: Float): Long {
        val s = states.getValue(cptr)
        return queue(s, newEmpty(trackIndex, mixDuration), delay).ptr
    }

    @Synchronized
    fun animStateSetEmptyAnimations(cptr: Long, rendererHash: Int, mixDuration: Float) {
        val s = states.getValue(cptr)
        for (track in s.current.keys.toList()) animStateSetEmptyAnimation(cptr, rendererHash, track, mixDuration)
    }

    @Synchronized
    fun animStateClearTrack(cptr: Long, trackIndex: Int) {
        clearTrack(states.getValue(cptr), trackIndex)
    }

    @Synchronized
    fun animStateClearTracks(cptr: Long) {
        val s = states.getValue(cptr)
        for (track in s.current.keys.toList()) clearTrack(s, track)
    }

    @Synchronized
    fun animStateDisableQueue(cptr: Long) {
        states.getValue(cptr).isQueueDisabled = true
    }

    @Synchronized
    fun animStateEnableQueue(cptr: Long) {
        val s = states.getValue(cptr)
        s.isQueueDisabled = false
        val held = s.held.toList()
        s.held.clear()
        held.forEach { it() }
    }

    @Synchronized
    fun animStateGetAnimationDuration(cptr: Long, rendererHash: Int, name: String): Float =
        duration(states.getValue(cptr).data, name)

    @Synchronized
    fun animStateGetCurrent(cptr: Long, trackIndex: Int): Long = states.getValue(cptr).current[trackIndex]?.ptr ?: 0L

    /**
     * Any name counts as found while the state exists; the runtime looks the name up in the
     * skeleton data.
     */
    @Synchronized
    fun animStateHasAnimation(cptr: Long, rendererHash: Int, name: String): Boolean = states.containsKey(cptr)

    @Synchronized
    fun animStateSetListener(cptr: Long, rendererHash: Int, listener: SpineAnimationStateListener) {
        states.getValue(cptr).listener = listener
    }

    @Synchronized
    fun animStateSetTimeScale(cptr: Long, timeScale: Float) {
        states.getValue(cptr).timeScale = timeScale
    }

    @Synchronized
    fun entryGetAnimationName(ptr: Long): String = entries[ptr]?.name ?: ""

    @Synchronized
    fun entryGetTrackTime(ptr: Long): Float = find(ptr)?.trackTime ?: 0f

    @Synchronized
    fun entrySetTrackTime(ptr: Long, value: Float) {
        entries[ptr]?.trackTime = value
    }

    @Synchronized
    fun entryGetTimeScale(ptr: Long): Float = entries[ptr]?.timeScale ?: 1f

    @Synchronized
    fun entrySetTimeScale(ptr: Long, value: Float) {
        entries[ptr]?.timeScale = value
    }

    @Synchronized
    fun entryIsComplete(ptr: Long): Boolean = entries[ptr]?.isComplete ?: true

    /** The length of the entry's animation in seconds; 0 once the entry is gone. */
    @Synchronized
    fun entryGetDuration(ptr: Long): Float = find(ptr)?.duration ?: 0f

    @Synchronized
    fun entryIsLoop(ptr: Long): Boolean = entries[ptr]?.loop ?: false

    @Synchronized
    fun entryGetAlpha(ptr: Long): Float = entries[ptr]?.alpha ?: 0f

    @Synchronized
    fun entrySetAlpha(ptr: Long, value: Float) {
        entries[ptr]?.alpha = value
    }

    @Synchronized
    fun entryGetMixDuration(ptr: Long): Float = entries[ptr]?.mixDuration ?: 0f

    @Synchronized
    fun entrySetMixDuration(ptr: Long, value: Float) {
        entries[ptr]?.mixDuration = value
    }

    /** Advances the animations of a state by [delta] seconds. */
    @Synchronized
    fun update(cptr: Long, delta: Float) {
        val s = states[cptr] ?: return
        for (track in s.current.keys.sorted()) {
            val e = s.current[track] ?: continue
            val from = e.trackTime
            e.trackTime += delta * s.timeScale * e.timeScale
            fireEvents(s, e, from, e.trackTime)
            val next = s.queues[track]?.firstOrNull()
            if (next != null && e.trackTime >= next.delay) {
                s.queues.getValue(track).removeFirst()
                next.trackTime = e.trackTime - next.delay
                end(s, e)
                setCurrent(s, next)
            } else if (next == null && e.trackTime >= e.trackEnd) {
                s.current.remove(track)
                end(s, e)
            }
        }
    }

    private fun fireEvents(s: State, e: Entry, from: Float, to: Float) {
        if (e.duration <= 0f) return
        val cycles = if (e.loop) (to / e.duration).toInt() else 0
        // An animation that is past its end when it starts, after a long frame, completes at once.
        for (cycle in minOf((from / e.duration).toInt(), cycles)..cycles) {
            val base = cycle * e.duration
            for ((time, name) in s.data.events[e.name].orEmpty()) {
                if (base + time > from && base + time <= to) send(s, e, name)
            }
            val end = base + e.duration
            if ((end > from || !e.isComplete) && end <= to) {
                e.isComplete = true
                send(s, e, "complete")
            }
        }
    }

    private fun newEntry(s: State, track: Int, name: String, loop: Boolean): Entry =
        Entry(nextPtr++, track, name, loop, duration(s.data, name)).also { entries[it.ptr] = it }

    private fun newEmpty(track: Int, mixDuration: Float): Entry =
        Entry(nextPtr++, track, EMPTY, false, 0f).also {
            it.trackEnd = mixDuration
            entries[it.ptr] = it
        }

    private fun queue(s: State, e: Entry, delay: Float): Entry {
        val queue = s.queues.getOrPut(e.track) { ArrayDeque() }
        val last = queue.lastOrNull() ?: s.current[e.track]
        if (last == null) {
            e.delay = delay.coerceAtLeast(0f)
            e.trackTime = -e.delay
            setCurrent(s, e)
            return e
        }
        // The delay counts from the start of the previous animation; one of 0 or less counts from
        // its end, less the mix time: the end of its cycle playing for a loop, now for an animation
        // that has played to its end.
        val mix = s.data.mixes["${last.name}>${e.name}"] ?: s.data.defaultMix
        e.delay = if (delay <= 0f) (trackComplete(last) - mix + delay).coerceAtLeast(0f) else delay
        queue.addLast(e)
        return e
    }

    private fun trackComplete(e: Entry): Float = when {
        e.duration <= 0f -> e.trackTime
        e.loop -> e.duration * (1 + (e.trackTime / e.duration).toInt())
        e.trackTime < e.duration -> e.duration
        else -> e.trackTime
    }

    private fun setCurrent(s: State, e: Entry) {
        s.current[e.track] = e
        send(s, e, "start")
    }

    private fun clearTrack(s: State, track: Int) {
        s.queues.remove(track)?.forEach { entries.remove(it.ptr) }
        val e = s.current.remove(track) ?: return
        end(s, e)
    }

    private fun end(s: State, e: Entry) {
        send(s, e, "end")
        entries.remove(e.ptr)
        ended[e.ptr] = e
    }

    /** An entry playing or queued, or one that ended lately. */
    private fun find(ptr: Long): Entry? = entries[ptr] ?: ended[ptr]

    /**
     * Only start, complete, end and the added events are ever sent; the runtime also sends
     * interrupt and dispose.
     */
    private fun send(s: State, e: Entry, name: String) {
        val listener = s.listener ?: return
        val call = { SpineAnimationState.onEvent(listener, s.ptr, e.track, e.ptr, name) }
        if (s.isQueueDisabled) s.held.add(call) else call()
    }

    private fun duration(d: Data, name: String): Float {
        val last = d.events[name]?.maxOf { it.first } ?: 0f
        return maxOf(DEFAULT_DURATION, last + 1 / FPS)
    }

    companion object {
        const val EMPTY = "<empty>"
        private const val FPS = 30f
        private const val ENDED_KEPT = 256
        private const val DEFAULT_DURATION = 1f
    }
}

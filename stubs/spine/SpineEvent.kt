// Stand-in for the native Spine runtime's events as a skeleton sends them: "start", "end",
// "complete" and the events added to the animations, of an animation on a track.
package spine

import rs.lib.mp.event.Event

class SpineEvent(type: String, val trackIndex: Int, val animationName: String) : Event(type)

/*
 * Gives a GrandpaBench and a GrandmaBench fixed command scripts that never vary. SpinePair links
 * the two actors and sets thinkingA and thinkingB as their callbacks.
 */
package app.spine

import app.grandma.GrandmaBench
import app.grandpa.GrandpaBench
import scene.landscape.WalkerActor

class DualPoseFirst(
    firstSpine: WalkerActor,
    secondSpine: WalkerActor,
    startNow: StartMode
) : SpinePair (firstSpine, secondSpine, startNow) {

    override fun thinkingA(spine: WalkerActor) {
        // Throws IllegalArgumentException unless the first actor is a GrandpaBench, so constructor
        // argument order matters.
        require(spine is GrandpaBench)
        spine.addCommand(2002,23)
        spine.addCommand(21)
        spine.addCommand(2002,24)
        spine.addCommand(21)
        spine.addCommand(2002,25)
        spine.addCommand(21)
        spine.addCommand(2002,26)
        // Only the last step is followed by 20 instead of 21.
        spine.addCommand(20)
    }

    override fun thinkingB(spine: WalkerActor) {
        require(spine is GrandmaBench)
        spine.addCommand(2000,3)
        spine.addCommand(21)
        spine.addCommand(2000,4)
        spine.addCommand(21)
        spine.addCommand(2000,5)
        spine.addCommand(21)
        spine.addCommand(2000,6)
        spine.addCommand(20)
    }
}

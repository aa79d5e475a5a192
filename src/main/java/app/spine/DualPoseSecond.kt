/*
 * Pairs a GrandpaArtist with a GrandmaBench; the first actor's script varies randomly, while the
 * second's is fixed.
 */
package app.spine

import app.grandma.GrandmaBench
import app.grandpa.GrandpaArtist
import kotlin.random.Random
import scene.landscape.WalkerActor

class DualPoseSecond(
    firstSpine: WalkerActor,
    secondSpine: WalkerActor,
    startNow: StartMode
) : SpinePair (firstSpine, secondSpine, startNow) {

    override fun thinkingA(spine: WalkerActor) {
        require (spine is GrandpaArtist)
        spine.addCommand(2000,36)
        // For i in 0..5, step 23+i is always queued, and with a one-in-three chance step 29+i goes
        // first; for example, i=2 may give 31 then 25.
        for (i in 0..<6) {
            if (Random.nextInt(3) == 0)
                spine.addCommand(2000, 29+i)
            spine.addCommand(2000,23+i)
        }
        spine.addCommand(21)
        spine.addCommand(2000,22)
        spine.addCommand(1,9)
        spine.addCommand(20)
    }

    override fun thinkingB(spine: WalkerActor) {
        // Fails with this message unless the second actor is a GrandmaBench.
        require (spine is GrandmaBench) {"grandma on bench expected"}
        spine.addCommand(2000,7)
        spine.addCommand(2000,8)
        spine.addCommand(21)
        spine.addCommand(4,3000)
        spine.addCommand(2000,9)
        spine.addCommand(20)
    }
}

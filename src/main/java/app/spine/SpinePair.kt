/*
 * Links two WalkerActors so each lists only the other in approachList, and sets the abstract
 * thinkingA and thinkingB as their callbacks. Any onEvent from either actor runs advance. For each
 * actor that holds a command of its own script function, advance drops the partner from its
 * approach list and calls removeCmd and setState(3, 0). StartMode chooses which actors get that
 * removeCmd and setState(3, 0) at construction.
 */
package app.spine

import scene.landscape.WalkerActor

abstract class SpinePair (
    private val firstSpine: WalkerActor,
    private val secondSpine: WalkerActor,
    startNow: StartMode)
{
    enum class StartMode {BOTH, A, B, NONE}

    /**
     * Clearing first drops any earlier approach entries.
     */
    init {
        firstSpine.approachList.clear()
        secondSpine.approachList.clear()
        firstSpine.approachList.add(secondSpine)
        secondSpine.approachList.add(firstSpine)
        firstSpine.setCallback(::thinkingA)
        secondSpine.setCallback(::thinkingB)
        firstSpine.onEvent.add { advance() }
        secondSpine.onEvent.add { advance() }
        when (startNow) {
            StartMode.BOTH -> {
                firstSpine.removeCmd()
                secondSpine.removeCmd()
                firstSpine.setState(3, 0)
                secondSpine.setState(3, 0)
            }
            StartMode.A -> {
                firstSpine.removeCmd()
                firstSpine.setState(3, 0)
            }
            StartMode.B -> {
                secondSpine.removeCmd()
                secondSpine.setState(3, 0)
            }
            StartMode.NONE -> {}
        }
    }

    fun advance() {
        // The two checks are independent, so one event can release both actors.
        if (firstSpine.hasCmdOfFunc(::thinkingA)) {
            firstSpine.approachList.remove(secondSpine)
            firstSpine.removeCmd()
            firstSpine.setState(3, 0)
        }
        if (secondSpine.hasCmdOfFunc(::thinkingB)) {
            secondSpine.approachList.remove(firstSpine)
            secondSpine.removeCmd()
            secondSpine.setState(3, 0)
        }
    }

    abstract fun thinkingA(spine: WalkerActor)

    abstract fun thinkingB(spine: WalkerActor)
}

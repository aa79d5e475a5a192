// Stand-in for the audio engine's player of one-shot sounds: it records what it was asked to play.
package sound

class SoundPlayer {
    /** The sounds asked for, as "id pitch pan loops", the latest last. */
    val played = ArrayList<String>()

    fun playSound(id: String, pitch: Float, pan: Float, loops: Int) {
        played.add("$id $pitch $pan $loops")
    }
}

// Stand-in for the audio engine's pool of loaded sounds: it makes each sound once, by its path,
// and plays nothing.
package sound

class SoundPool {
    private val sounds = HashMap<String, LoopSound>()

    /** The sound of the file [path], loaded once. */
    fun getSound(path: String): LoopSound = sounds.getOrPut(path) { LoopSound(path) }
}

package scene.landscape

import java.io.File
import landscape.Landscape

/**
 * The clouds of a landscape's sky: the cloud images in the "clouds" folder of its files, found
 * when it starts.
 */
class CloudLoader(private val landscape: Landscape) {
    private val list = ArrayList<String>()

    fun start() {
        list.clear()
        // A missing folder gives null, which leaves the list empty. Extensions are dropped, so
        // "a.png" and "a.jpg" both give "a".
        File(landscape.dirPath, "clouds").listFiles()?.map { it.nameWithoutExtension }?.sorted()?.let { list.addAll(it) }
    }

    fun getList(): List<String> = list

    fun dispose() {
        list.clear()
    }
}

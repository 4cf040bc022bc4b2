package archive

import net.lingala.zip4j.ZipFile
import java.io.File

/**
 * A zip file on disk, unpacked with zip4j.
 */
class ZipArchive(private val file: File?) {

    fun extractTo(destination: String) {
        ZipFile(file).extractAll(destination)
    }
}

package app.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Turns a picked content Uri into a file: a file Uri gives its own file; any other Uri is copied
 * under its display name into the cache folder.
 */
object UriFileResolver {

    fun resolve(context: Context, uri: Uri?): File {
        if (uri == null) throw FileNotFoundException("no uri")
        if (uri.scheme == "file") return File(uri.path ?: "")
        var name = uri.lastPathSegment ?: "file"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) name = cursor.getString(index)
        }
        val file = File(context.cacheDir, File(name).name)
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { source -> file.outputStream().use { target -> source.copyTo(target) } }
        return file
    }
}

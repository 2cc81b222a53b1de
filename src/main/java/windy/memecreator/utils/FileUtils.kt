/*
 * Works with files under external storage and keeps the MediaStore image index in step with them.
 * Most paths are built as the external storage root plus a folder name, with AppConfig.FOLDER_NAME
 * as the app's default folder. Deletions remove the file and then its MediaStore row, matched on
 * the _data column. Image rotation is read from EXIF after the private getRealPathFromURI resolves
 * a content Uri to a file path. Folder creation checks storage permissions first, and without them
 * it asks the user and returns false.
 */
package windy.memecreator.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

import windy.codebase.config.AppConfig

class FileUtils {

    companion object {

        /**
         * Compares names case-insensitively, so "A.GIF" matches "a.gif". A missing folder makes
         * listFiles return null, and the result is false.
         */
        fun fileIsExist(name: String): Boolean {
            val targetPath =
                    Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.FOLDER_NAME
            val targetDirectory = File(targetPath)
            val files = targetDirectory.listFiles()
            files?.forEach {
                if (it.name.equals(name, true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns 0 when the orientation tag is normal, absent or a flip/transpose value, and also
         * when any step throws, since the catch below swallows the error.
         */
        fun getCameraPhotoOrientation(context: Context, imageUri: Uri): Int {
            var rotate = 0
            try {

                context.getContentResolver().notifyChange(imageUri, null)

                // Resolves the content Uri to a file path, because ExifInterface is built here
                // from a path string.
                val absolutePath = getRealPathFromURI(context, imageUri)
                val imageFile = File(absolutePath)
                val exif = ExifInterface(imageFile.getAbsolutePath())
                val orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        rotate = 270
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        rotate = 180
                    }
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        rotate = 90
                    }
                }
                Log.i("RotateImage", "Exif orientation: $orientation")
                Log.i("RotateImage", "Rotate value: $rotate")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return rotate
        }

        /**
         * Splits on "/" and drops trailing empty pieces, so "a/b.gif/" gives "b.gif". An empty
         * string leaves no pieces and falls back to "name.gif".
         */
        fun getNameFromUrl(url: String): String {
            val paths = url.split("\\/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            return if (paths.isNotEmpty()) paths[paths.size - 1] else "name.gif"
        }

        /**
         * Strips the last four characters as an extension, so "/x/123.gif" gives "123". A name
         * shorter than four characters, or an empty path, throws.
         */
        fun getIdFromPath(path: String): String {
            val paths = path.split("\\/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val name = paths[paths.size - 1]
            return name.substring(0, name.length - 4)
        }

        fun readTextFile(file: File): String {
            val text = StringBuilder()
            try {
                val br = BufferedReader(FileReader(file))
                var line: String? = br.readLine()
                while (line != null) {
                    text.append(line)
                    // Every line gets '\n' appended, so the result ends with a newline even when
                    // the file does not.
                    text.append('\n')
                    line = br.readLine()
                }
                // On IOException the catch below returns whatever text was read before the
                // failure.
                br.close()
            } catch (e: IOException) {
                //You'll need to add proper error handling here
            }
            return text.toString()
        }

        fun getFullPath(name: String): String {
            return Environment.getExternalStorageDirectory().toString() +
                    "/" + AppConfig.FOLDER_NAME + "/" + name
        }

        /**
         * Both read and write permissions must be granted. Otherwise the context must be an
         * Activity, and the permission result arrives later through its callback with
         * AppConfig.REQUEST_WRITE_STORAGE.
         */
        fun createFolder(context: Context, folderName: String): Boolean {
            val result = if ((ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            ) {
                val targetPath =
                        Environment.getExternalStorageDirectory().toString() + "/" + folderName
                val targetDirectory = File(targetPath)
                // mkdir creates only the last path level, which is enough because the parent is
                // the storage root.
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdir()
                }
                true
            } else {
                // if you don't have required permissions, ask for them
                ActivityCompat.requestPermissions(context as Activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE),
                        AppConfig.REQUEST_WRITE_STORAGE)
                // False means the permission request has just been sent, so the caller can retry
                // after it is granted.
                false
            }
            return result
        }

        /**
         * Takes the absolute path before deleting, because the MediaStore row is matched on that
         * exact string in _data. Errors from either step are ignored.
         */
        fun deleteFile(activity: Activity, path: String) {
            val file = File(path)
            val absolutePath = file.absolutePath
            try {
                file.delete()
                activity.contentResolver
                        .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "_data=?",
                                arrayOf(absolutePath))
            } catch (e: Exception) {
            }
        }

        fun deleteMemeInFolder(activity: Activity, folderName: String) {
            val targetPath = Environment.getExternalStorageDirectory().toString() +
                    "/" + folderName
            val targetDirectory = File(targetPath)
            val files = targetDirectory.listFiles()
            val resolver = activity.contentResolver
            // A missing folder yields null from listFiles, and nothing is deleted.
            files?.let { it ->
                it.forEach {
                    val absolutePath = it.absolutePath
                    it.delete()
                    resolver
                            .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "_data=?",
                                    arrayOf(absolutePath))
                }
            }
        }

        /**
         * Returns absolute paths in whatever order listFiles gives, skipping any path that
         * contains "temp", for example "/…/temp.gif".
         */
        fun getMemeInFolder(folderName: String): ArrayList<String> {
            val paths: ArrayList<String> = arrayListOf()
            val targetPath =
                    Environment.getExternalStorageDirectory().toString() + "/" + folderName
            val targetDirectory = File(targetPath)
            val files = targetDirectory.listFiles()
            files?.let {
                for (i in it.indices) {
                    if (!it[i].absolutePath.contains("temp")) {
                        paths.add(it[i].absolutePath)
                    }
                }
            }
            return paths
        }

        /**
         * get real path from absoluteURI
         */
        private fun getRealPathFromURI(context: Context, contentUri: Uri): String {
            // Takes the first column of the first row as an id string, and then looks up that
            // image's DATA column in the MediaStore images table.
            val cursor = context.getContentResolver().query(
                    contentUri,
                    null, null, null, null)
            cursor.moveToFirst()

            val imageId = cursor.use { it.getString(0) }
            // Keeps the text after the last ':', so "image:42" gives "42". Without a colon the
            // index is -1 + 1 = 0 and the whole string is kept.
            val documentId = imageId.substring(imageId.lastIndexOf(":") + 1)

            val imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media._ID + " = ? ", arrayOf(documentId), null)
            imageCursor.moveToFirst()
            // use closes each cursor after it is read. A null cursor or an empty result throws
            // here, and getCameraPhotoOrientation catches that and returns 0.
            return imageCursor.use { it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA)) }
        }
    }
}

/*
 * Downloads a URL to a local file on a background AsyncTask, can show a pie progress dialog, and
 * calls the registered listener after a download that worked. Each download creates its own
 * FileDownloader. onPreExecute shows the dialog, doInBackground copies the bytes in 2048-byte
 * chunks and publishes percentages, onProgressUpdate moves the dialog, and onPostExecute notifies
 * the listener and dismisses the dialog. All downloads from one helper share the dialog and the
 * listener, so the listener must be set before a download ends.
 */
package windy.memecreator.data.service

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.util.Log

import com.kaopiz.kprogresshud.KProgressHUD

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/***
 * downloads a file from a URL to local storage, showing a progress dialog
 */

class DownloadHelper(ct : Context) {

    companion object {
        /**
         * Used as the log tag for the progress lines written in doInBackground.
         */
        var tag : String = "windy.f " + DownloadHelper::class.java.simpleName
    }

    interface DownloadListener{
        fun onDownloadDone()
    }

    private var downloadListener: DownloadListener? = null
    /**
     * Used only to find the app's external files directory.
     */
    private var context : Context = ct

    private val hud: KProgressHUD

    init {
        // The maximum of 100 matches the percentages that doInBackground publishes.
        hud = KProgressHUD.create(ct)
            .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
            .setLabel("Loading...")
            .setSize(150, 150)
            .setBackgroundColor(Color.TRANSPARENT)
            .setDimAmount(0.7f)
            .setMaxProgress(100)
    }

    fun downloadFromDropbox(url : String){
        // Every call writes to the same file name without a dialog, and FileOutputStream truncates
        // the file, so each download replaces the previous one.
        val file = File(context.getExternalFilesDir(null) , "template_img.txt")
        val dl = FileDownloader(file)
        dl.showProgress = false
        dl.execute(url)
    }

    fun downloadImage(url : String, filePath : String, showProgress : Boolean?){
        val file = File(filePath)
        val dl = FileDownloader(file)
        // Passing null throws a NullPointerException here, so callers must pass true or false.
        dl.showProgress = showProgress!!
        dl.execute(url)
    }

    fun setDownloadListener(dl: DownloadListener){
        downloadListener = dl
    }

    /**
     * When the file is null, doInBackground returns 0 at once without opening any connection.
     */
    private inner class FileDownloader(private val outputFile: File?) : AsyncTask<String, Int, Int>(){

        /**
         * onPreExecute shows the dialog only when this is set.
         */
        var showProgress : Boolean = false

        override fun onPreExecute() {
            if (showProgress) hud.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): Int {
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            var connection: HttpURLConnection? = null
            if (outputFile == null){
                return 0
            }
            try {
                val url = URL(params[0])
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Asking for an uncompressed body keeps contentLength in step with the bytes
                // actually read.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.connect()

                val fileLength = connection.contentLength.toLong()

                inputStream = connection.inputStream
                outputStream = FileOutputStream(outputFile)

                val data = ByteArray(2048)
                var total: Long = 0
                do {
                    val count = inputStream.read(data)
                    if (count == -1) {
                        break
                    }
                    total += count.toLong()
                    outputStream.write(data, 0, count)

                    Log.d(tag, "progress: $total")

                    // Multiplying before dividing keeps the long arithmetic from truncating to
                    // zero. For a 10000-byte file, the first 2048-byte chunk publishes
                    // 2048*100/10000 = 20.
                    publishProgress((total * 100 / fileLength).toInt())
                } while (true)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
                return 1
            } catch (e: IOException) {
                e.printStackTrace()
                // A download cut off after the file was opened leaves no partial file behind.
                if (outputStream != null) outputFile.delete()
                return 1
            } finally {
                // Each close is in its own try so that a failure in one does not skip the others.
                // This block runs before any of the returns above.
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                connection?.disconnect()
            }

            // 0 tells onDownloadFinished that the download worked; a failure returns 1 above.
            return 0
        }

        /**
         * Runs on the main thread through onPostExecute.
         */
        private fun onDownloadFinished(i : Int){
            super.onPostExecute(i)
            // The listener is called only after a download that worked; a failure shows only in
            // the log.
            if (i == 0) downloadListener?.onDownloadDone()
            // The dialog may never have been shown when showProgress was false.
            if(hud.isShowing){
                hud.dismiss()
            }

        }

        private fun updateProgress(vararg value : Int?){
            super.onProgressUpdate(*value)
            // publishProgress always passes one non-null value, so the first element is safe to
            // unwrap.
            hud.setProgress(value[0]!!)
        }

        override fun onPostExecute(result: Int) {
            onDownloadFinished(result)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            updateProgress(*values)
        }
    }

}

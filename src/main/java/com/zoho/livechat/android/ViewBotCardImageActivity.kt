package com.zoho.livechat.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the image of a bot card (or of one element of a bot card carousel) full screen and
 * zoomable, titled with the sender's name ("IMAGEDNAME") and the message time ("IMAGETIME").
 * The image is "IMAGEURI": an http(s) address, downloaded, or a content/file URI.
 */
class ViewBotCardImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ZoomableImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        setContentView(imageView)
        supportActionBar?.title = intent.getStringExtra("IMAGEDNAME")
        val time = intent.getLongExtra("IMAGETIME", 0L)
        // 0 is the default when the extra is missing, and then no subtitle is shown.
        if (time > 0) {
            supportActionBar?.subtitle = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(time))
        }
        val imageUri = intent.getStringExtra("IMAGEURI")
        // lifecycleScope cancels the load when the activity is destroyed.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // A missing URI, a network or I/O failure, or data that is not an image all give
                // null, and the visitor sees a toast.
                runCatching { imageUri?.let { readImage(it) } }.getOrNull()
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            } else {
                Toast.makeText(this@ViewBotCardImageActivity, R.string.siq_views_image_load_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The image at [uri], scaled down by powers of two to at most [MAX_SIDE] pixels a side; null if it is not an image. */
    private fun readImage(uri: String): Bitmap? {
        val parsed = Uri.parse(uri)
        val bytes = if (parsed.scheme.equals("http", true) || parsed.scheme.equals("https", true)) {
            val connection = URL(uri).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                // Any answer other than 200 counts as no image.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { it.readBytes() }
            } finally {
                // Disconnects in every case, including the early return above.
                connection.disconnect()
            }
        } else {
            contentResolver.openInputStream(parsed)?.use { it.readBytes() } ?: return null
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the size into options and allocates no pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        var sampleSize = 1
        // Integer division. For a 5000×3000 image: 5000, then 2500, then 1250 ≤ 2048, so the
        // sample size is 4. For data that is not an image the sizes are negative, the size stays
        // 1, and the decode below returns null.
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private companion object {
        const val MAX_SIDE = 2048
        /**
         * Applies separately to connecting and to reading.
         */
        const val TIMEOUT_MILLIS = 15_000
    }
}

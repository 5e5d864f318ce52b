package com.zoho.livechat.android.ui.adapters

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.ui.ImageMessageItem
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pages of the image viewer: one zoomable image per item, read from the item's file (a page
 * stays empty while the file is not on the device). A tap on an image sends the local broadcast
 * "201", on which the image viewer shows or hides its toolbar.
 */
class ImageAdapter(private val activity: FragmentActivity, private val items: List<ImageMessageItem>) : PagerAdapter() {
    override fun getCount(): Int = items.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(R.layout.siq_item_image_pager, container, false)
        val image = page.findViewById<ZoomableImageView>(R.id.siq_image_pager_image)!!
        image.setOnClickListener {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        }
        items[position].file?.let { file ->
            activity.lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) { runCatching { readImage(file) }.getOrNull() }
                bitmap?.let { image.setImageBitmap(it) }
            }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /** The image in [file], scaled down by powers of two to at most [MAX_SIDE] pixels a side; null if it is not an image. */
    private fun readImage(file: File): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private companion object {
        const val MAX_SIDE = 2048
    }
}

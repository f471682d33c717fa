package com.garberen.android.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads HTML image sources with Glide and sizes them to the width of the
 * text view.
 */
class HtmlImageGetter(
    private val context: Context,
    // The text view's width is used to size the loaded images
    private val textView: TextView
) : Html.ImageGetter {

    /**
     * Returns a placeholder at once; the bitmap is swapped in when Glide delivers it, and nothing
     * is loaded for an invalid context.
     */
    override fun getDrawable(source: String?): Drawable {
        val urlDrawable = UrlDrawable(context.resources)
        val bitmapTarget = BitmapTarget(urlDrawable)

        if (context.isValidForGlide()) {
            Glide.with(context)
                .asBitmap()
                .load(source)
                .into(bitmapTarget)
        }

        return urlDrawable
    }

    private inner class BitmapTarget(private val urlDrawable: UrlDrawable) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val drawable = BitmapDrawable(context.resources, resource)

            // Calculate the size of the drawable so that it fits within the
            // bounds of the text view while maintaining the aspect ratio of
            // the image
            textView.post {
                val width = textView.width
                // Keeps the aspect ratio, e.g. an 800x400 image in a 600-wide view becomes
                // 600x300.
                val height = drawable.intrinsicHeight * width / drawable.intrinsicWidth
                val bounds = Rect(0, 0, width, height)
                drawable.bounds = bounds
                urlDrawable.bounds = bounds
                urlDrawable.setDrawable(drawable)

                // Trigger a reflow of the text view so that it resizes itself
                // to the bounds of the image
                textView.text = textView.text
                // Invalidate the drawables being shown right now so the new
                // images that Glide returned will be displayed
                textView.invalidate()
            }
        }
    }

    /**
     * Stands in for the image in the text until the real drawable is set, drawing nothing before
     * then.
     */
    private class UrlDrawable(resources: Resources) : BitmapDrawable(resources) {
        private var drawable: Drawable? = null

        fun setDrawable(drawable: Drawable?) {
            this.drawable = drawable
        }

        override fun draw(canvas: Canvas) {
            // If there is a remote image to show, draw it
            drawable?.draw(canvas)
        }
    }
}

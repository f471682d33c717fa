package com.garberen.android.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.garberen.android.BuildConfig
import com.garberen.onelakeplace.R
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber
import java.io.File

/**
 * An all-in-one function for loading an image. Determines context validity,
 * sets transitions applicable to the image view, loads either the URL OR a
 * light gray placeholder color, sets the desired scale type, and loads the
 * image into the view
 *
 * @param this ImageView that will receive image
 * @param url String URL for the image that will be loaded
 * @param listener Optional RequestListener for Glide, may be null
 * @param scaleType Required ImageView.ScaleType value that defines desired view
 * result
 */
fun ImageView.loadImage(
    url: String?,
    listener: RequestListener<Drawable>? = null,
    scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
) {
    // Nothing is loaded, not even the placeholder, when the activity is finishing or destroyed.
    if (context.isValidForGlide()) {
        // A null or empty URL loads a light gray color so the view still shows a neutral fill.
        val requestBuilder = if (url.isNullOrEmpty()) {
            val colorDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.lightGray))
            Glide.with(this)
                .load(colorDrawable)
        } else {
            Glide.with(this)
                .load(url)
        }

        requestBuilder.applyRequestOptions(
            this,
            listener,
            scaleType,
            null,
            R.drawable.light_gray_placeholder
        )
    }
}

fun ImageView.loadImage(
    file: File?,
    scaleType: ImageView.ScaleType,
    requestOptions: RequestOptions?,
    placeholder: Int?
) {
    if (context.isValidForGlide()) {
        Glide.with(this)
            .load(file)
            .applyRequestOptions(this, null, scaleType, requestOptions, placeholder)
    }
}

/**
 * A convenience extension method for applying the request settings shared
 * by the loadImage functions and loading into the view.
 * A null listener may be passed.
 */
@SuppressLint("CheckResult")
private fun RequestBuilder<Drawable>.applyRequestOptions(
    view: ImageView,
    listener: RequestListener<Drawable>?,
    scaleType: ImageView.ScaleType,
    requestOptions: RequestOptions?,
    placeholder: Int?
) {
    // Skipped when null, so the view keeps its prior content while loading.
    if (placeholder != null) {
        this.placeholder(placeholder)
    }

    // Only CENTER_CROP and FIT_CENTER change the request; any other type is logged and
    // given no transform.
    when (scaleType) {
        ImageView.ScaleType.CENTER_CROP -> this.centerCrop()
        ImageView.ScaleType.FIT_CENTER -> this.fitCenter()
        else -> Timber.d("ScaleType $scaleType not implemented in loadImage")
    }

    // Circle views get a circle crop and no cross-fade; everything else fades in.
    if (view is CircleImageView) {
        this.circleCrop()
    } else {
        // Cross-fade the loaded image in
        this.transition(
            DrawableTransitionOptions.with(
                DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build()
            )
        )
    }

    // Applied after the scale and crop settings, so these options are layered on top of them.
    requestOptions?.let {
        this.apply(requestOptions)
    }

    // Debug option: bypass the disk and memory caches
    if (BuildConfig.DEBUG_IMAGE_LOADING_NO_CACHE) {
        this.diskCacheStrategy(DiskCacheStrategy.NONE)
        this.skipMemoryCache(true)
    }

    // Listener and target come last so every option above is in place before the load starts.
    this.listener(listener)
    this.into(view)
}

/**
 * Tells the caller whether this context, which may be application context or
 * a lifecycle-managed context capable of validating better, is valid for use
 * with Glide
 *
 * @receiver Context that will be used with Glide
 * @return True if context is valid, false if context is invalid
 */
fun Context.isValidForGlide(): Boolean {
    return when (this) {
        is AppCompatActivity -> {
            // An AppCompatActivity counts as valid only while it is neither destroyed nor
            // finishing.
            if (this.lifecycle.currentState != Lifecycle.State.DESTROYED && !this.isFinishing) {
                true
            } else {
                false
            }
        }

        else -> {
            // Any other context, such as the application context, is always treated as valid.
            true
        }
    }
}

package com.garberen.android.util

import android.graphics.Bitmap
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

/** The bitmap as a PNG request body, as a signature is uploaded. */
fun Bitmap.toRequestBody(): RequestBody = ByteArrayOutputStream().let {
    // Quality 100 is ignored, as PNG is lossless. The whole image is held in memory as bytes.
    compress(Bitmap.CompressFormat.PNG, 100, it)
    RequestBody.create(MediaType.parse("image/png"), it.toByteArray())
}

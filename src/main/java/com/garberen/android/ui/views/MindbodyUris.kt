/*
 * Holds a shared web Uri, parsed once on first access.
 */
package com.garberen.android.ui.views

import android.net.Uri

val MINDBODY_URI: Uri by lazy {
  Uri.parse("https://www.mindbodyonline.com")
}

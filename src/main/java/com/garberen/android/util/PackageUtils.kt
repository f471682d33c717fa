/*
 * Helpers for checking whether a package is installed and for opening this app's system details
 * settings screen.
 */
package com.garberen.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object PackageUtils {

  fun isPackageInstalled(context: Context, packageId: String): Boolean {
    val pm = context.packageManager

    // getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
    // turned into false.
    try {
      pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES)
      return true
    } catch (e: PackageManager.NameNotFoundException) {
      return false
    }
  }

  fun createAppSettingsIntent(context: Context): Intent {
    // Builds a package-scheme URI holding this app's name, which the details settings action
    // expects.
    val uri = Uri.fromParts("package", context.packageName, null)
    return Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri)
  }
}

/*
 * Phone helpers that detect a telephony radio, build a dialer intent and copy text to the
 * clipboard.
 */
package com.garberen.android.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager

object PhoneUtils {

    fun hasTelephony(context: Context): Boolean {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // PHONE_TYPE_NONE means the device has no voice radio, as on many tablets.
        return manager.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    fun createDialIntent(phoneNumber: String) = Intent(Intent.ACTION_DIAL).apply {
        // ACTION_DIAL only pre-fills the dialer and does not place the call, so no call permission
        // is needed.
        data = Uri.parse("tel:$phoneNumber")
    }

    fun copyToClipboard(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}

/*
 * Exercises shared UI pieces under Robolectric without any server: the image source activity and
 * its sheet, the purchase options fragment, and the sign-and-submit dialog. Host is a bare themed
 * activity that implements the dialog's submit callback and keeps what it receives, so fragments
 * can be attached to it and the callback observed. idle here runs only tasks already due on the
 * paused main looper and does not move its clock.
 */
package com.garberen.android.ui.sharedcomponents

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.onelakeplace.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedComponentsTest {

    /**
     * The theme is set before super.onCreate so that fragments inflated into this activity get
     * AppTheme. A submit from the dialog lands in submitted as the bitmap paired with the package
     * id.
     */
    class Host : AppCompatActivity(), SignAndSubmitDialogFragment.OnSubmitListener {
        var submitted: Pair<Bitmap, String>? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onSubmit(signature: Bitmap, residentSelfServePackageId: String) {
            submitted = signature to residentSelfServePackageId
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts ImageSourceActivity and returns it together with the sheet it adds under the tag
     * PICK_IMAGE.
     */
    private fun openImageSource(): Pair<ImageSourceActivity, PickImageSourceSheet> {
        val activity = Robolectric.buildActivity(ImageSourceActivity::class.java,
            ImageSourceActivity.newIntent(ApplicationProvider.getApplicationContext())).setup().get()
        idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("PICK_IMAGE") as PickImageSourceSheet
    }

    @Test
    fun galleryImageIsReturnedToTheCaller() {
        val (activity, sheet) = openImageSource()
        sheet.requireView().findViewById<TextView>(R.id.pickImageSourceGallery).performClick()
        // Tapping the gallery option must have started a GET_CONTENT pick for result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        val uri = Uri.parse("content://gallery/images/1")
        // Registers three bytes for the uri on the application's content resolver, so the image
        // read has content.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
            .registerInputStream(uri, byteArrayOf(1, 2, 3).inputStream())
        // Unlike the pets flow, the gallery result carries the uri as the intent's data. The
        // activity is expected to finish at once with RESULT_OK.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // getBitmapFromResults is called inside runBlocking and must produce a bitmap from the
        // activity's result intent.
        assertNotNull(runBlocking { ImageSourceActivity.getBitmapFromResults(activity, shadowOf(activity).resultIntent) })
    }

    @Test
    fun interruptedCameraPermissionRequestFinishesQuietly() {
        val (activity, sheet) = openImageSource()
        sheet.requireView().findViewById<TextView>(R.id.pickImageSourceCamera).performClick()
        // Empty permission and grant arrays stand for a request that was interrupted. The activity
        // must finish in that case too.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchaseOptionsWithoutOptionsShowNoSheet() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The option list is empty. All other arguments are passed by position.
        val fragment = PurchaseOptionsFragment.newInstance(PurchaseOptionsArguments(emptyList(), "Event Payment",
            R.string.purchase_options_price_display_event, "Yoga", "Monday", null, null, R.string.bs_payment_button_rsvp))
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.requireView().findViewById<View>(R.id.purchaseOptionsNextButton).performClick()
        idle()
        // With no options, Next adds no child fragment, so no payment sheet appears.
        assertTrue(fragment.childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun signAndSubmitHandsSignatureAndPackageToListener() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The legal text is passed as HTML, and the package id is pkg-1.
        SignAndSubmitDialogFragment.newInstance("<b>Terms of checkout</b>", "pkg-1").show(host.supportFragmentManager, "sign")
        idle()
        val view = (host.supportFragmentManager.findFragmentByTag("sign") as SignAndSubmitDialogFragment).requireView()
        // The bold tags are rendered, so the text reads without markup.
        assertEquals("Terms of checkout", view.findViewById<TextView>(R.id.legalText).text.toString())
        val submit = view.findViewById<Button>(R.id.submitSignature)
        assertEquals(host.getString(R.string.overnight_reservation_text_label_checkout), submit.text)

        view.findViewById<CheckBox>(R.id.checkboxAgree).isChecked = true
        // Ticking the agreement alone does not enable submit.
        assertFalse(submit.isEnabled) // nothing signed yet
        val pad = view.findViewById<SignaturePad>(R.id.signaturePad)
        val t = SystemClock.uptimeMillis()
        // One stroke from (10,5) to (90,45), timed from a shared down time, gives the pad a
        // signature.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + x.toLong(), action, x, x / 2, 0))
        }
        assertTrue(submit.isEnabled)
        submit.performClick()
        // The listener receives the same package id and a non-null bitmap.
        assertEquals("pkg-1", host.submitted?.second)
        assertNotNull(host.submitted?.first)
    }
}

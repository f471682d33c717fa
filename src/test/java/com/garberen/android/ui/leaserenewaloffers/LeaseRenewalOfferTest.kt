package com.garberen.android.ui.leaserenewaloffers

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.garberen.android.TestBackend
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.onelakeplace.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeaseRenewalOfferTest {
    /**
     * Options are listed o12 then o6, so child 1 in the options layout is o6. `survey_id` s1 is
     * what declining must pass on.
     */
    private val server = TestBackend.start("""{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana", "lease_renewal_offer_card": {"id": "lro1", "due_by": "June 30"}}],
      "lease_renewal_offers": [{"id": "lro1", "user_id": "u1", "lease_id": "l1", "due_by_date": "June 30, 2024", "days_notice": 60,
        "current_residency": "Unit 12B since 2022", "current_rate": "$1,850/mo", "current_lease_ends_date": "July 31, 2024",
        "options": [{"option_id": "o12", "rate": "$1,900/mo", "description": "12 months"}, {"option_id": "o6", "rate": "$2,000/mo", "description": "6 months"}],
        "confirmation_message": "We'll send you the new lease.", "survey_id": "s1"}]}""")
    /**
     * A getter, not a stored value, so each read returns the server's current record.
     */
    private val offer get() = server.find("lease_renewal_offers", "lro1")

    /**
     * This runs after `server` is set, because Kotlin runs property initializers and `init` blocks
     * in the order they appear.
     */
    init {
        TestBackend.signIn(server, "u1")
    }

    @After
    fun stop() = server.stop()

    private fun open(id: String = "lro1"): LeaseRenewalOfferActivity {
        val intent = LeaseRenewalOfferActivity.createIntent(getApplicationContext(), id)
        val activity = Robolectric.buildActivity(LeaseRenewalOfferActivity::class.java, intent).setup().get()
        // The condition stops on either outcome: the view is shown once the offer has loaded, and
        // an unknown id finishes the activity instead.
        TestBackend.waitFor { activity.isFinishing || activity.findViewById<View>(R.id.leaseRenewalOfferScrollView).visibility == View.VISIBLE }
        return activity
    }

    private fun LeaseRenewalOfferActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun offerShowsItsDetailsAndOptionsAndRenewWaitsForAChoice() {
        val activity = open()
        // The "Current rate: " prefix comes from the screen, not the server data.
        assertEquals("Current rate: $1,850/mo", activity.findViewById<TextView>(R.id.leaseRenewalOfferCurrentRate).text.toString())
        assertEquals("June 30, 2024", activity.findViewById<TextView>(R.id.leaseRenewalOfferHeaderDueByDate).text.toString())
        val options = activity.findViewById<ViewGroup>(R.id.leaseRenewalOfferOptionsLayout)
        assertEquals("6 months", options.getChildAt(1).findViewById<TextView>(R.id.leaseRenewalOfferOptionViewDescription).text.toString())
        // Renew stays disabled until an option is picked. The click below must therefore send
        // nothing, so `selected_option_id` stays absent.
        assertFalse(activity.findViewById<View>(R.id.leaseRenewalOfferButtonRenewLease).isEnabled)
        activity.click(R.id.leaseRenewalOfferButtonRenewLease)
        TestBackend.waitFor { true }
        assertNull(offer["selected_option_id"])
    }

    @Test
    fun renewingWithAnOptionIsRecordedAndConfirmed() {
        val activity = open()
        // Child 1 is the second option, o6.
        activity.findViewById<ViewGroup>(R.id.leaseRenewalOfferOptionsLayout).getChildAt(1).performClick()
        activity.click(R.id.leaseRenewalOfferButtonRenewLease)
        TestBackend.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("o6", offer["selected_option_id"].asString)
        // Renewing also removes the offer card from the user's record on the server.
        assertNull(server.find("users", "u1")["lease_renewal_offer_card"])
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun decliningIsRecordedAndOpensTheSurvey() {
        val activity = open()
        activity.click(R.id.leaseRenewalOfferButtonDoNotRenew)
        TestBackend.waitFor { activity.isFinishing }
        assertTrue(offer["declined"].asBoolean)
        val survey = shadowOf(activity).nextStartedActivity
        assertEquals(SurveyActivity::class.java.name, survey.component!!.className)
        // The survey id from the offer reaches `SurveyActivity` through this extra key.
        assertEquals("s1", survey.getStringExtra("com.garberen.android.extras.survey_id"))
    }

    @Test
    fun questionAboutTheOfferIsSentAsAMessage() {
        val activity = open()
        activity.findViewById<Toolbar>(R.id.basicToolbar).menu.performIdentifierAction(R.id.menuItemSendLeaseRenewalOfferQuestions, 0)
        // The recorded intent from the menu action is replayed to build the message screen.
        val write = Robolectric.buildActivity(NewMessageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        write.findViewById<EditText>(R.id.newMessageSubjectInput).setText("Lease length")
        write.findViewById<EditText>(R.id.newMessageBodyInput).setText("Is 18 months possible?")
        shadowOf(write).clickMenuItem(R.id.action_post)
        TestBackend.waitFor { write.isFinishing }
        // The message thread is tagged with the offer it is about.
        assertEquals("lro1", server.list("message_threads")[0].asJsonObject["lease_renewal_offer_id"].asString)
    }

    @Test
    fun unknownOfferClosesWithTheError() {
        // "nope" matches no offer on the server, so the screen shows the server's error in a toast
        // and closes.
        val activity = open("nope")
        assertTrue(activity.isFinishing)
        assertEquals("No such lease renewal offer", ShadowToast.getTextOfLatestToast())
    }
}

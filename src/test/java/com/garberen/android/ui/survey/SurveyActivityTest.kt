/*
 * Robolectric tests that open SurveyActivity for survey s1 against a StandInServer built from the
 * JSON in data, step through its pages by clicking views, and check what each page shows and what
 * the server stores. A new server is started and signed in as u1 before each test and stopped
 * after it, so no test sees another's submission. Every lookup goes through the activity getter,
 * so open must run first in each test. The click and settle helpers idle the main looper so that
 * only the current page's views can be found by id.
 */
package com.garberen.android.ui.survey

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garberen.android.TestBackend
import com.garberen.android.ViewIds
import com.garberen.standin.StandInServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SurveyActivityTest {

    /**
     * One survey with one question of each type, in the order the tests walk them: YES_NO,
     * MULTIPLE_CHOICE, RANGE, MULTIPLE_SELECT, FREE_TEXT. Choices appear as buttons in list order,
     * so choose(1) picks "n" on q1 and "gym" on q2, as the expected answers show.
     */
    private val data = """{"buildings": [{"id": "b1", "name": "One Lake Place"}],
      "users": [{"id": "u1", "building_id": "b1", "first_name": "Dana", "features": ["surveys"]}],
      "surveys": [{"id": "s1", "title": "Living here", "description": "<p>Tell us.</p>", "questions": [
        {"id": "q1", "text": "Happy here?", "type": "YES_NO", "choices": [{"id": "y", "text": "Yes"}, {"id": "n", "text": "No"}]},
        {"id": "q2", "text": "Best amenity?", "type": "MULTIPLE_CHOICE", "choices": [{"id": "pool", "text": "Pool"}, {"id": "gym", "text": "Gym"}]},
        {"id": "q3", "text": "Rate the staff", "type": "RANGE"},
        {"id": "q4", "text": "What do you use?", "type": "MULTIPLE_SELECT", "choices": [{"id": "a", "text": "Lounge"}, {"id": "b", "text": "Roof"}, {"id": "c", "text": "Storage"}]},
        {"id": "q5", "text": "Anything else?", "type": "FREE_TEXT"}]}]}"""

    private lateinit var server: StandInServer
    private lateinit var controller: ActivityController<SurveyActivity>
    /**
     * Reads the controller on each access, so after open builds a new controller this returns the
     * new activity; using it before open fails because controller is still unset.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        server = TestBackend.start(data)
        TestBackend.signIn(server, "u1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A null savedState starts the activity fresh, while a bundle is handed to setup so the
     * activity restores from it. The wait accepts either the start button or a question text,
     * because a fresh start shows the intro page but a restored run comes back directly on a
     * question.
     */
    private fun open(savedState: Bundle? = null) {
        val intent = SurveyActivity.createIntent(ApplicationProvider.getApplicationContext(), "s1")
        controller = Robolectric.buildActivity(SurveyActivity::class.java, intent).run { if (savedState == null) setup() else setup(savedState) }
        TestBackend.waitFor { activity.findViewById<View>(ViewIds.surveyStartButton) != null || activity.findViewById<View>(ViewIds.surveyQuestionMultipleChoiceText) != null }
        settle()
    }

    /** Lets the slide between pages end, so only the new page is on screen. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Settles after the click so the page it brings in has finished sliding and the old page's
     * views are gone before the next lookup.
     */
    private fun click(id: Int) {
        view<View>(id).performClick()
        settle()
    }

    /**
     * Clicks the radio button at that position without settling, since choosing an answer stays on
     * the same page.
     */
    private fun choose(index: Int) = view<RadioGroup>(ViewIds.surveyQuestionMultipleChoiceRadioGroup).getChildAt(index).performClick()

    private fun questionText(): String = view<TextView>(ViewIds.surveyQuestionMultipleChoiceText).text.toString()

    @Test
    fun answersEveryTypeOfQuestionAndSubmitsTheAnswers() {
        open()
        // The description is HTML, so only its rendered text is expected, trimmed of whitespace
        // around the paragraph.
        assertEquals("Tell us.", view<TextView>(ViewIds.surveyIntroDescription).text.toString().trim())
        click(ViewIds.surveyStartButton)
        assertEquals("Happy here?", questionText())
        choose(1)
        click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        assertEquals("Best amenity?", questionText())
        choose(1)
        click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        // The range slider starts at 5; setting it to 8 updates the value label and is the value
        // submitted for q3.
        assertEquals(5, view<SeekBar>(ViewIds.surveyQuestionRangeRatingSeekBar).progress)
        view<SeekBar>(ViewIds.surveyQuestionRangeRatingSeekBar).progress = 8
        assertEquals("8", view<TextView>(ViewIds.surveyQuestionRangeCurrentValue).text.toString())
        click(ViewIds.surveyQuestionRangeNextButton)
        val boxes = view<ViewGroup>(ViewIds.surveyQuestionMultipleSelectCheckBoxLayout)
        // Children 0 and 2 are Lounge and Storage, submitted as choice ids a and c.
        boxes.getChildAt(0).performClick()
        boxes.getChildAt(2).performClick()
        click(ViewIds.surveyQuestionMultipleSelectNextButton)
        // On the last question the Next button reads Submit and stays disabled while the text is
        // empty; the padded text is submitted trimmed.
        val submit = view<Button>(ViewIds.surveyQuestionFreeTextNextButton)
        assertEquals("Submit", submit.text.toString())
        assertFalse(submit.isEnabled)
        view<EditText>(ViewIds.surveyQuestionFreeTextInput).setText(" More parking ")
        click(ViewIds.surveyQuestionFreeTextNextButton)

        TestBackend.waitFor { activity.isFinishing }
        assertEquals("Thanks for taking the survey!", ShadowToast.getTextOfLatestToast())
        // The first submission stored on the s1 record is this test's, since each test starts a
        // new server.
        val submission = server.find("surveys", "s1").getAsJsonArray("submissions")[0].asJsonObject
        assertEquals("u1", submission["user_id"].asString)
        // Compared as parsed JSON, so spacing in the literal does not matter, but answers must be
        // in question order and each type uses its own key: choice_ids for choice questions, value
        // for the range and text for free text.
        assertEquals(JsonParser.parseString("""[{"question_id": "q1", "choice_ids": ["n"]},
            {"question_id": "q2", "choice_ids": ["gym"]}, {"question_id": "q3", "value": 8},
            {"question_id": "q4", "choice_ids": ["a", "c"]}, {"question_id": "q5", "text": "More parking"}]"""), submission["answers"])
    }

    @Test
    fun goingBackKeepsEarlierAnswers() {
        open()
        click(ViewIds.surveyStartButton)
        choose(1)
        click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        assertEquals("Best amenity?", questionText())
        // Back on the second question returns to the first instead of leaving, with its earlier
        // choice still checked and Next still enabled.
        activity.onBackPressed()
        settle()
        assertEquals("Happy here?", questionText())
        assertTrue((view<RadioGroup>(ViewIds.surveyQuestionMultipleChoiceRadioGroup).getChildAt(1) as RadioButton).isChecked)
        assertTrue(view<Button>(ViewIds.surveyQuestionMultipleChoiceNextButton).isEnabled)
    }

    @Test
    fun nextTappedWhileTheQuestionStillSlidesInGoesOn() {
        open()
        // Clicked without settling, so the first question is still sliding in when its choice and
        // Next are tapped; the tap must still move on.
        view<View>(ViewIds.surveyStartButton).performClick()
        choose(1)
        click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        assertEquals("Best amenity?", questionText())
    }

    @Test
    fun aMultipleSelectQuestionWithNothingCheckedCannotGoOn() {
        open()
        click(ViewIds.surveyStartButton)
        // Answers q1 and q2 with their first choice to reach the range page, whose default value
        // is accepted as it is.
        repeat(2) {
            choose(0)
            click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        }
        click(ViewIds.surveyQuestionRangeNextButton)
        val next = view<Button>(ViewIds.surveyQuestionMultipleSelectNextButton)
        val box = view<ViewGroup>(ViewIds.surveyQuestionMultipleSelectCheckBoxLayout).getChildAt(1) as CheckBox
        // Next is enabled only while at least one box is checked: checking a box enables it,
        // unchecking the same box disables it again.
        assertFalse(next.isEnabled)
        box.performClick()
        assertTrue(next.isEnabled)
        box.performClick()
        assertFalse(next.isEnabled)
    }

    @Test
    fun theSurveyResumesWhereItWasAfterTheProcessDied() {
        open()
        click(ViewIds.surveyStartButton)
        choose(1)
        click(ViewIds.surveyQuestionMultipleChoiceNextButton)
        // Writing the saved state into a Parcel and reading it back copies it as happens when the
        // process dies, so the restored activity gets only what survives parcelling.
        // setDataPosition(0) rewinds before reading, and the class loader given to readBundle is
        // used for any Parcelable classes inside.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        val restored = parcel.readBundle(javaClass.classLoader)!!
        parcel.recycle()
        controller.pause().stop().destroy()

        // The restored activity opens on the second question, and going back shows the first
        // answer still checked.
        open(restored)
        assertEquals("Best amenity?", questionText())
        activity.onBackPressed()
        settle()
        assertTrue((view<RadioGroup>(ViewIds.surveyQuestionMultipleChoiceRadioGroup).getChildAt(1) as RadioButton).isChecked)
    }
}

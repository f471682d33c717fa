/*
 * Wires each question type's inputs to its Next button and to the submit callback. Every listener
 * takes the inflated question view and finds its widgets through the synthetic view properties.
 * The submit listeners build an Answer carrying the question's id and pass it to the given submit
 * function. The enabling listeners keep Next disabled until the input holds a usable answer, and
 * the submit listeners rely on that.
 */
package com.garberen.android.ui.survey

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.core.view.children
import com.garberen.android.model.Answer
import com.garberen.android.model.Answer.FreeTextAnswer
import com.garberen.android.model.Answer.MultipleChoiceAnswer
import com.garberen.android.model.Answer.MultipleSelectAnswer
import com.garberen.android.model.Answer.RangeAnswer
import com.garberen.android.model.AnswerChoice
import com.garberen.android.model.Question
import com.garberen.android.util.checkedRadioButton
import com.garberen.android.util.requestFocusAndOpenKeyboard
import com.garberen.android.util.trimmedInput
import kotlinx.android.synthetic.main.content_survey_question_free_text.view.*
import kotlinx.android.synthetic.main.content_survey_question_multiple_choice.view.*
import kotlinx.android.synthetic.main.content_survey_question_multiple_select.view.*
import kotlinx.android.synthetic.main.content_survey_question_range.view.*

// Listeners of the survey's question views; `view` is the inflated question.

/** Next is enabled only once the answer holds more than blanks. */
class FreeTextWatcher(private val view: View) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        view.surveyQuestionFreeTextNextButton.isEnabled = s.isNotBlank()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class FreeTextSubmitListener(
    private val view: View,
    private val submit: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {
    /**
     * Only the trimmed text goes into the answer.
     */
    override fun onClick(v: View) = submit(FreeTextAnswer(view.surveyQuestionFreeTextInput.trimmedInput(), question.id))
}

/** Keeps the parents from taking the input's touches, so a long answer scrolls inside it. */
object FreeTextTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning false still lets the input handle the touch itself. Only the ancestors'
        // interception is switched off, and Android resets that when the gesture ends.
        v.parent.requestDisallowInterceptTouchEvent(true)
        return false
    }
}

/**
 * As a Runnable it can be posted to a view's queue to focus the free-text input and open the
 * keyboard later, not at once.
 */
class ShowKeyboardRunnable(private val view: View) : Runnable {
    override fun run() = view.surveyQuestionFreeTextInput.requestFocusAndOpenKeyboard()
}

/** Shows the slider's value beside it. */
class RangeSeekBarListener(private val view: View) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Shows the raw progress, from 0 to the bar's max. It is the same value
        // RangeSubmitListener sends.
        view.surveyQuestionRangeCurrentValue.text = progress.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class RangeSubmitListener(
    private val view: View,
    private val submit: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {
    /**
     * The progress is submitted as is: with the thumb at 7, the answer holds 7.
     */
    override fun onClick(v: View) = submit(RangeAnswer(view.surveyQuestionRangeRatingSeekBar.progress, question.id))
}

/** Next is enabled only while at least one box is checked. */
class MultipleSelectNextButtonUpdater(private val view: View) : () -> Unit {
    /**
     * Typed as a plain () -> Unit, so one instance can be shared by every checkbox's
     * MultipleSelectCheckedListener.
     */
    override fun invoke() {
        view.surveyQuestionMultipleSelectNextButton.isEnabled =
            view.surveyQuestionMultipleSelectCheckBoxLayout.children.any { (it as CheckBox).isChecked }
    }
}

class MultipleSelectCheckedListener(private val updateNextButton: () -> Unit) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) = updateNextButton()
}

class MultipleSelectSubmitListener(
    private val view: View,
    private val submit: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {
    /**
     * Each checked box's tag must hold its AnswerChoice. Choices keep the order of the boxes, so
     * with boxes A, B and C and only A and C checked, the list is [A, C].
     */
    override fun onClick(v: View) = submit(MultipleSelectAnswer(view.surveyQuestionMultipleSelectCheckBoxLayout.children
        .filter { (it as CheckBox).isChecked }.map { it.tag as AnswerChoice }.toList(), question.id))
}

/** Next is enabled once a choice is picked. */
class MultipleChoiceCheckedListener(private val view: View) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // RadioGroup reports -1 when the check is cleared, which disables Next again.
        view.surveyQuestionMultipleChoiceNextButton.isEnabled = checkedId != -1
    }
}

class MultipleChoiceSubmitListener(
    private val view: View,
    private val submit: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {
    override fun onClick(v: View) = submit(MultipleChoiceAnswer(
        view.surveyQuestionMultipleChoiceRadioGroup.checkedRadioButton()!!.tag as AnswerChoice, question.id))
}

/*
 * Drives a survey screen by rendering each state emitted by a view model into one container,
 * `surveyContent`. The survey id comes from the launch intent, and a parcelable snapshot of the
 * view model is put back from the saved bundle before the states are observed. Intro and question
 * states inflate a fresh view for each question type and slide it over the current one. Loading
 * disables the current next button, and completion swaps in a loading layout. A finished state
 * ends the activity. Listeners attached while inflating send answers back through `submitAnswer`,
 * and the `animator` field is shared between transitions so that a new one cuts short one still
 * running.
 */
package com.garberen.android.ui.survey

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.model.Answer
import com.garberen.android.model.Answer.FreeTextAnswer
import com.garberen.android.model.Answer.MultipleChoiceAnswer
import com.garberen.android.model.Answer.MultipleSelectAnswer
import com.garberen.android.model.Question
import com.garberen.android.model.QuestionType
import com.garberen.android.model.Answer.RangeAnswer
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.HtmlImageGetter
import com.garberen.android.util.SentryLogger
import com.garberen.android.util.closeKeyboard
import com.garberen.android.util.loadImage
import com.garberen.android.util.toast
import com.garberen.android.util.toastNetworkError
import com.garberen.onelakeplace.R
import kotlinx.android.synthetic.main.activity_survey.*
import kotlinx.android.synthetic.main.content_survey_intro.view.*
import kotlinx.android.synthetic.main.content_survey_question_free_text.view.*
import kotlinx.android.synthetic.main.content_survey_question_multiple_choice.view.*
import kotlinx.android.synthetic.main.content_survey_question_multiple_select.view.*
import kotlinx.android.synthetic.main.content_survey_question_range.view.*
import timber.log.Timber

/**
 * Intent extra key for the survey id. `createIntent` writes it, and `onCreate` finishes the
 * activity unless it holds a String.
 */
private const val EXTRA_SURVEY_ID = "com.garberen.android.extras.survey_id"
/**
 * Bundle key under which the view model's parcelable snapshot is stored across recreation.
 */
private const val STATE_VIEW_MODEL = "view_model_state"

class SurveyActivity : BrandedActivity() {

    override val screenName: String = "Survey"

    companion object {
        /**
         * Builds the launch intent. The id is stored under `EXTRA_SURVEY_ID`, which is the only
         * extra `onCreate` reads.
         */
        fun createIntent(context: Context, surveyId: String): Intent {
            val intent = Intent(context, SurveyActivity::class.java)
            intent.putExtra(EXTRA_SURVEY_ID, surveyId)
            return intent
        }
    }

    /**
     * Resolved lazily through `ViewModelProviders` scoped to this activity, so the same instance
     * and its LiveData outlive configuration changes.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(SurveyViewModel::class.java) }

    /**
     * Non-null only while a slide transition runs. It is cleared in `onAnimationEnd`, or when
     * `animateTransition` ends the transition early.
     */
    private var animator: ValueAnimator? = null

    /**
     * Lazy because `resources` can only be read once the activity has a context. It holds the
     * platform's short animation time in milliseconds.
     */
    private val animationDuration by lazy {
        resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

    /**
     * Back presses never finish the activity here. In this file the activity closes only through a
     * `FinishedState`, the exit dialog or a missing id.
     */
    override fun onBackPressed() {
        viewModel.goBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        basicToolbar.setNavigationOnClickListener { viewModel.goBack() }
        basicProgressBarLayout.visibility = View.VISIBLE
        // Tints the determinate progress drawable with the accent color; MULTIPLY blends the color
        // into the drawable's own pixels.
        basicProgress.progressDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.colorHomeAccent), PorterDuff.Mode.MULTIPLY)
        // The snapshot is restored before `loadSurvey` attaches observers and calls `start`, so
        // the view model already holds the earlier state when it starts.
        savedInstanceState?.run {
            (get(STATE_VIEW_MODEL) as? SurveyState)?.let { viewModel.restoreState(it) }
        }
        // The safe cast turns both a missing extra and a non-String extra into null, which takes
        // the error branch.
        when (val surveyId = intent?.extras?.get(EXTRA_SURVEY_ID) as? String?) {
            null ->
                run {
                    // Logs the bad launch and finishes without observing anything or starting the
                    // view model.
                    SentryLogger.log("${SurveyActivity::class.java.simpleName} started with " +
                            "invalid or missing extra $EXTRA_SURVEY_ID", "error")
                    finish()
                }
            else -> loadSurvey(surveyId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The snapshot is written before `super` so it is in the bundle that gets saved.
        outState.putParcelable(STATE_VIEW_MODEL, viewModel.saveState())
        super.onSaveInstanceState(outState)
    }

    private fun loadSurvey(surveyId: String) {
        // The observer is bound to this activity's lifecycle, so it stops when the activity is
        // destroyed and needs no manual removal.
        viewModel.state.observe(this, Observer {
            Timber.d(it.toString())
            // The progress bar shows only while loading or answering. It spins without a value
            // while loading and shows question progress otherwise.
            basicProgress.visibility = when (it) {
                is LoadingState, is QuestionState -> View.VISIBLE
                else -> View.GONE
            }
            basicProgress.isIndeterminate = it is LoadingState
            when (it) {
                is LoadingState -> {
                    // During a transition the incoming view is added after the outgoing one, so
                    // the last child is the newest question view. Its next button is disabled so
                    // it takes no further taps while loading.
                    val currentView = surveyContent.getChildAt(surveyContent.childCount - 1)
                    // A null question type throws through `unknownQuestionType`, which returns
                    // `Nothing`, so the `when` can match on a non-null type.
                    when (it.question.type ?: unknownQuestionType()) {
                        QuestionType.YES_NO, QuestionType.MULTIPLE_CHOICE -> currentView.surveyQuestionMultipleChoiceNextButton.isEnabled = false
                        QuestionType.RANGE -> currentView.surveyQuestionRangeNextButton.isEnabled = false
                        QuestionType.MULTIPLE_SELECT -> currentView.surveyQuestionMultipleSelectNextButton.isEnabled = false
                        QuestionType.FREE_TEXT -> currentView.surveyQuestionFreeTextNextButton.isEnabled = false
                    }
                }
                is QuestionState -> {
                    basicToolbar.title = it.header.title
                    basicProgress.max = it.header.totalQuestions
                    basicProgress.progress = it.question.progress
                    // The first child is the view being replaced. This step needs the container to
                    // hold at least one view and throws otherwise.
                    val currentView = surveyContent.getChildAt(0) ?: run {
                        throw IllegalArgumentException("No current view while moving to $it")
                    }
                    // The stored answer for this question's index is passed so that a revisited
                    // question shows its earlier input.
                    val questionAnswer = it.answers[it.question.index]
                    val newView = inflateQuestion(it.question, questionAnswer)
                    animateTransition(surveyContent, currentView, newView,
                        it.direction)
                }
                is IntroState -> {
                    basicToolbar.title = it.header.title
                    basicProgress.max = it.header.totalQuestions
                    basicProgress.progress = 0
                    val currentView = surveyContent.getChildAt(0) ?: run {
                        throw IllegalArgumentException("No current view while moving to $it")
                    }
                    // The layout is inflated without attaching it, because `animateTransition`
                    // adds it to the container itself.
                    val newView = layoutInflater.inflate(R.layout.content_survey_intro, surveyContent, false).apply {
                        val logoUrl = branding.logoUrl
                        if (!logoUrl.isNullOrEmpty()) {
                            surveyIntroAppLogo.loadImage(logoUrl,
                                scaleType = ImageView.ScaleType.FIT_CENTER)
                        }
                        val imageUrl = branding.imageUrl
                        if (!imageUrl.isNullOrEmpty()) {
                            surveyIntroImage.loadImage(imageUrl)
                        }
                        // The getter loads images referenced by the HTML description into
                        // `surveyIntroDescription`.
                        val getter = HtmlImageGetter(this@SurveyActivity, surveyIntroDescription)
                        // On API 24 and newer the flags overload is used, with compact mode. Older
                        // versions fall back to the deprecated three-argument form.
                        surveyIntroDescription.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(it.header.description, Html.FROM_HTML_MODE_COMPACT, getter, null)
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(it.header.description, getter, null)
                        }
                        surveyStartButton.setOnClickListener { viewModel.startSurvey() }
                    }
                    animateTransition(surveyContent, currentView, newView, it.direction)
                }
                is CompletionState -> {
                    // Completion clears every view, with no animation, and shows the loading
                    // layout while the result is pending.
                    surveyContent.removeAllViews()
                    layoutInflater.inflate(R.layout.content_survey_loading, surveyContent, true)
                }
                is FinishedState -> {
                    // A network error message, if present, is shown first; the branches below
                    // still decide how the activity closes.
                    it.message?.let { toastNetworkError(it, duration = Toast.LENGTH_LONG) }
                    when {
                        // A completed lease-renewal survey waits for the user to confirm the
                        // dialog before finishing. Other completed surveys show a toast and finish
                        // at once.
                        it.isCompleted && it.isLeaseRenewal -> {
                            MaterialDialog(this).show {
                                message(R.string.survey_dialog_for_lease_renewal_thanks)
                                positiveButton(R.string.done) { finish() }
                            }
                        }
                        it.isCompleted -> {
                            toast(R.string.survey_toast_thanks, Toast.LENGTH_LONG)
                            finish()
                        }
                        else -> finish()
                    }
                }
            }
        })
        // Each network error event shows the generic error toast.
        viewModel.networkErrors.observe(this, Observer { toastNetworkError() })
        // An exit request asks for confirmation. Only the positive button finishes; cancel leaves
        // the survey as it is.
        viewModel.exitRequests.observe(this, Observer {
            MaterialDialog(this).show {
                message(text = "Progress will be lost.")
                positiveButton(R.string.exit) { finish() }
                negativeButton(R.string.cancel)
            }
        })
        // Called after all three observers are attached, so the first states emitted by `start`
        // reach them.
        viewModel.start(surveyId)
    }

    /**
     * Declared as returning `Nothing` so it can sit on the right of `?:` wherever a question type
     * must not be null.
     */
    private fun unknownQuestionType(): Nothing {
        throw IllegalStateException("Survey with unknown question type")
    }

    /**
     * Inflates the view for one question without attaching it. It fills the view from `answer`
     * when that matches the type and wires each next button to `submit`, which forwards to
     * `viewModel.submitAnswer`. A null type throws; YES_NO and MULTIPLE_CHOICE share one layout.
     */
    private fun inflateQuestion(question: Question, answer: Answer?): View {
        val submit: (Answer) -> Unit = { viewModel.submitAnswer(it) }
        return when (question.type ?: unknownQuestionType()) {
            QuestionType.FREE_TEXT -> layoutInflater.inflate(
                    R.layout.content_survey_question_free_text, surveyContent, false).apply {
                surveyQuestionFreeTextText.text = question.text
                surveyQuestionFreeTextInput.addTextChangedListener(FreeTextWatcher(this))
                if (answer is FreeTextAnswer) {
                    surveyQuestionFreeTextInput.setText(answer.text)
                }
                if (question.isLast) {
                    surveyQuestionFreeTextNextButton.setText(R.string.survey_question_button_submit)
                }
                surveyQuestionFreeTextNextButton.setOnClickListener(
                    FreeTextSubmitListener(this, submit, question))
                surveyQuestionFreeTextInput.setOnTouchListener(FreeTextTouchListener)
                // `ShowKeyboardRunnable` is posted on the current thread's looper 200 ms later,
                // after the view has been added to the container.
                Handler().postDelayed(ShowKeyboardRunnable(this), 200)
            }
            QuestionType.RANGE -> layoutInflater.inflate(R.layout.content_survey_question_range,
                    surveyContent, false).apply {
                surveyQuestionRangeText.text = question.text
                surveyQuestionRangeRatingSeekBar.setOnSeekBarChangeListener(RangeSeekBarListener(this))
                // With no earlier `RangeAnswer` the seek bar starts at 5. The listener is attached
                // first, so it also receives this initial value.
                surveyQuestionRangeRatingSeekBar.progress = (answer as? RangeAnswer)?.value ?: 5
                if (question.isLast) {
                    surveyQuestionRangeNextButton.setText(R.string.survey_question_button_submit)
                }
                surveyQuestionRangeNextButton.setOnClickListener(RangeSubmitListener(this, submit, question))
                surveyContent.closeKeyboard()
            }
            QuestionType.MULTIPLE_SELECT -> layoutInflater.inflate(
                    R.layout.content_survey_question_multiple_select, surveyContent, false).apply {
                surveyQuestionMultipleSelectText.text = question.text
                // With no earlier answer the list is empty, so every box starts unchecked.
                val selectedChoices = (answer as? MultipleSelectAnswer)?.choices ?: listOf()
                for (choice in question.choices) {
                    surveyQuestionMultipleSelectCheckBoxLayout.addView((layoutInflater.inflate(
                            R.layout.content_survey_question_multiple_select_check_box,
                            surveyQuestionMultipleSelectCheckBoxLayout, false) as CheckBox).apply {
                        text = choice.text
                        // Each box carries its choice object as its tag, which lets the listeners
                        // map checked boxes back to choices.
                        tag = choice
                        isChecked = choice in selectedChoices
                    })
                }
                val updateNextButton = MultipleSelectNextButtonUpdater(this)
                val listener = MultipleSelectCheckedListener(updateNextButton)
                // Run once before the listeners are attached, so the next button already matches
                // any prefilled checks.
                updateNextButton()
                surveyQuestionMultipleSelectCheckBoxLayout.children
                    .forEach { (it as CheckBox).setOnCheckedChangeListener(listener) }
                if (question.isLast) {
                    surveyQuestionMultipleSelectNextButton.setText(R.string.survey_question_button_submit)
                }
                surveyQuestionMultipleSelectNextButton.setOnClickListener(
                    MultipleSelectSubmitListener(this, submit, question))
                surveyContent.closeKeyboard()
            }
            QuestionType.YES_NO, QuestionType.MULTIPLE_CHOICE -> layoutInflater.inflate(
                    R.layout.content_survey_question_multiple_choice, surveyContent, false).apply {
                surveyQuestionMultipleChoiceText.text = question.text
                for (choice in question.choices) {
                    surveyQuestionMultipleChoiceRadioGroup.addView((layoutInflater.inflate(
                            R.layout.content_survey_question_multiple_choice_radio_button,
                            surveyQuestionMultipleChoiceRadioGroup, false) as RadioButton).apply {
                        text = choice.text
                        tag = choice
                    })
                }
                surveyQuestionMultipleChoiceRadioGroup.setOnCheckedChangeListener(
                    MultipleChoiceCheckedListener(this))
                // Only a `MultipleChoiceAnswer` may prefill this layout; an answer of any other
                // type throws.
                if (answer != null) {
                    if (answer !is MultipleChoiceAnswer) {
                        throw IllegalStateException("Cannot inflate question view with invalid answer " +
                                answer)
                    }
                    // Select the radio button tagged with the previously chosen choice, or clear the selection
                    surveyQuestionMultipleChoiceRadioGroup.check(
                        surveyQuestionMultipleChoiceRadioGroup.children
                            .firstOrNull { it.tag == answer.choice }?.id ?: -1)
                }
                if (question.isLast) {
                    surveyQuestionMultipleChoiceNextButton.setText(R.string.survey_question_button_submit)
                }
                surveyQuestionMultipleChoiceNextButton.setOnClickListener(
                    MultipleChoiceSubmitListener(this, submit, question))
                surveyContent.closeKeyboard()
            }
        }
    }

    /**
     * Slides `newView` in and `oldView` out across the container width. For FORWARDS with a width
     * of 1080 and a fraction of 0.25, the old view sits at -270 and the new one at 810. BACKWARDS
     * mirrors this, with 270 and -810. When the animation ends, only `newView` is left.
     */
    private fun animateTransition(
        container: ViewGroup,
        oldView: View,
        newView: View,
        direction: SurveyDirection
    ) {
        // A transition still running is finished at once and the new view is shown without animation
        animator?.run {
            // `end()` jumps to the final frame and calls `onAnimationEnd` right away, which clears
            // `animator` and removes that transition's old view before the container is reset
            // below.
            end()
            animator = null
            container.removeAllViews()
            container.addView(newView)
            return
        }
        when (direction) {
            // NONE swaps views at once, for example when no slide is wanted.
            SurveyDirection.NONE -> {
                container.removeAllViews()
                container.addView(newView)
            }
            SurveyDirection.FORWARDS -> {
                // The new view is added on top of the old one. Its offset is set from the first
                // animation frame onward.
                container.addView(newView)
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = animationDuration
                    interpolator = FastOutSlowInInterpolator()
                    addUpdateListener {
                        // The width is read on every frame, so a layout change during the slide is
                        // picked up.
                        val distance = container.width.toFloat()
                        val fraction = it.animatedValue as Float
                        oldView.translationX = -(distance * fraction)
                        newView.translationX = container.width.toFloat() - (distance * fraction)
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            // Clearing the field lets the next transition animate. Removing the
                            // old view leaves the new one as the first child, which the state
                            // observer reads as the current view.
                            animator = null
                            container.removeView(oldView)
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                    })
                    start()
                }
            }
            SurveyDirection.BACKWARDS -> {
                container.addView(newView)
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = animationDuration
                    interpolator = FastOutSlowInInterpolator()
                    addUpdateListener {
                        val distance = container.width.toFloat()
                        val fraction = it.animatedValue as Float
                        // The old view moves right from 0 to the full width while the new view
                        // comes in from the left, from minus the width to 0.
                        oldView.translationX = distance * fraction
                        newView.translationX = -(container.width.toFloat() - (distance * fraction))
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            animator = null
                            container.removeView(oldView)
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationStart(animation: Animator) {}
                    })
                    start()
                }
            }
        }
    }
}

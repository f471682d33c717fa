package com.garberen.android.ui.survey

import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.garberen.android.model.Survey
import com.garberen.android.model.SurveySubmitRequest
import com.garberen.android.survey.SurveyApi
import com.garberen.android.util.ResponseCallback
import com.garberen.android.util.SingleLiveEvent
import com.garberen.android.util.errorMessage
import kotlinx.android.parcel.Parcelize

/** What the survey screen shows. */
sealed class SurveyViewState

/** An answer was given; its question's button is disabled until the next state replaces the view. */
data class LoadingState(val question: Question) : SurveyViewState()

data class QuestionState(
    val header: Survey,
    val question: Question,
    val answers: List<Answer?>,
    val direction: SurveyDirection
) : SurveyViewState()

data class IntroState(val header: Survey, val direction: SurveyDirection) : SurveyViewState()

/** Every question is answered and the answers are being sent. */
object CompletionState : SurveyViewState()

data class FinishedState(val message: String?, val isCompleted: Boolean, val isLeaseRenewal: Boolean) : SurveyViewState()

enum class SurveyDirection { NONE, FORWARDS, BACKWARDS }

/** What survives process death: the survey, the page on screen (-1 is the intro) and the answers. */
@Parcelize
data class SurveyState(val survey: Survey?, val position: Int, val answers: List<Answer?>) : Parcelable

/** Loads a survey, steps through its intro and questions keeping each answer, and sends them. */
class SurveyViewModel : ViewModel() {

    private val api by lazy { SurveyApi.create() }

    private val mutableState = MutableLiveData<SurveyViewState>()
    val state: LiveData<SurveyViewState> = mutableState
    val networkErrors = SingleLiveEvent<Unit>()
    val exitRequests = SingleLiveEvent<Unit>()

    private lateinit var surveyId: String
    private var survey: Survey? = null
    private var position = -1
    private var answers = mutableListOf<Answer?>()

    fun saveState() = SurveyState(survey, position, answers.toList())

    fun restoreState(state: SurveyState) {
        survey = state.survey
        position = state.position
        answers = state.answers.toMutableList()
    }

    /** Fetches the survey, unless a restored one is kept or the screen was only recreated. */
    fun start(surveyId: String) {
        this.surveyId = surveyId
        when {
            mutableState.value != null -> return
            survey != null -> show(SurveyDirection.NONE)
            else -> api.fetchSurvey(surveyId).enqueue(ResponseCallback({ response ->
                val fetched = response.body()?.survey
                if (fetched == null) {
                    mutableState.value = FinishedState(response.errorMessage(), false, false)
                } else {
                    val questions = fetched.questions.mapIndexed { i, question ->
                        question.copy(index = i, progress = i + 1, isLast = i == fetched.questions.lastIndex)
                    }
                    survey = fetched.copy(questions = questions)
                    answers = MutableList(questions.size) { null }
                    position = -1
                    show(SurveyDirection.NONE)
                }
            }, {
                networkErrors.value = Unit
                mutableState.value = FinishedState(null, false, false)
            }))
        }
    }

    fun startSurvey() {
        position = 0
        show(SurveyDirection.FORWARDS)
    }

    /** Steps back one page; before the first question there is nothing to step to, so ask to exit. */
    fun goBack() {
        if (mutableState.value is QuestionState) {
            position--
            show(SurveyDirection.BACKWARDS)
        } else {
            exitRequests.value = Unit
        }
    }

    /** Keeps the answer and moves to the next question, or after the last one sends all answers. */
    fun submitAnswer(answer: Answer) {
        val survey = survey!!
        answers[position] = answer
        mutableState.value = LoadingState(survey.questions[position])
        if (position < survey.questions.lastIndex) {
            position++
            show(SurveyDirection.FORWARDS)
            return
        }
        mutableState.value = CompletionState
        api.submitSurvey(surveyId, SurveySubmitRequest.from(answers.filterNotNull())).enqueue(ResponseCallback({ response ->
            mutableState.value = if (response.body()?.success == true) {
                FinishedState(null, true, survey.isLeaseRenewal)
            } else {
                FinishedState(response.errorMessage(), false, survey.isLeaseRenewal)
            }
        }, {
            // The answers are kept, so the last question is shown again to retry.
            networkErrors.value = Unit
            show(SurveyDirection.NONE)
        }))
    }

    private fun show(direction: SurveyDirection) {
        val survey = survey!!
        mutableState.value = if (position < 0) {
            IntroState(survey, direction)
        } else {
            QuestionState(survey, survey.questions[position], answers.toList(), direction)
        }
    }
}

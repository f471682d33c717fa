package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.model.Answer.FreeTextAnswer
import com.garberen.android.model.Answer.MultipleChoiceAnswer
import com.garberen.android.model.Answer.MultipleSelectAnswer
import com.garberen.android.model.Answer.RangeAnswer
import kotlinx.android.parcel.Parcelize

/** A survey as `surveys/{id}` returns it; it is also the header shown above its questions. */
@Parcelize
data class Survey(
    val id: String = "",
    val title: String? = null,
    val description: String = "",
    val isLeaseRenewal: Boolean = false,
    val questions: List<Question> = emptyList()
) : Parcelable {
    val totalQuestions get() = questions.size
}

/** One question; index, progress and isLast are set from its place in the survey once loaded. */
@Parcelize
data class Question(
    val id: String = "",
    val text: String? = null,
    val type: QuestionType? = null,
    val choices: List<AnswerChoice> = emptyList(),
    val index: Int = 0,
    val progress: Int = 0,
    val isLast: Boolean = false
) : Parcelable

enum class QuestionType { YES_NO, MULTIPLE_CHOICE, RANGE, MULTIPLE_SELECT, FREE_TEXT }

/** One of a question's choices, equal to any other copy of the same choice. */
data class AnswerChoice(val id: String = "", val text: String? = null) : Parcelable {
    /**
     * Written in the order createFromParcel reads: id, then text. text may be null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(text)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AnswerChoice> = object : Parcelable.Creator<AnswerChoice> {
            // id is read with !! because writeToParcel always writes the non-null id. text stays
            // nullable.
            override fun createFromParcel(source: Parcel) = AnswerChoice(source.readString()!!, source.readString())

            override fun newArray(size: Int): Array<AnswerChoice?> = arrayOfNulls(size)
        }
    }
}

/**
 * The body of `surveys/{id}/submit`: one entry per answer, holding only what that answer has. The
 * answers are copied because Gson can't write an Answer: it and its subclass both hold questionId.
 */
data class SurveySubmitRequest(val answers: List<SubmittedAnswer>) {

    /**
     * Only the field matching the answer's kind is set; the others stay null.
     */
    data class SubmittedAnswer(
        val questionId: String,
        val value: Int? = null,
        val choiceIds: List<String>? = null,
        val text: String? = null
    )

    companion object {
        fun from(answers: List<Answer>) = SurveySubmitRequest(answers.map {
            // This when is used as a value and has no else, so it must cover every Answer
            // subclass. A new subclass stops the build here until it is mapped.
            when (it) {
                is RangeAnswer -> SubmittedAnswer(it.questionId, value = it.value)
                is MultipleChoiceAnswer -> SubmittedAnswer(it.questionId, choiceIds = listOf(it.choice.id))
                is MultipleSelectAnswer -> SubmittedAnswer(it.questionId, choiceIds = it.choices.map { choice -> choice.id })
                is FreeTextAnswer -> SubmittedAnswer(it.questionId, text = it.text)
            }
        })
    }
}

/** The home screen's card offering a survey. */
data class SurveyCardData(val id: String = "", val name: String = "", val dueBy: String = "")

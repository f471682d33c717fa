/*
 * Models the answer kinds of a survey as a sealed class whose variants each flatten themselves
 * into a Parcel and rebuild from it through a static CREATOR. Each creator must read fields in
 * exactly the order writeToParcel wrote them, because a Parcel has no field names. The
 * choice-based variants nest AnswerChoice data by calling its own writeToParcel and CREATOR, so
 * its layout becomes part of theirs.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents all possible answers a user can give to a survey question.
 */
sealed class Answer(open val questionId: String) : Parcelable {
    /**
     * An answer which contains a single rating from a range of values.
     */
    data class RangeAnswer(val value: Int, override val questionId: String): Answer(questionId) {
        /**
         * Writes value before questionId; RangeAnswerCreator reads an Int then a String, so
         * reordering either side corrupts unparceling.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(value)
            dest.writeString(questionId)
        }

        override fun describeContents() = 0

        companion object {
            /**
             * JvmField makes CREATOR a real static field, which Android looks up by that name when
             * rebuilding a Parcelable.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<RangeAnswer> = RangeAnswerCreator()
        }

        class RangeAnswerCreator : Parcelable.Creator<RangeAnswer> {
            override fun createFromParcel(source: Parcel) = RangeAnswer(source.readInt(), source.readString()!!)

            override fun newArray(size: Int): Array<RangeAnswer?> = arrayOfNulls(size)
        }
    }

    /**
     * An answer which contains a single choice the user chose.
     */
    data class MultipleChoiceAnswer(val choice: AnswerChoice, override val questionId: String) : Answer(questionId) {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The choice's fields sit in the parcel ahead of questionId, so the creator must read
            // an AnswerChoice before the string.
            choice.writeToParcel(dest, 0)
            dest.writeString(questionId)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MultipleChoiceAnswer> = MultipleChoiceAnswerCreator()
        }

        class MultipleChoiceAnswerCreator : Parcelable.Creator<MultipleChoiceAnswer> {
            override fun createFromParcel(source: Parcel) = MultipleChoiceAnswer(AnswerChoice.CREATOR.createFromParcel(source), source.readString()!!)

            override fun newArray(size: Int): Array<MultipleChoiceAnswer?> = arrayOfNulls(size)
        }
    }

    /**
     * An answer which contains one or more choices the user chose.
     */
    data class MultipleSelectAnswer(val choices: List<AnswerChoice>, override val questionId: String) : Answer(questionId) {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The count prefix tells the creator how many AnswerChoice records follow; two choices
            // write 2, then both choices, then questionId.
            dest.writeInt(choices.size)
            for (choice in choices) {
                choice.writeToParcel(dest, 0)
            }
            dest.writeString(questionId)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MultipleSelectAnswer> = MultipleSelectAnswerCreator()
        }

        class MultipleSelectAnswerCreator : Parcelable.Creator<MultipleSelectAnswer> {
            override fun createFromParcel(source: Parcel): MultipleSelectAnswer {
                // Reading the count first sizes the list; a count of zero skips the loop and reads
                // questionId next.
                val numChoices = source.readInt()
                val choicesList: MutableList<AnswerChoice> = ArrayList(numChoices)
                for (i in 0 until numChoices) {
                    choicesList.add(AnswerChoice.CREATOR.createFromParcel(source))
                }
                val questionId = source.readString()!!
                return MultipleSelectAnswer(choicesList, questionId)
            }

            override fun newArray(size: Int): Array<MultipleSelectAnswer?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * An answer which is free-form text.
     */
    data class FreeTextAnswer(val text: String, override val questionId: String): Answer(questionId) {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
            dest.writeString(questionId)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<FreeTextAnswer> = FreeTextAnswerCreator()
        }

        class FreeTextAnswerCreator : Parcelable.Creator<FreeTextAnswer> {
            override fun createFromParcel(source: Parcel): FreeTextAnswer {
                // readString()!! throws if the parcel holds null at this position; writeToParcel
                // only ever writes the non-null text and questionId here.
                val text = source.readString()!!
                val questionId = source.readString()!!
                return FreeTextAnswer(text, questionId)
            }

            override fun newArray(size: Int): Array<FreeTextAnswer?> {
                return arrayOfNulls(size)
            }
        }
    }
}

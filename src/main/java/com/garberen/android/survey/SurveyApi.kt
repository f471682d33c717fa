package com.garberen.android.survey

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.Api
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.Survey
import com.garberen.android.model.SurveySubmitRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit API for fetching and submitting surveys.
 */
interface SurveyApi {

    /**
     * Fetches the survey with the given id.
     *
     * @param surveyId The id of the survey.
     * @return A response wrapper wrapping the Survey object returned by the backend.
     */
    @GET("surveys/{id}")
    fun fetchSurvey(@Path("id") surveyId: String): Call<SurveyResponse>

    /**
     * Submits the answers for the survey with the given id.
     *
     * @param surveyId The id of the survey.
     * @param surveyBody The body object containing the answers filled out by the user.
     * @return A simple response that has a success flag.
     */
    @POST("surveys/{id}/submit")
    fun submitSurvey(@Path("id") surveyId: String, @Body surveyBody: SurveySubmitRequest): Call<SuccessResponse>

    /**
     * Creates SurveyApi instances from the shared Retrofit configuration.
     */
    companion object {
        /**
         * Creates a new instance of the SurveyApi interface.
         */
        fun create() = Api.retrofit().create(SurveyApi::class.java)
    }

    /**
     * Response wrapper for survey-related API calls.
     * Contains a success flag and the survey object if applicable.
     */
    data class SurveyResponse(@SerializedName("success") var success: Boolean, @SerializedName("survey") var survey: Survey?)
}

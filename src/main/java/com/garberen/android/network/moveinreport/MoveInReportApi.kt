package com.garberen.android.network.moveinreport

import com.garberen.android.api.Api
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.MoveInReport
import com.garberen.android.ui.moveinreport.AttachmentGridAdapter.Attachment
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit API of the move-in report: the report by its token, the answers of a room, its photos
 * and the signature. Every room call answers with the report as it now stands.
 */
interface MoveInReportApi {

    /**
     * A report is opened by its token, not by its id.
     */
    @GET("move_in_reports/{token}")
    fun get(@Path("token") token: String): Call<MoveInReportResponse>

    /**
     * Saves the room's answers without completing it. The report in the response may be null.
     */
    @POST("move_in_report_rooms/{id}")
    fun saveRoom(@Path("id") roomId: String, @Body body: RoomsRequest): Call<RoomResponse>

    @POST("move_in_report_rooms/{id}/complete")
    fun completeRoom(@Path("id") roomId: String, @Body body: RoomsRequest): Call<RoomResponse>

    /**
     * Skipping sends no answers.
     */
    @POST("move_in_report_rooms/{id}/skip")
    fun skipRoom(@Path("id") roomId: String): Call<RoomResponse>

    /** Completes the room and adds a fresh copy of it right after it. */
    @POST("move_in_report_rooms/{id}/duplicate")
    fun duplicateRoom(@Path("id") roomId: String, @Body body: RoomsRequest): Call<RoomResponse>

    /** The body is the JPEG itself; the attachment id is made by the app. */
    @POST("move_in_report_room_items/{id}/photos/{attachmentId}")
    fun uploadRoomPhoto(@Path("id") roomItemId: String, @Path("attachmentId") attachmentId: String, @Body body: RequestBody): Call<RoomResponse>

    /**
     * Removes one photo by the attachment id it was uploaded under.
     */
    @DELETE("move_in_report_room_items/{id}/photos/{attachmentId}")
    fun deleteRoomPhoto(@Path("id") roomItemId: String, @Path("attachmentId") attachmentId: String): Call<RoomResponse>

    /** The body is the signature image; signing closes the report. */
    @POST("move_in_reports/{templateId}/sign")
    fun signChecklist(@Path("templateId") templateId: String, @Body body: RequestBody): Call<SuccessResponse>

    data class RoomsRequest(val items: List<RoomRequestItem>)

    /** One item's answer: the issue text and the photos it keeps. */
    data class RoomRequestItem(val id: String, val fieldsInputValue: String?, val items: List<Attachment>)

    /**
     * moveInReport is nullable, so callers must handle a response without the report.
     */
    data class RoomResponse(val moveInReport: MoveInReport?)

    /**
     * report is declared non-null, yet Gson can leave it null when the field is absent.
     */
    data class MoveInReportResponse(val report: MoveInReport)

    companion object {
        // Built on Api.retrofit(); each call makes a new proxy.
        fun create(): MoveInReportApi = Api.retrofit().create(MoveInReportApi::class.java)
    }
}

package com.garberen.android.model

/** A resident's move-in report, opened by its token: the rooms to go through, then a signature. */
data class MoveInReport(
    val id: String = "",
    val templateId: String = "",
    val token: String = "",
    val isClosed: Boolean = false,
    val rooms: List<MoveInReportRoom> = emptyList()
)

/**
 * One room to go through, with its instructions and the items to check in it.
 */
data class MoveInReportRoom(
    val id: String = "",
    val name: String = "",
    val instructions: String? = null,
    val isSkipped: Boolean = false,
    val isComplete: Boolean = false,
    val items: List<MoveInReportRoomItem> = emptyList()
)

/** One thing to check in a room; isSelected when an issue was noted for it. */
data class MoveInReportRoomItem(
    val id: String = "",
    val name: String = "",
    val notes: String? = null,
    val isSelected: Boolean = false,
    val attachments: List<MoveInReportPhoto> = emptyList()
)

/**
 * A photo of a room item, by its id and the URL it is shown from.
 */
data class MoveInReportPhoto(val id: String = "", val url: String = "")

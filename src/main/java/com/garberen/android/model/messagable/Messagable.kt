package com.garberen.android.model.messagable

import com.garberen.android.util.GsonProvider
import org.json.JSONObject
import java.io.Serializable

/** What a message thread is about; [type] names which kind ("CommunityPost", "Event", ...). */
interface Messagable : Serializable {
    val type: String

    companion object {
        /**
         * Keys are the server's type names. fromJson returns null for a type missing here, so a
         * new kind needs an entry and a class.
         */
        private val classes = mapOf(
            "BuildingTile" to BuildingTileMessagable::class.java,
            "CommunityPost" to CommunityPostMessagable::class.java,
            "Deal" to DealMessagable::class.java,
            "Document" to DocumentMessagable::class.java,
            "Event" to EventMessagable::class.java,
            "MaintenanceRequest" to MaintenanceRequestMessagable::class.java,
            "Survey" to SurveyMessagable::class.java
        )

        /** The messagable of a thread's JSON, as the class its "type" names; null for none or another kind. */
        fun fromJson(json: JSONObject?): Messagable? =
            json?.let { classes[it.optString("type")] }?.let { GsonProvider.gson.fromJson(json.toString(), it) }
    }
}

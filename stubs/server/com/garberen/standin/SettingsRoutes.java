// Settings routes of the stand-in server: the signed-in user's avatar (kept as a data URL in the
// user's "avatar_url"), their notification choices (the user's "notification_settings") and the
// feedback they send (the store's "feedback").
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonObject;
import java.util.Base64;

final class SettingsRoutes {
    private SettingsRoutes() {
    }

    static void register(StandInServer server) {
        server.route("PUT", "api/users/current/avatar", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            String avatar = StandInServer.string(request.json(), "avatar");
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(avatar == null ? "" : avatar);
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) return Reply.error(422, "No photo was sent");
            user.addProperty("avatar_url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image));
            return success();
        });

        server.route("DELETE", "api/users/current/avatar", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            user.add("avatar_url", null);
            return success();
        });

        server.route("GET", "api/notification_settings", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            return Reply.json(200, notificationSettings(user));
        });

        server.route("PUT", "api/notification_settings", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject settings = notificationSettings(user);
            JsonObject sent = request.json();
            if (sent.has("push")) settings.addProperty("push", sent.get("push").getAsBoolean());
            return Reply.json(200, settings);
        });

        server.route("POST", "api/feedback", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            String text = StandInServer.string(request.json(), "feedback");
            if (text == null || text.trim().isEmpty()) return Reply.error(422, "Please write your feedback first");
            JsonObject feedback = new JsonObject();
            feedback.addProperty("id", server.newId("feedback", "f"));
            feedback.add("user_id", user.get("id"));
            feedback.addProperty("feedback", text);
            server.list("feedback").add(feedback);
            return Reply.json(201, feedback);
        });
    }

    /** The user's notification choices, created with push on when the user has none yet. */
    private static JsonObject notificationSettings(JsonObject user) {
        if (!user.has("notification_settings") || !user.get("notification_settings").isJsonObject()) {
            JsonObject settings = new JsonObject();
            settings.addProperty("push", true);
            user.add("notification_settings", settings);
        }
        return user.getAsJsonObject("notification_settings");
    }

    private static Reply success() {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return Reply.json(200, body);
    }
}

// Move-in report routes of the stand-in server: the signed-in user's report (the "move_in_report"
// of their user record, rooms and items inside it), the answers and photos of its rooms, and the
// signature that closes it. Every change answers with the report as it now stands.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Base64;
import java.util.function.BiConsumer;

final class MoveInRoutes {
    private MoveInRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/move_in_reports/{token}", request -> {
            JsonObject report = report(request);
            if (report == null || !request.param("token").equals(StandInServer.string(report, "token"))) return Reply.error(404, "Report not found");
            JsonObject body = new JsonObject();
            body.add("report", report);
            return Reply.json(200, body);
        });
        room(server, "", (room, request) -> answer(room, request));
        room(server, "/complete", (room, request) -> {
            answer(room, request);
            state(room, true, false);
        });
        room(server, "/skip", (room, request) -> state(room, false, true));
        room(server, "/duplicate", (room, request) -> {
            answer(room, request);
            state(room, true, false);
            JsonObject copy = room.deepCopy();
            copy.addProperty("id", server.newId("move_in_report_rooms", "room"));
            state(copy, false, false);
            for (JsonElement e : copy.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                item.addProperty("id", server.newId("move_in_report_room_items", "item"));
                item.add("notes", null);
                item.addProperty("is_selected", false);
                item.add("attachments", new JsonArray());
            }
            JsonArray rooms = report(request).getAsJsonArray("rooms");
            JsonArray reordered = new JsonArray();
            for (JsonElement e : rooms) {
                reordered.add(e);
                if (e == room) reordered.add(copy);
            }
            report(request).add("rooms", reordered);
        });
        server.route("POST", "api/move_in_report_room_items/{id}/photos/{photo}", request -> changeItem(request, item -> {
            JsonObject photo = new JsonObject();
            photo.addProperty("id", request.param("photo"));
            photo.addProperty("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(request.bytes()));
            item.getAsJsonArray("attachments").add(photo);
        }));
        server.route("DELETE", "api/move_in_report_room_items/{id}/photos/{photo}", request -> changeItem(request, item -> {
            JsonArray photos = item.getAsJsonArray("attachments");
            for (int i = photos.size() - 1; i >= 0; i--) {
                if (request.param("photo").equals(StandInServer.string(photos.get(i).getAsJsonObject(), "id"))) photos.remove(i);
            }
        }));
        server.route("POST", "api/move_in_reports/{template}/sign", request -> {
            JsonObject report = report(request);
            if (report == null || !request.param("template").equals(StandInServer.string(report, "template_id"))) return Reply.error(404, "Report not found");
            report.addProperty("signature", Base64.getEncoder().encodeToString(request.bytes()));
            report.addProperty("is_closed", true);
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            return Reply.json(200, body);
        });
    }

    private static JsonObject report(StandInServer.Request request) {
        JsonObject user = request.currentUser();
        return user == null || !user.has("move_in_report") ? null : user.getAsJsonObject("move_in_report");
    }

    /** POST api/move_in_report_rooms/{id}{suffix}: the change on the room of the user's report. */
    private static void room(StandInServer server, String suffix, BiConsumer<JsonObject, StandInServer.Request> change) {
        server.route("POST", "api/move_in_report_rooms/{id}" + suffix, request -> {
            JsonObject report = report(request);
            if (report == null) return Reply.error(404, "Report not found");
            for (JsonElement e : report.getAsJsonArray("rooms")) {
                if (request.param("id").equals(StandInServer.string(e.getAsJsonObject(), "id"))) {
                    change.accept(e.getAsJsonObject(), request);
                    return changed(report);
                }
            }
            return Reply.error(404, "Room not found");
        });
    }

    private static Reply changeItem(StandInServer.Request request, java.util.function.Consumer<JsonObject> change) {
        JsonObject report = report(request);
        if (report == null) return Reply.error(404, "Report not found");
        JsonObject item = item(report, request.param("id"));
        if (item == null) return Reply.error(404, "Item not found");
        if (!item.has("attachments")) item.add("attachments", new JsonArray());
        change.accept(item);
        return changed(report);
    }

    private static JsonObject item(JsonObject report, String id) {
        for (JsonElement room : report.getAsJsonArray("rooms")) {
            for (JsonElement e : room.getAsJsonObject().getAsJsonArray("items")) {
                if (id.equals(StandInServer.string(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Takes each item's issue text from {"items": [{"id", "fields_input_value"}]}; an item with text has an issue. */
    private static void answer(JsonObject room, StandInServer.Request request) {
        JsonElement items = request.json().get("items");
        if (items == null || !items.isJsonArray()) return;
        for (JsonElement e : items.getAsJsonArray()) {
            String id = StandInServer.string(e.getAsJsonObject(), "id");
            for (JsonElement i : room.getAsJsonArray("items")) {
                if (!i.getAsJsonObject().get("id").getAsString().equals(id)) continue;
                String notes = StandInServer.string(e.getAsJsonObject(), "fields_input_value");
                i.getAsJsonObject().addProperty("notes", notes);
                i.getAsJsonObject().addProperty("is_selected", notes != null && !notes.isEmpty());
            }
        }
    }

    private static void state(JsonObject room, boolean complete, boolean skipped) {
        room.addProperty("is_complete", complete);
        room.addProperty("is_skipped", skipped);
    }

    private static Reply changed(JsonObject report) {
        JsonObject body = new JsonObject();
        body.add("move_in_report", report);
        return Reply.json(200, body);
    }
}

// Reservation routes of the stand-in server: the reservable spaces and rentables
// ("reservable_spaces", "rentables"), each space's reservations ("reservations" records with a
// reservable_space_id, a user_id and starts_at/ends_at in Gson's Calendar form, also kept in the
// user's "reservations" list so users/current shows them), hourly and overnight bookings refused
// when they overlap another of the space, paid through the billing stand-in, and removal.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Calendar;
import java.util.Date;

final class ReservationsRoutes {
    private ReservationsRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/reservable_spaces", request -> {
            if (request.currentUser() == null) return Reply.error(401, "Not signed in");
            JsonObject body = new JsonObject();
            body.add("reservable_spaces", server.list("reservable_spaces"));
            body.add("rentables", server.list("rentables"));
            return Reply.json(200, body);
        });

        server.route("GET", "api/reservable_spaces/{id}/reservations", request -> {
            if (request.currentUser() == null) return Reply.error(401, "Not signed in");
            JsonArray reservations = new JsonArray();
            for (JsonElement e : server.list("reservations")) {
                if (request.param("id").equals(StandInServer.string(e.getAsJsonObject(), "reservable_space_id"))) reservations.add(e);
            }
            JsonObject body = new JsonObject();
            body.add("reservations", reservations);
            return Reply.json(200, body);
        });

        // An hourly booking {"starts_at", "ends_at", "purchase_option_id"}; a refusal is an error status with its message.
        server.route("POST", "api/reservable_spaces/{id}/reservations", request -> {
            JsonObject body = request.json();
            String refused = book(server, request.currentUser(), request.param("id"), calendar(body.get("starts_at")),
                    calendar(body.get("ends_at")), StandInServer.string(body, "purchase_option_id"));
            return refused == null ? Reply.json(201, success(true, null)) : Reply.error(422, refused);
        });

        // A stay {"reservation": {"reservable_space_id", "dates": [each night], "purchase_option_id"}}, stored from the
        // first night to the day after the last; a refusal answers 200 with success false and its message, as the app reads it.
        server.route("POST", "api/reservations", request -> {
            JsonObject body = request.json().getAsJsonObject("reservation");
            JsonArray dates = body.getAsJsonArray("dates");
            Calendar end = night(dates.get(dates.size() - 1));
            end.add(Calendar.DAY_OF_MONTH, 1);
            String refused = book(server, request.currentUser(), StandInServer.string(body, "reservable_space_id"),
                    night(dates.get(0)), end, StandInServer.string(body, "purchase_option_id"));
            return Reply.json(200, success(refused == null, refused));
        });

        server.route("DELETE", "api/reservations/{id}", request -> {
            JsonObject user = request.currentUser();
            JsonObject reservation = server.find("reservations", request.param("id"));
            if (user == null || reservation == null || !StandInServer.string(user, "id").equals(StandInServer.string(reservation, "user_id"))) {
                return Reply.error(404, "No such reservation");
            }
            server.list("reservations").remove(reservation);
            reservationsOf(user).remove(reservation);
            return Reply.json(200, success(true, null));
        });
    }

    /** Stores the reservation, or says why not: no user or space, an overlap, no such option or a declined payment. */
    private static String book(StandInServer server, JsonObject user, String spaceId, Calendar start, Calendar end, String purchaseOptionId) {
        JsonObject space = server.find("reservable_spaces", spaceId);
        if (user == null || space == null) return "No such space";
        for (JsonElement e : server.list("reservations")) {
            JsonObject other = e.getAsJsonObject();
            if (spaceId.equals(StandInServer.string(other, "reservable_space_id"))
                    && start.before(calendar(other.get("ends_at"))) && calendar(other.get("starts_at")).before(end)) {
                return "That time overlaps another reservation";
            }
        }
        if (purchaseOptionId != null) {
            JsonObject option = null;
            for (JsonElement e : space.getAsJsonArray("purchase_options")) {
                if (purchaseOptionId.equals(StandInServer.string(e.getAsJsonObject(), "id"))) option = e.getAsJsonObject();
            }
            if (option == null) return "No such purchase option";
            long cents = Math.round(Double.parseDouble(StandInServer.string(option, "price").replaceAll("[^0-9.]", "")) * 100);
            if (!server.billing().charge(StandInServer.string(user, "id"), cents, StandInServer.string(space, "name")).paid) return Billing.DECLINED;
        }
        JsonObject reservation = new JsonObject();
        reservation.addProperty("id", server.newId("reservations", "r"));
        reservation.addProperty("reservable_space_id", spaceId);
        reservation.addProperty("user_id", StandInServer.string(user, "id"));
        reservation.addProperty("title", StandInServer.string(space, "name"));
        reservation.add("starts_at", StandInServer.GSON.toJsonTree(start, Calendar.class));
        reservation.add("ends_at", StandInServer.GSON.toJsonTree(end, Calendar.class));
        server.list("reservations").add(reservation);
        reservationsOf(user).add(reservation);
        return null;
    }

    private static Calendar calendar(JsonElement json) {
        return StandInServer.GSON.fromJson(json, Calendar.class);
    }

    /** The night of a date the app sends (Gson's date form): its day at midnight. */
    private static Calendar night(JsonElement json) {
        Calendar night = Calendar.getInstance();
        night.setTime(StandInServer.GSON.fromJson(json, Date.class));
        night.set(night.get(Calendar.YEAR), night.get(Calendar.MONTH), night.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        night.set(Calendar.MILLISECOND, 0);
        return night;
    }

    private static JsonArray reservationsOf(JsonObject user) {
        if (!user.has("reservations")) user.add("reservations", new JsonArray());
        return user.getAsJsonArray("reservations");
    }

    private static JsonObject success(boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        if (message != null) body.addProperty("message", message);
        return body;
    }
}

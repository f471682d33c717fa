// Events routes of the stand-in server: an event calendar from the store's "event_calendars" and
// "events" (weekly calendars grouped into weeks by start date), and the signed-in user's RSVPs,
// kept on the user record as "event_rsvps". An RSVP with a purchase option is charged through the
// billing stand-in first.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class EventsRoutes {
    private EventsRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/event_calendars/{id}", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject stored = server.find("event_calendars", request.param("id"));
            if (stored == null) return Reply.error(404, "No such event calendar");
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement e : server.list("events")) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                if (!stored.get("id").getAsString().equals(StandInServer.string(event, "event_calendar_id"))) continue;
                event.addProperty("is_rsvped", rsvp(user, StandInServer.string(event, "id")) != null);
                events.add(event);
            }
            events.sort(Comparator.comparing(e -> String.valueOf(StandInServer.string(e, "start_date"))));
            JsonObject calendar = stored.deepCopy();
            JsonArray all = new JsonArray();
            for (JsonObject event : events) {
                all.add(event);
                if (!calendar.has("featured_event") && flag(event, "is_featured")) calendar.add("featured_event", event);
            }
            calendar.add("events", all);
            if (flag(calendar, "is_weekly_view")) {
                Map<LocalDate, JsonArray> weeks = new TreeMap<>();
                for (JsonObject event : events) {
                    LocalDate day = Instant.parse(StandInServer.string(event, "start_date")).atZone(ZoneOffset.UTC).toLocalDate();
                    weeks.computeIfAbsent(day.with(DayOfWeek.MONDAY), d -> new JsonArray()).add(event);
                }
                JsonArray shown = new JsonArray();
                weeks.forEach((monday, weekEvents) -> {
                    JsonObject week = new JsonObject();
                    week.addProperty("name", "Week of " + monday.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)));
                    week.add("events", weekEvents);
                    shown.add(week);
                });
                calendar.add("weeks", shown);
            }
            JsonObject body = new JsonObject();
            body.add("event_calendar", calendar);
            return Reply.json(200, body);
        });

        server.route("POST", "api/events/{id}/rsvp", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject event = server.find("events", request.param("id"));
            if (event == null) return Reply.error(404, "No such event");
            String guestOptionId = request.form("guest_option_id");
            String purchaseOptionId = request.form("purchase_option_id");
            JsonObject option = null;
            if (purchaseOptionId != null) {
                for (JsonElement o : array(event, "purchase_options")) {
                    if (purchaseOptionId.equals(StandInServer.string(o.getAsJsonObject(), "id"))) option = o.getAsJsonObject();
                }
                if (option == null) return Reply.error(422, "No such purchase option");
            } else if (flag(event, "has_payment_options")) {
                return Reply.error(402, "This event must be paid for");
            }
            JsonObject rsvp = new JsonObject();
            rsvp.addProperty("event_id", StandInServer.string(event, "id"));
            rsvp.addProperty("guest_option_id", guestOptionId);
            rsvp.addProperty("purchase_option_id", purchaseOptionId);
            if (option != null) {
                long cents = Math.round(Double.parseDouble(StandInServer.string(option, "price").replaceAll("[^0-9.]", "")) * 100);
                Billing.Charge charge = server.billing().charge(StandInServer.string(user, "id"), cents,
                        StandInServer.string(event, "name") + ": " + StandInServer.string(option, "name"));
                if (!charge.paid) return Reply.error(402, Billing.DECLINED);
                rsvp.addProperty("charge_id", charge.id);
            }
            array(user, "event_rsvps").remove(rsvp(user, StandInServer.string(event, "id")));
            array(user, "event_rsvps").add(rsvp);
            return Reply.json(200, success());
        });

        server.route("DELETE", "api/events/{id}/rsvp", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject rsvp = rsvp(user, request.param("id"));
            if (rsvp == null) return Reply.error(404, "No RSVP for this event");
            array(user, "event_rsvps").remove(rsvp);
            return Reply.json(200, success());
        });
    }

    /** The user's RSVP for the event, or null. */
    private static JsonObject rsvp(JsonObject user, String eventId) {
        for (JsonElement r : array(user, "event_rsvps")) {
            if (r.getAsJsonObject().get("event_id").getAsString().equals(eventId)) return r.getAsJsonObject();
        }
        return null;
    }

    /** The object's array member, created empty when missing. */
    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static JsonObject success() {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return body;
    }
}

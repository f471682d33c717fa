// Maintenance routes of the stand-in server: the maintenance requests (with their photo), visitors
// and authorized entrants a signed-in user submits, each kept on the user record's own list so
// users/current shows them. An authorized entrant whose terms were not accepted is refused.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.garberen.standin.StandInServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class MaintenanceRoutes {
    private MaintenanceRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", "api/maintenance_requests", request -> add(server, request, "maintenance_requests", "mr"));
        server.route("POST", "api/visitors", request -> add(server, request, "visitors", "v"));
        server.route("POST", "api/authorized_entrants", request -> {
            JsonElement accepted = request.json().get("terms_accepted");
            if (accepted == null || !accepted.getAsBoolean()) return Reply.error(422, "The terms and conditions must be accepted");
            return add(server, request, "authorized_entrants", "ae");
        });
    }

    /** Adds the posted record, with a new id, to the signed-in user's list of that name. */
    private static Reply add(StandInServer server, Request request, String list, String prefix) {
        JsonObject user = request.currentUser();
        if (user == null) return Reply.error(401, "Unauthorized");
        JsonObject record = request.json();
        record.addProperty("id", server.newId(list, prefix));
        if (!user.has(list) || !user.get(list).isJsonArray()) user.add(list, new JsonArray());
        user.getAsJsonArray(list).add(record);
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("id", record.get("id").getAsString());
        return Reply.json(200, body);
    }
}

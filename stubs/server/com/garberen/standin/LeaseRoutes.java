// Lease renewal offer routes of the stand-in server: an offer of the "lease_renewal_offers" collection
// made to the signed-in user ("user_id"), and their answer, kept on the offer as "selected_option_id"
// or "declined". Once answered, the user's home card for the offer goes.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class LeaseRoutes {
    private LeaseRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/lease_renewal_offers/{id}", request -> {
            JsonObject offer = offer(server, request);
            return offer == null ? Reply.error(404, "No such lease renewal offer") : Reply.json(200, offer);
        });

        // Body: {"lease_id", "option_id"}, the option one of the offer's "options".
        server.route("POST", "api/lease_renewal_offers/{id}/select_option", request -> {
            JsonObject offer = offer(server, request);
            if (offer == null) return Reply.error(404, "No such lease renewal offer");
            if (!offer.get("lease_id").equals(request.json().get("lease_id"))) return Reply.error(422, "The offer is for another lease");
            JsonElement option = request.json().get("option_id");
            boolean offered = false;
            for (JsonElement e : offer.getAsJsonArray("options")) offered |= e.getAsJsonObject().get("option_id").equals(option);
            if (!offered) return Reply.error(422, "The offer has no such option");
            offer.add("selected_option_id", option);
            return answered(request.currentUser(), offer);
        });

        // Body: {"lease_id"}.
        server.route("POST", "api/lease_renewal_offers/{id}/do_not_renew", request -> {
            JsonObject offer = offer(server, request);
            if (offer == null) return Reply.error(404, "No such lease renewal offer");
            if (!offer.get("lease_id").equals(request.json().get("lease_id"))) return Reply.error(422, "The offer is for another lease");
            offer.addProperty("declined", true);
            return answered(request.currentUser(), offer);
        });
    }

    /** The offer of the path, when it was made to the signed-in user. */
    private static JsonObject offer(StandInServer server, StandInServer.Request request) {
        JsonObject user = request.currentUser();
        JsonObject offer = server.find("lease_renewal_offers", request.param("id"));
        return user != null && offer != null && offer.get("user_id").equals(user.get("id")) ? offer : null;
    }

    private static Reply answered(JsonObject user, JsonObject offer) {
        JsonElement card = user.get("lease_renewal_offer_card");
        if (card != null && card.isJsonObject() && offer.get("id").equals(card.getAsJsonObject().get("id"))) {
            user.remove("lease_renewal_offer_card");
        }
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return Reply.json(200, body);
    }
}

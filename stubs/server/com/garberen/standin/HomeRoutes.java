// My Unit routes of the stand-in server: package checkout with a signature and maintenance review
// answers, each on the signed-in user's card data.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class HomeRoutes {
    private HomeRoutes() {
    }

    static void register(StandInServer server) {
        // Form field "signature" (base64 JPEG); the package leaves the user's list for "package_checkouts".
        server.route("PUT", "api/packages/{id}", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            String signature = request.form("signature");
            if (signature == null || signature.trim().isEmpty()) return Reply.error(422, "A signature is needed");
            JsonObject pkg = take(user, "packages", request.param("id"));
            if (pkg == null) return Reply.error(404, "No such package");
            pkg.addProperty("user_id", StandInServer.string(user, "id"));
            pkg.addProperty("signature", signature);
            server.list("package_checkouts").add(pkg);
            return success();
        });

        // PUT answers the review ({"rating", "additional_feedback"}, kept in "maintenance_reviews"); DELETE dismisses it.
        server.route("PUT", "api/maintenance_reviews/{id}", request -> answerReview(server, request, true));
        server.route("DELETE", "api/maintenance_reviews/{id}", request -> answerReview(server, request, false));
    }

    private static Reply answerReview(StandInServer server, StandInServer.Request request, boolean answered) {
        JsonObject user = request.currentUser();
        if (user == null) return Reply.error(401, "Unauthorized");
        JsonObject review = take(user, "maintenance_reviews", request.param("id"));
        if (review == null) return Reply.error(404, "No such review");
        if (answered) {
            JsonObject answer = request.json();
            review.add("rating", answer.get("rating"));
            review.add("additional_feedback", answer.get("additional_feedback"));
            server.list("maintenance_reviews").add(review);
        }
        return success();
    }

    /** Removes the item with the id from the user's list and returns it, or null. */
    private static JsonObject take(JsonObject user, String list, String id) {
        JsonElement items = user.get(list);
        if (items == null || !items.isJsonArray()) return null;
        JsonArray array = items.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            if (id.equals(StandInServer.string(array.get(i).getAsJsonObject(), "id"))) return array.remove(i).getAsJsonObject();
        }
        return null;
    }

    private static Reply success() {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return Reply.json(200, body);
    }
}

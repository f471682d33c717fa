// Current-user route of the stand-in server: the signed-in user, their building and its branding,
// built from the store on every call.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonObject;

final class UserRoutes {
    private UserRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/users/current", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject body = new JsonObject();
            JsonObject shown = user.deepCopy();
            shown.remove("password");
            shown.remove("pin");
            shown.remove("tokens");
            body.add("user", shown);
            JsonObject building = server.find("buildings", StandInServer.string(user, "building_id"));
            if (building != null) {
                JsonObject shownBuilding = building.deepCopy();
                shownBuilding.remove("branding");
                body.add("building", shownBuilding);
                if (building.has("branding") && building.get("branding").isJsonObject()) {
                    body.add("branding", building.get("branding").deepCopy());
                }
            }
            return Reply.json(200, body);
        });
    }
}

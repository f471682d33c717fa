// Sign-in routes of the stand-in server: user look-up by phone or details, activation PIN check
// (which turns a pending user request into a user) and email/password tokens.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;

final class AuthRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] CARD_LISTS = {"reservations", "user_rentables", "visitors",
            "authorized_entrants", "maintenance_requests", "packages", "maintenance_reviews"};

    private AuthRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", "api/user_lookup/lookup_by_phone", request -> {
            JsonObject user = findUser(server, null, StandInServer.string(details(request.json()), "phone"));
            if (user == null) return Reply.error(200, null);
            return found(server, "user_id", user, StandInServer.string(user, "building_id"));
        });

        server.route("POST", "api/user_lookup/lookup", request -> {
            JsonObject details = details(request.json());
            JsonObject user = findUser(server, StandInServer.string(details, "email"), StandInServer.string(details, "phone"));
            if (user != null) return found(server, "user_id", user, StandInServer.string(user, "building_id"));
            String buildingId = StandInServer.string(details, "building");
            if (buildingId == null || buildingId.isEmpty()) {
                JsonArray buildings = new JsonArray();
                for (JsonElement e : server.list("buildings")) {
                    JsonObject building = new JsonObject();
                    building.add("id", e.getAsJsonObject().get("id"));
                    building.add("name", e.getAsJsonObject().get("name"));
                    buildings.add(building);
                }
                JsonObject body = new JsonObject();
                body.addProperty("success", false);
                body.add("available_buildings", buildings);
                return Reply.json(200, body);
            }
            if (server.find("buildings", buildingId) == null) return Reply.error(200, "Unknown building");
            JsonObject userRequest = new JsonObject();
            userRequest.addProperty("id", server.newId("user_requests", "r"));
            for (String key : new String[] {"first_name", "last_name", "email", "phone", "unit"}) {
                userRequest.addProperty(key, StandInServer.string(details, key));
            }
            userRequest.addProperty("building_id", buildingId);
            userRequest.addProperty("pin", String.format("%04d", RANDOM.nextInt(10000)));
            server.list("user_requests").add(userRequest);
            // Stands for the text message that carries the PIN.
            System.out.println("Activation PIN for user request " + StandInServer.string(userRequest, "id")
                    + ": " + StandInServer.string(userRequest, "pin"));
            return found(server, "user_request_id", userRequest, buildingId);
        });

        server.route("POST", "api/user_lookup/check_activation_pin", request -> {
            JsonObject body = request.json();
            String pin = StandInServer.string(body, "activation_pin");
            JsonObject user = server.find("users", StandInServer.string(body, "user_id"));
            JsonObject userRequest = server.find("user_requests", StandInServer.string(body, "user_request_id"));
            if (user != null && pinMatches(user, pin)) return Reply.json(200, tokenBody(user));
            if (userRequest != null && pinMatches(userRequest, pin)) {
                server.list("user_requests").remove(userRequest);
                return Reply.json(200, tokenBody(newUser(server, userRequest)));
            }
            return Reply.error(422, "The code you entered is incorrect");
        });

        server.route("POST", "api/tokens", request -> {
            String email = request.form("email");
            String password = request.form("password");
            JsonObject user = email == null || email.isEmpty() ? null : findUser(server, email, null);
            if (user == null || password == null || !password.equals(StandInServer.string(user, "password"))) {
                return Reply.error(401, "Invalid email or password");
            }
            return Reply.json(200, tokenBody(user));
        });
    }

    private static JsonObject details(JsonObject body) {
        JsonElement user = body.get("user");
        return user != null && user.isJsonObject() ? user.getAsJsonObject() : new JsonObject();
    }

    /** The user with that email (any case) or phone (digits only), or null. */
    private static JsonObject findUser(StandInServer server, String email, String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        for (JsonElement e : server.list("users")) {
            JsonObject user = e.getAsJsonObject();
            String userEmail = StandInServer.string(user, "email");
            String userPhone = StandInServer.string(user, "phone");
            if (email != null && !email.trim().isEmpty() && email.trim().equalsIgnoreCase(userEmail)) return user;
            if (!digits.isEmpty() && userPhone != null && digits.equals(userPhone.replaceAll("\\D", ""))) return user;
        }
        return null;
    }

    /** {"success": true, idKey: the record's id, "branding": the building's, when it has one}. */
    private static Reply found(StandInServer server, String idKey, JsonObject record, String buildingId) {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add(idKey, record.get("id"));
        JsonObject building = server.find("buildings", buildingId);
        if (building != null && building.has("branding") && building.get("branding").isJsonObject()) {
            body.add("branding", building.get("branding"));
        }
        return Reply.json(200, body);
    }

    private static boolean pinMatches(JsonObject record, String pin) {
        String expected = StandInServer.string(record, "pin");
        return pin != null && expected != null && expected.equals(pin.trim());
    }

    private static JsonObject newUser(StandInServer server, JsonObject userRequest) {
        JsonObject user = new JsonObject();
        user.addProperty("id", server.newId("users", "u"));
        for (String key : new String[] {"building_id", "first_name", "last_name", "email", "phone", "unit", "pin"}) {
            user.add(key, userRequest.get(key));
        }
        String name = (nonNull(StandInServer.string(userRequest, "first_name")) + " "
                + nonNull(StandInServer.string(userRequest, "last_name"))).trim();
        user.addProperty("name", name);
        user.add("features", new JsonArray());
        for (String list : CARD_LISTS) user.add(list, new JsonArray());
        server.list("users").add(user);
        return user;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Issues a new token to the user: {"success": true, "token": ...}. */
    private static JsonObject tokenBody(JsonObject user) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        if (!user.has("tokens") || !user.get("tokens").isJsonArray()) user.add("tokens", new JsonArray());
        user.getAsJsonArray("tokens").add(token.toString());
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("token", token.toString());
        return body;
    }
}

// Pet routes of the stand-in server: the signed-in user's pets ("pets" records with a user_id),
// registration with photo and signature, changes and removal.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class PetsRoutes {
    private PetsRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/pets", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Not signed in");
            JsonArray pets = new JsonArray();
            for (JsonElement e : server.list("pets")) {
                if (owner(e.getAsJsonObject(), user)) pets.add(e);
            }
            return Reply.json(200, pets);
        });

        server.route("POST", "api/pets", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Not signed in");
            JsonObject body = request.json();
            // A registration sent again after a failure carries the same uuid: it is not added twice.
            for (JsonElement e : server.list("pets")) {
                if (body.get("uuid").equals(e.getAsJsonObject().get("uuid"))) return Reply.json(200, success());
            }
            rename(body, "other_species", "other_text");
            rename(body, "has_emergency_contact", "has_emergency_medical_contact");
            JsonObject pet = new JsonObject();
            pet.addProperty("id", server.newId("pets", "p"));
            pet.addProperty("user_id", StandInServer.string(user, "id"));
            pet.addProperty("registration_status", "Pending approval");
            apply(pet, body, "image_data");
            server.list("pets").add(pet);
            return Reply.json(201, success());
        });

        server.route("PUT", "api/pets/{id}", request -> {
            JsonObject pet = ownPet(server, request);
            if (pet == null) return Reply.error(404, "No such pet");
            JsonObject body = request.json();
            body.remove("id");
            apply(pet, body, "image_path");
            return Reply.json(200, success());
        });

        server.route("DELETE", "api/pets/{id}", request -> {
            JsonObject pet = ownPet(server, request);
            if (pet == null) return Reply.error(404, "No such pet");
            server.list("pets").remove(pet);
            return Reply.json(200, success());
        });
    }

    private static boolean owner(JsonObject pet, JsonObject user) {
        return StandInServer.string(user, "id").equals(StandInServer.string(pet, "user_id"));
    }

    private static JsonObject ownPet(StandInServer server, StandInServer.Request request) {
        JsonObject user = request.currentUser();
        JsonObject pet = server.find("pets", request.param("id"));
        return user != null && pet != null && owner(pet, user) ? pet : null;
    }

    private static void rename(JsonObject body, String from, String to) {
        if (body.has(from)) body.add(to, body.remove(from));
    }

    /** Copies the fields; the base64 photo under photoKey becomes the pet's photo_url. */
    private static void apply(JsonObject pet, JsonObject body, String photoKey) {
        JsonElement photo = body.remove(photoKey);
        for (Map.Entry<String, JsonElement> field : body.entrySet()) pet.add(field.getKey(), field.getValue());
        if (photo != null && !photo.isJsonNull()) {
            pet.addProperty("photo_url", "data:image/jpeg;base64," + photo.getAsString().replaceAll("\\s", ""));
        }
    }

    private static JsonObject success() {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return body;
    }
}

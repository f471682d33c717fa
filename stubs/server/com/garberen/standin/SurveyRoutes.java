// Survey routes of the stand-in server: a survey of the "surveys" collection, and the answers a
// user submits, kept on the survey record in its "submissions" list.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class SurveyRoutes {
    private SurveyRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/surveys/{id}", request -> {
            if (request.currentUser() == null) return Reply.error(401, "Unauthorized");
            JsonObject survey = server.find("surveys", request.param("id"));
            if (survey == null) return Reply.error(404, "Survey not found");
            JsonObject shown = survey.deepCopy();
            shown.remove("submissions");
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            body.add("survey", shown);
            return Reply.json(200, body);
        });

        server.route("POST", "api/surveys/{id}/submit", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject survey = server.find("surveys", request.param("id"));
            if (survey == null) return Reply.error(404, "Survey not found");
            JsonObject submission = new JsonObject();
            submission.addProperty("user_id", StandInServer.string(user, "id"));
            submission.add("answers", request.json().get("answers"));
            if (!survey.has("submissions")) survey.add("submissions", new JsonArray());
            survey.getAsJsonArray("submissions").add(submission);
            // The user's home card offered this survey; once answered it is no longer offered.
            if (user.has("survey_card") && user.get("survey_card").isJsonObject()
                    && request.param("id").equals(StandInServer.string(user.getAsJsonObject("survey_card"), "id"))) {
                user.remove("survey_card");
            }
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            return Reply.json(200, body);
        });
    }
}

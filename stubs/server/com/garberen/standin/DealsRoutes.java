// Market routes of the stand-in server: the deals with their categories, and a deal's redemption
// instructions page (shown in the app's WebView), both from the store's "deals" and
// "deal_categories".
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonObject;

final class DealsRoutes {
    private DealsRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "api/deals", request -> {
            if (request.currentUser() == null) return Reply.error(401, "Unauthorized");
            JsonObject body = new JsonObject();
            body.add("deals", server.list("deals").deepCopy());
            body.add("categories", server.list("deal_categories").deepCopy());
            return Reply.json(200, body);
        });

        server.route("GET", "api/deals/{id}/redeem_webview.html", request -> {
            if (request.currentUser() == null) return Reply.html(401, "<html><body>Please sign in.</body></html>");
            JsonObject deal = server.find("deals", request.param("id"));
            if (deal == null) return Reply.html(404, "<html><body>No such deal.</body></html>");
            String instructions = StandInServer.string(deal, "redemption_instructions");
            return Reply.html(200, "<html><body><h2>" + StandInServer.string(deal, "title") + "</h2>"
                    + (instructions == null ? "" : instructions) + "</body></html>");
        });
    }
}

// Pages of the stand-in server that the app's WebViews load under the base URL: the Airbnb calendar
// and its access-denied page (by the token header), the Airbnb pages ("airbnb_pages") that airbnb
// tiles may lead to, and the rent payment page that the user's ClickPay redirect URL leads to (by
// the auth_token parameter), paid through the billing stand-in.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class TilesRoutes {
    private static final String REAUTH = "<p><a href=\"exampleapp-building://airbnb_reauth\">Connect your Airbnb account</a></p>";

    private TilesRoutes() {
    }

    /** Makes the record's URL field, when relative, relative to the base URL. */
    private static void onBaseUrl(StandInServer server, JsonObject record, String field) {
        String url = StandInServer.string(record, field);
        if (url != null && !url.isEmpty() && !url.contains("://")) record.addProperty(field, server.baseUrl() + url);
    }

    static void register(StandInServer server) {
        // The backend serves the payment page on its own host: a relative redirect URL in the data
        // is taken as relative to the base URL.
        for (JsonElement e : server.list("users")) onBaseUrl(server, e.getAsJsonObject(), "clickpay_redirect_url");
        // Likewise for the page an airbnb tile leads to.
        for (JsonElement b : server.list("buildings")) {
            if (!b.getAsJsonObject().has("tiles")) continue;
            for (JsonElement t : b.getAsJsonObject().getAsJsonArray("tiles")) {
                if ("airbnb".equals(StandInServer.string(t.getAsJsonObject(), "type"))) onBaseUrl(server, t.getAsJsonObject(), "content");
            }
        }

        // A user without "airbnb_calendar" has not connected Airbnb yet: the page asks to.
        server.route("GET", "api/airbnb/calendar", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.html(401, page("<p>Please sign in again.</p>"));
            if (!user.has("airbnb_calendar")) return Reply.html(200, page(REAUTH));
            StringBuilder list = new StringBuilder("<ul>");
            for (JsonElement e : user.getAsJsonArray("airbnb_calendar")) {
                JsonObject stay = e.getAsJsonObject();
                list.append("<li>").append(StandInServer.string(stay, "guest")).append(": ")
                        .append(StandInServer.string(stay, "check_in")).append(" to ")
                        .append(StandInServer.string(stay, "check_out")).append("</li>");
            }
            return Reply.html(200, page(list.append("</ul>").toString()));
        });

        server.route("GET", "api/airbnb/access_denied", request -> Reply.html(request.currentUser() == null ? 401 : 200,
                page("<p>Airbnb access was denied.</p>" + REAUTH)));

        // Opened without the token header, as a plain page.
        server.route("GET", "api/airbnb/pages/{id}", request -> {
            JsonObject stored = server.find("airbnb_pages", request.param("id"));
            if (stored == null) return Reply.html(404, page("<p>No such page.</p>"));
            return Reply.html(200, page("<h2>" + StandInServer.string(stored, "title") + "</h2>" + StandInServer.string(stored, "body")));
        });

        server.route("GET", "api/payments/clickpay", request -> {
            String token = request.query("auth_token");
            return paymentPage(server.userByToken(token), token, null);
        });

        server.route("POST", "api/payments/clickpay", request -> {
            String token = request.form("auth_token");
            JsonObject user = server.userByToken(token);
            if (user == null || !user.has("rent_due_cents")) return paymentPage(user, token, null);
            Billing.Charge charge = server.billing().charge(StandInServer.string(user, "id"),
                    user.get("rent_due_cents").getAsLong(), "Rent");
            if (charge.paid) user.addProperty("rent_due_cents", 0);
            return paymentPage(user, token, charge.paid ? "Payment received." : Billing.DECLINED);
        });
    }

    /** The user's rent due ("rent_due_cents") with a form paying it, after the message if any. */
    private static Reply paymentPage(JsonObject user, String token, String message) {
        if (user == null) return Reply.html(401, page("<p>Your session has expired.</p>"));
        long due = user.has("rent_due_cents") ? user.get("rent_due_cents").getAsLong() : 0;
        String body = (message == null ? "" : "<p>" + message + "</p>")
                + String.format("<p>Rent due for %s: $%d.%02d</p>", StandInServer.string(user, "name"), due / 100, due % 100);
        if (due > 0) {
            body += "<form method=\"post\"><input type=\"hidden\" name=\"auth_token\" value=\""
                    + token + "\"><button>Pay</button></form>";
        }
        return Reply.html(200, page(body));
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><body>" + body + "</body></html>";
    }
}

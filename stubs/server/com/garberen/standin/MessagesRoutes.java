// Bulletin and message routes of the stand-in server. "community_posts" holds the posts ({id, user_id,
// subject, description, image_url, created_at as shown}), each shown to the users of its author's
// building. "message_threads" holds the threads ({id, user_ids, subject, messagable_type, messagable,
// can_reply, created_at, unread_by, messages: [{body, created_at, user_id}]}): a user sees the threads
// whose user_ids hold them, and a message leaves the thread unread, counted in "unread_count", for
// the thread's other users until they open it or mark it read. Deleting a thread takes the user out
// of its user_ids.
package com.garberen.standin;

import com.garberen.standin.StandInServer.Reply;
import com.garberen.standin.StandInServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

final class MessagesRoutes {
    private MessagesRoutes() {
    }

    static void register(StandInServer server) {
        // ?mine=true gives the user's own posts only; newest first.
        server.route("GET", "api/community_posts", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonArray posts = new JsonArray();
            for (JsonElement e : server.list("community_posts")) {
                JsonObject post = e.getAsJsonObject();
                JsonObject author = server.find("users", StandInServer.string(post, "user_id"));
                boolean own = post.get("user_id").equals(user.get("id"));
                if (author == null || !Objects.equals(author.get("building_id"), user.get("building_id"))) continue;
                if ("true".equals(request.query("mine")) && !own) continue;
                JsonObject shown = post.deepCopy();
                shown.add("from_name", author.get("name"));
                shown.add("avatar_url", author.get("avatar_url"));
                shown.addProperty("has_image", StandInServer.string(post, "image_url") != null);
                shown.addProperty("is_own_post", own);
                JsonObject thread = postThread(server, post, user);
                shown.add("conversation", thread == null ? null : thread.get("id"));
                posts.add(shown);
            }
            JsonArray newestFirst = new JsonArray();
            for (int i = posts.size() - 1; i >= 0; i--) newestFirst.add(posts.get(i));
            return Reply.json(200, wrap("community_posts", newestFirst));
        });

        server.route("POST", "api/community_posts", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            String subject = text(request, "subject");
            String description = text(request, "description");
            if (subject == null || description == null) return Reply.error(422, "A post needs a subject and a description");
            JsonObject post = new JsonObject();
            post.addProperty("id", server.newId("community_posts", "cp"));
            post.add("user_id", user.get("id"));
            post.addProperty("subject", subject);
            post.addProperty("description", description);
            post.add("image_url", null);
            post.addProperty("created_at", new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date()));
            server.list("community_posts").add(post);
            return Reply.json(201, wrap("community_post", post));
        });

        server.route("DELETE", "api/community_posts/{id}", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject post = server.find("community_posts", request.param("id"));
            if (post == null) return Reply.error(404, "No such post");
            if (!post.get("user_id").equals(user.get("id"))) return Reply.error(403, "Only its author can delete a post");
            server.list("community_posts").remove(post);
            return Reply.json(200, wrap("success", new JsonPrimitive(true)));
        });

        // A message to a post's author goes into the user's thread about the post, started on the first one.
        server.route("POST", "api/community_posts/{id}/messages", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject post = server.find("community_posts", request.param("id"));
            if (post == null) return Reply.error(404, "No such post");
            String body = text(request, "body");
            if (body == null) return Reply.error(422, "Write a message first");
            JsonObject thread = postThread(server, post, user);
            if (thread == null) {
                JsonObject messagable = post.deepCopy();
                messagable.addProperty("type", "CommunityPost");
                thread = newThread(server, user, StandInServer.string(post, "subject"), messagable);
                thread.getAsJsonArray("user_ids").add(post.get("user_id"));
            }
            addMessage(server, thread, user, body);
            return Reply.json(200, wrap("message_thread", shown(thread, user)));
        });

        // The request is one of the user's "maintenance_requests"; its thread's id goes to its "message_id".
        server.route("POST", "api/maintenance_requests/{id}/messages", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject maintenance = null;
            for (JsonElement e : user.has("maintenance_requests") ? user.getAsJsonArray("maintenance_requests") : new JsonArray()) {
                if (request.param("id").equals(StandInServer.string(e.getAsJsonObject(), "id"))) maintenance = e.getAsJsonObject();
            }
            if (maintenance == null) return Reply.error(404, "No such maintenance request");
            String body = text(request, "body");
            if (body == null) return Reply.error(422, "Write a message first");
            JsonObject thread = server.find("message_threads", StandInServer.string(maintenance, "message_id"));
            if (thread == null) {
                JsonObject messagable = maintenance.deepCopy();
                messagable.addProperty("type", "MaintenanceRequest");
                if (!messagable.has("status")) messagable.addProperty("status", "new");
                thread = newThread(server, user, StandInServer.string(maintenance, "summary"), messagable);
                maintenance.add("message_id", thread.get("id"));
            }
            addMessage(server, thread, user, body);
            return Reply.json(200, wrap("message_thread", shown(thread, user)));
        });

        // Newest first.
        server.route("GET", "api/message_threads", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonArray threads = new JsonArray();
            JsonArray all = server.list("message_threads");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject thread = all.get(i).getAsJsonObject();
                if (thread.getAsJsonArray("user_ids").contains(user.get("id"))) threads.add(shown(thread, user));
            }
            return Reply.json(200, wrap("message_threads", threads));
        });

        // Opening a thread reads it: it leaves the user's unread ones.
        server.route("GET", "api/message_threads/{id}", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject thread = thread(server, request, user);
            if (thread == null) return Reply.error(404, "No such conversation");
            JsonObject shown = shown(thread, user);
            read(thread, user);
            return Reply.json(200, wrap("message_thread", shown));
        });

        server.route("POST", "api/message_threads/{id}/read", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject thread = thread(server, request, user);
            if (thread == null) return Reply.error(404, "No such conversation");
            read(thread, user);
            return Reply.json(200, wrap("message_thread", shown(thread, user)));
        });

        server.route("DELETE", "api/message_threads/{id}", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject thread = thread(server, request, user);
            if (thread == null) return Reply.error(404, "No such conversation");
            read(thread, user);
            thread.getAsJsonArray("user_ids").remove(user.get("id"));
            return Reply.json(200, wrap("success", new JsonPrimitive(true)));
        });

        server.route("POST", "api/message_threads/{id}/messages", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            JsonObject thread = thread(server, request, user);
            if (thread == null) return Reply.error(404, "No such conversation");
            if (!thread.get("can_reply").getAsBoolean()) return Reply.error(422, "This conversation takes no replies");
            String body = text(request, "body");
            if (body == null) return Reply.error(422, "Write a message first");
            JsonObject message = addMessage(server, thread, user, body);
            return Reply.json(201, wrap("message", shownMessage(message, user)));
        });

        // A new message to the management; "lease_renewal_offer_id", when sent, is kept on the thread.
        server.route("POST", "api/message_threads", request -> {
            JsonObject user = request.currentUser();
            if (user == null) return Reply.error(401, "Unauthorized");
            String subject = text(request, "subject");
            String body = text(request, "body");
            if (subject == null || body == null) return Reply.error(422, "A message needs a subject and a body");
            JsonObject thread = newThread(server, user, subject, null);
            thread.add("lease_renewal_offer_id", request.json().get("lease_renewal_offer_id"));
            addMessage(server, thread, user, body);
            return Reply.json(201, wrap("message_thread", shown(thread, user)));
        });
    }

    /** The field of the JSON body, trimmed; null when missing or blank. */
    private static String text(Request request, String name) {
        String value = StandInServer.string(request.json(), name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject body = new JsonObject();
        body.add(name, value);
        return body;
    }

    /** The thread of the path that the user takes part in, or null. */
    private static JsonObject thread(StandInServer server, Request request, JsonObject user) {
        JsonObject thread = server.find("message_threads", request.param("id"));
        return thread != null && thread.getAsJsonArray("user_ids").contains(user.get("id")) ? thread : null;
    }

    /** The user's thread about the post, or null. */
    private static JsonObject postThread(StandInServer server, JsonObject post, JsonObject user) {
        for (JsonElement e : server.list("message_threads")) {
            JsonObject thread = e.getAsJsonObject();
            JsonElement messagable = thread.get("messagable");
            if ("CommunityPost".equals(StandInServer.string(thread, "messagable_type")) && messagable != null && messagable.isJsonObject()
                    && post.get("id").equals(messagable.getAsJsonObject().get("id"))
                    && thread.getAsJsonArray("user_ids").contains(user.get("id"))) return thread;
        }
        return null;
    }

    private static JsonObject newThread(StandInServer server, JsonObject user, String subject, JsonObject messagable) {
        JsonObject thread = new JsonObject();
        thread.addProperty("id", server.newId("message_threads", "mt"));
        JsonArray users = new JsonArray();
        users.add(user.get("id"));
        thread.add("user_ids", users);
        thread.addProperty("subject", subject);
        thread.addProperty("messagable_type", messagable == null ? null : StandInServer.string(messagable, "type"));
        thread.add("messagable", messagable);
        thread.addProperty("can_reply", true);
        thread.addProperty("created_at", Instant.now().toString());
        thread.add("unread_by", new JsonArray());
        thread.add("messages", new JsonArray());
        server.list("message_threads").add(thread);
        return thread;
    }

    /** Adds the user's message; the thread turns unread for its other users. */
    private static JsonObject addMessage(StandInServer server, JsonObject thread, JsonObject user, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("body", body);
        message.addProperty("created_at", Instant.now().toString());
        message.add("user_id", user.get("id"));
        thread.getAsJsonArray("messages").add(message);
        for (JsonElement id : thread.getAsJsonArray("user_ids")) {
            JsonObject other = server.find("users", id.getAsString());
            if (!id.equals(user.get("id")) && other != null && !unreadBy(thread).contains(id)) {
                unreadBy(thread).add(id);
                count(other, 1);
            }
        }
        return message;
    }

    /** The thread leaves the user's unread ones, and their count drops with it. */
    private static void read(JsonObject thread, JsonObject user) {
        if (unreadBy(thread).remove(user.get("id"))) count(user, -1);
    }

    private static JsonArray unreadBy(JsonObject thread) {
        if (!thread.has("unread_by")) thread.add("unread_by", new JsonArray());
        return thread.getAsJsonArray("unread_by");
    }

    private static void count(JsonObject user, int change) {
        int count = user.has("unread_count") ? user.get("unread_count").getAsInt() : 0;
        user.addProperty("unread_count", Math.max(0, count + change));
    }

    /** The thread as the user sees it: read or not, whose messages are theirs, the latest one and how many. */
    private static JsonObject shown(JsonObject thread, JsonObject user) {
        JsonObject shown = thread.deepCopy();
        shown.addProperty("is_read", !unreadBy(thread).contains(user.get("id")));
        JsonArray messages = new JsonArray();
        for (JsonElement e : thread.getAsJsonArray("messages")) messages.add(shownMessage(e.getAsJsonObject(), user));
        shown.add("messages", messages);
        shown.addProperty("message_count", messages.size());
        shown.add("latest_message", messages.size() == 0 ? null : messages.get(messages.size() - 1).getAsJsonObject().get("body"));
        return shown;
    }

    private static JsonObject shownMessage(JsonObject message, JsonObject user) {
        JsonObject shown = message.deepCopy();
        shown.addProperty("is_from_me", message.get("user_id").equals(user.get("id")));
        return shown;
    }
}

/*
 * Stand-in for the app's ADMService: users and their sign-in tokens, profiles, shared records with
 * likes and clicks, and the paged record lists. Every reply is JSON with HTTP 200; "code" tells
 * success (the codes of the app's ServerResponseCode), "message" tells a failure.
 */
package com.syririo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AdmService extends StandInServer.Handler {
    private final Map<String, JsonObject> users = new HashMap<>();   // by userId
    private final Map<String, String> tokens = new HashMap<>();      // 8dudeToken -> userId
    private final List<JsonObject> records = new ArrayList<>();
    private final Map<String, Set<String>> likers = new HashMap<>(); // recordId -> userIds

    @Override
    synchronized void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/ADMService/".length());
        boolean post = "POST".equals(ex.getRequestMethod());
        JsonObject reply;
        if (path.startsWith("recordlist/")) {
            reply = recordList(path.substring("recordlist/".length()), query(ex));
        } else if (path.equals("userprofile/v2") && !post) {
            reply = profileGet(query(ex).get("8dudeToken"));
        } else if (!post) {
            reply = failure("Unknown request " + path);
        } else {
            JsonObject in = jsonBody(ex);
            switch (path) {
            case "registeruser": reply = register(in); break;
            case "signoutuser": reply = signOut(in); break;
            case "userprofile/v2": reply = profilePost(in); break;
            case "record": reply = record(in); break;
            case "record/like": reply = like(in); break;
            case "record/click": reply = click(in); break;
            default: reply = failure("Unknown request " + path);
            }
        }
        sendJson(ex, 200, reply);
    }

    private static JsonObject failure(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", "400");
        json.addProperty("message", message);
        return json;
    }

    private static String str(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private JsonObject findUser(String regType, String field, String value) {
        for (JsonObject user : users.values()) {
            if (str(user, "regType").equals(regType) && str(user, field).equals(value)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject userOfToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    /** The whole user as the app stores it for its login token, with the reply code. */
    private static JsonObject userReply(JsonObject user, String code) {
        JsonObject reply = user.deepCopy();
        reply.remove("password");
        reply.addProperty("code", code);
        return reply;
    }

    private JsonObject signIn(JsonObject user, String code) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(user, "userId"));
        user.addProperty("8dudeToken", token);
        return userReply(user, code);
    }

    private JsonObject newUser(String regType, String email, String regName, String gender) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", String.valueOf(users.size() + 1));
        user.addProperty("regType", regType);
        user.addProperty("email", email);
        user.addProperty("regName", regName);
        user.addProperty("gender", gender);
        user.addProperty("subscribed", false);
        user.addProperty("subscriptionAccount", "");
        users.put(str(user, "userId"), user);
        return user;
    }

    private JsonObject register(JsonObject in) {
        String action = str(in, "action");
        String regType = str(in, "regType");
        String email = str(in, "email");
        if (action.equals("signUp")) {
            if (email.isEmpty() || str(in, "password").isEmpty()) {
                return failure("Email and password are needed");
            }
            if (findUser(regType, "email", email) != null) {
                return failure("This email is already registered");
            }
            JsonObject user = newUser(regType, email, str(in, "regName"), str(in, "gender"));
            user.addProperty("password", str(in, "password"));
            return signIn(user, "130");
        }
        if (action.equals("signIn")) {
            JsonObject user = findUser(regType, "email", email);
            if (user == null || !str(user, "password").equals(str(in, "password"))) {
                return failure("Wrong email or password");
            }
            return signIn(user, "140");
        }
        // sign-in through another service: its token names the account (Weibo: its uid)
        String token = str(in, regType + "Token");
        if (token.isEmpty()) {
            return failure("No " + regType + " sign-in token");
        }
        String id = in.has("uid") ? str(in, "uid") : token;
        JsonObject user = findUser(regType, "thirdPartyId", id);
        boolean created = user == null;
        if (created) {
            user = newUser(regType, id + "@" + regType + ".example", "", ""); // the app needs an email
            user.addProperty("thirdPartyId", id);
        }
        user.addProperty("thirdPartyToken", token);
        return signIn(user, created ? "130" : "140");
    }

    private JsonObject signOut(JsonObject in) {
        String userId = str(in, "userId");
        if (!users.containsKey(userId)) {
            return failure("No such user");
        }
        tokens.values().removeIf(userId::equals);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "142");
        reply.addProperty("message", "Signed out"); // the app reads it on success too
        return reply;
    }

    private JsonObject profileGet(String token) {
        JsonObject user = userOfToken(token);
        return user == null ? failure("Please sign in again") : userReply(user, "110");
    }

    private JsonObject profilePost(JsonObject in) {
        JsonObject user = userOfToken(str(in, "8dudeToken"));
        if (user == null) {
            return failure("Please sign in again");
        }
        for (Map.Entry<String, JsonElement> field : in.entrySet()) {
            if (!field.getKey().equals("8dudeToken") && !field.getKey().equals("userId")) {
                user.add(field.getKey(), field.getValue());
            }
        }
        return userReply(user, "120");
    }

    private JsonObject findRecord(String recordId) {
        for (JsonObject record : records) {
            if (str(record, "recordId").equals(recordId)) {
                return record;
            }
        }
        return null;
    }

    private JsonObject record(JsonObject in) {
        JsonObject user = userOfToken(str(in, "8dudeToken"));
        if (user == null) {
            return failure("Please sign in again");
        }
        long now = System.currentTimeMillis();
        JsonObject record = new JsonObject();
        record.addProperty("recordId", String.valueOf(records.size() + 1));
        for (String field : new String[] {"songId", "songName", "score", "url", "latitude", "longitude"}) {
            record.addProperty(field, str(in, field));
        }
        record.addProperty("userId", str(user, "userId"));
        record.addProperty("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now)));
        record.addProperty("timeStamp", String.valueOf(now));
        record.addProperty("like", 0);
        record.addProperty("click", 0);
        records.add(record);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "147");
        reply.addProperty("recordId", str(record, "recordId"));
        return reply;
    }

    private JsonObject like(JsonObject in) {
        JsonObject user = userOfToken(str(in, "8dudeToken"));
        JsonObject record = findRecord(str(in, "recordId"));
        if (user == null || record == null) {
            return failure(user == null ? "Please sign in again" : "No such record");
        }
        JsonObject reply = new JsonObject();
        if (likers.computeIfAbsent(str(record, "recordId"), k -> new HashSet<>()).add(str(user, "userId"))) {
            record.addProperty("like", record.get("like").getAsInt() + 1);
            reply.addProperty("code", "153");
        } else {
            reply.addProperty("code", "155");
        }
        reply.addProperty("like", str(record, "like"));
        return reply;
    }

    private JsonObject click(JsonObject in) {
        JsonObject record = findRecord(str(in, "recordId"));
        if (record == null) {
            return failure("No such record");
        }
        record.addProperty("click", record.get("click").getAsInt() + 1);
        JsonObject reply = new JsonObject();
        reply.addProperty("click", str(record, "click"));
        return reply;
    }

    /**
     * recordlist/time|click|like|user: newest first, or most clicked / liked first; a page starts
     * after the record lastRecordId (the last one the app holds).
     */
    private JsonObject recordList(String order, Map<String, String> q) {
        Comparator<JsonObject> newest = Comparator.comparing(r -> -Integer.parseInt(str(r, "recordId")));
        List<JsonObject> list = new ArrayList<>(records);
        switch (order) {
        case "time": break;
        case "click":
        case "like": newest = Comparator.<JsonObject>comparingInt(r -> -r.get(order).getAsInt()).thenComparing(newest); break;
        case "user": list.removeIf(r -> !str(r, "userId").equals(q.get("userId"))); break;
        default: return failure("Unknown list " + order);
        }
        list.sort(newest);
        int from = 0;
        if (q.containsKey("lastRecordId")) {
            JsonObject last = findRecord(q.get("lastRecordId"));
            from = last == null ? list.size() : list.indexOf(last) + 1;
        }
        int to = Math.min(list.size(), from + Integer.parseInt(q.getOrDefault("number", "30")));
        JsonArray page = new JsonArray();
        for (JsonObject record : list.subList(Math.min(from, to), to)) {
            JsonObject item = record.deepCopy();
            JsonObject user = users.get(str(record, "userId"));
            item.addProperty("regName", str(user, "regName"));
            item.addProperty("headImageUrl", str(user, "headImageUrl"));
            item.addProperty("like", str(record, "like"));
            item.addProperty("click", str(record, "click"));
            page.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "149");
        reply.addProperty("curCount", page.size());
        reply.addProperty("hasMore", to < list.size());
        reply.add("rstArray", page);
        return reply;
    }
}

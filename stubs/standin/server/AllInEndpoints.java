// Stands in for the game's server: the AllIn SDK endpoints (login check, version check, switches, user info, status).
package standin.server;

/*
 * Paths after the base URL, as Constant builds them:
 *   POST /allin/login?platform=&app_id=        getLoginUrl()        body: the channel extension JSON
 *   GET  /allin/version?app_id=                getAppVersionUrl()
 *   GET  /allin/apk                            the version answer's download_url
 *   GET  /allin/config?app_id=&device_id=      getConfigUrl()       ConfigManager
 *   GET  /allin/user/info?app_id=&game_id=&game_token=  getUserInfoUrl()  UserInfoManager
 *   GET  /allin/user/status?app_id=[&type=]    getUserStatusUrl()   ActionTask; served by ExtrasEndpoints on userStatus
 *   GET  /allin/feedback?game_user_id=&game_id=&app_id=  getFeedbackUrl()  the feedback page (HTML form)
 *   POST /allin/feedback                       the page's form: app_id, game_id, game_user_id, content
 *   POST /allin/feedback/user                  getFeedbackUserUrl() UserLoginTaskManager; JSON or form body
 *                                              with app_id, game_id, game_user_id
 *   POST /allin/log/upload                     getLogUploadUrl()    UploadLogActionProcesser; JSON with app_id, log
 * Answers (HTTP 200):
 *   login:   {"result":1,"game_id","game_token","token_sign","open_id","error_msg":""}; refused:
 *            {"result":2|3|4,"error_msg":"..."} (2 bad request, 3 unknown app/platform, 4 account refused)
 *   version: {"result":1,"package","latest_version_code","latest_version_name","description","force_update",
 *            "download_url","file_size","checksum"}; latest_version_code 0 by default = no update
 *   config:  {"result":1[,"global_id" made from app_id and device_id],"ab_test":bool,"feedback":bool
 *            [,"ad":{...} from the data key config.ad]}
 *   user:    {"result":1,"user":{"game_id","name","avatar","age","real_status","platform"}}; unknown token: result 2
 *   status:  {"result":1,"interval":ms,"actions":{"addiction":{"anonymous","canClose","message","status"}}}
 *   feedback, feedback user, log upload: {"result":1}; unknown game id / app id: result 2 / 3
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AllInEndpoints {

    /** Game accounts signed in since start, by game_id. */
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    private AllInEndpoints() {
    }

    static void register() {
        StandInServer.register("/allin/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, login(StandInServer.query(exchange), StandInServer.body(exchange)));
            }
        });
        StandInServer.register("/allin/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, version(StandInServer.query(exchange)));
            }
        });
        StandInServer.register("/allin/apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                StandInServer.replyBytes(exchange, 200, apk());
            }
        });
        StandInServer.register("/allin/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, config(StandInServer.query(exchange)));
            }
        });
        StandInServer.register("/allin/user/info", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, userInfo(StandInServer.query(exchange)));
            }
        });
        StandInServer.register("/allin/feedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandInServer.query(exchange);
                if ("POST".equals(exchange.getRequestMethod())) {
                    params.putAll(fields(StandInServer.body(exchange)));
                    StandInServer.reply(exchange, 200, feedbackUser(params));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                StandInServer.replyBytes(exchange, 200, feedbackPage(params).getBytes(StandardCharsets.UTF_8));
            }
        });
        StandInServer.register("/allin/feedback/user", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandInServer.query(exchange);
                params.putAll(fields(StandInServer.body(exchange)));
                StandInServer.reply(exchange, 200, feedbackUser(params));
            }
        });
        StandInServer.register("/allin/log/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = fields(StandInServer.body(exchange));
                boolean known = accepts(StandInServer.data().getProperty("app_id"), fields.get("app_id"));
                StandInServer.reply(exchange, 200, known ? "{\"result\":1}" : refusal(3, "unknown app_id"));
            }
        });
    }

    /** Checks the channel's sign-in as the game's server would and answers the game account. */
    static String login(Map<String, String> query, String body) {
        Properties data = StandInServer.data();
        String appId = query.get("app_id");
        String platform = query.get("platform");
        if (isEmpty(appId) || isEmpty(platform)) {
            return refusal(2, "app_id and platform are required");
        }
        if (!accepts(data.getProperty("app_id"), appId) || !accepts(data.getProperty("platforms"), platform)) {
            return refusal(3, "unknown app_id or platform");
        }
        JsonObject ext;
        try {
            ext = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return refusal(2, "body is no JSON object");
        }
        String ssoid = text(ext, "ssoid");
        String token = text(ext, "token");
        if (isEmpty(ssoid) || isEmpty(token)) {
            return refusal(2, "token and ssoid are required");
        }
        if (Arrays.asList(data.getProperty("refused_ssoids", "").split(",")).contains(ssoid)) {
            return refusal(4, "account refused");
        }
        String gameId = "g" + md5(platform + ":" + ssoid).substring(0, 15);
        String gameToken = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.addProperty("game_id", gameId);
        session.addProperty("game_token", gameToken);
        session.addProperty("name", text(ext, "userName"));
        session.addProperty("avatar", "");
        session.addProperty("age", ext.has("age") ? ext.get("age").getAsInt() : 0);
        session.addProperty("real_status", ext.has("realStatus") ? ext.get("realStatus").getAsInt() : 0);
        session.addProperty("platform", platform);
        sessions.put(gameId, session);

        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.addProperty("game_id", gameId);
        answer.addProperty("game_token", gameToken);
        answer.addProperty("token_sign", md5(gameId + gameToken + data.getProperty("token_secret", "")));
        answer.addProperty("open_id", platform + "_" + ssoid);
        answer.addProperty("error_msg", "");
        return answer.toString();
    }

    static String version(Map<String, String> query) {
        Properties data = StandInServer.data();
        if (!accepts(data.getProperty("app_id"), query.get("app_id"))) {
            return refusal(3, "unknown app_id");
        }
        byte[] apk = apk();
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.addProperty("package", data.getProperty("upgrade.package", ""));
        answer.addProperty("latest_version_code", Integer.parseInt(data.getProperty("upgrade.latest_version_code", "0")));
        answer.addProperty("latest_version_name", data.getProperty("upgrade.latest_version_name", ""));
        answer.addProperty("description", data.getProperty("upgrade.description", ""));
        answer.addProperty("force_update", Boolean.parseBoolean(data.getProperty("upgrade.force_update")));
        answer.addProperty("download_url", StandInServer.baseUrl() + "/allin/apk");
        answer.addProperty("file_size", apk.length);
        answer.addProperty("checksum", md5(apk));
        return answer.toString();
    }

    /** The file upgrade.apk_file of the data directory, or, without one, a few bytes naming the version. */
    static byte[] apk() {
        Properties data = StandInServer.data();
        String name = data.getProperty("upgrade.apk_file", "");
        File file = new File(StandInServer.dataDir(), name);
        try {
            if (!name.isEmpty() && file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        } catch (IOException e) {
            // answered below
        }
        return ("stand-in apk " + data.getProperty("upgrade.package", "") + " "
                + data.getProperty("upgrade.latest_version_code", "0")).getBytes(StandardCharsets.UTF_8);
    }

    static String config(Map<String, String> query) {
        Properties data = StandInServer.data();
        if (!accepts(data.getProperty("app_id"), query.get("app_id"))) {
            return refusal(3, "unknown app_id");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        String deviceId = query.get("device_id");
        if (!isEmpty(deviceId)) {
            answer.addProperty("global_id", "G" + md5(query.get("app_id") + ":" + deviceId).substring(0, 20));
        }
        answer.addProperty("ab_test", Boolean.parseBoolean(data.getProperty("config.ab_test")));
        answer.addProperty("feedback", Boolean.parseBoolean(data.getProperty("config.feedback")));
        String ad = data.getProperty("config.ad", "");
        if (!ad.isEmpty()) {
            answer.add("ad", JsonParser.parseString(ad));
        }
        return answer.toString();
    }

    static String userInfo(Map<String, String> query) {
        JsonObject session = sessions.get(String.valueOf(query.get("game_id")));
        if (session == null || !session.get("game_token").getAsString().equals(query.get("game_token"))) {
            return refusal(2, "unknown game_id or game_token");
        }
        JsonObject user = session.deepCopy();
        user.remove("game_token");
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.add("user", user);
        return answer.toString();
    }

    static String userStatus(Map<String, String> query) {
        Properties data = StandInServer.data();
        if (!accepts(data.getProperty("app_id"), query.get("app_id"))) {
            return refusal(3, "unknown app_id");
        }
        JsonObject addiction = new JsonObject();
        addiction.addProperty("anonymous", false);
        addiction.addProperty("canClose", Boolean.parseBoolean(data.getProperty("status.addiction.can_close", "true")));
        addiction.addProperty("message", data.getProperty("status.addiction.message", ""));
        addiction.addProperty("status", Integer.parseInt(data.getProperty("status.addiction.status", "0")));
        JsonObject actions = new JsonObject();
        actions.add("addiction", addiction);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.addProperty("interval", Long.parseLong(data.getProperty("status.interval", "300000")));
        answer.add("actions", actions);
        return answer.toString();
    }

    static String feedbackUser(Map<String, String> params) {
        if (!accepts(StandInServer.data().getProperty("app_id"), params.get("app_id"))) {
            return refusal(3, "unknown app_id");
        }
        if (!sessions.containsKey(String.valueOf(params.get("game_id"))) || isEmpty(params.get("game_user_id"))) {
            return refusal(2, "unknown game_id or no game_user_id");
        }
        return "{\"result\":1}";
    }

    /** The feedback page: the user and game it was given, and a form that posts back here. */
    static String feedbackPage(Map<String, String> query) {
        StringBuilder page = new StringBuilder("<html><body><h3>Feedback</h3><p>User ")
                .append(html(query.get("game_user_id"))).append(", game ").append(html(query.get("game_id")))
                .append("</p><form method=\"post\" action=\"/allin/feedback\">");
        for (String name : new String[]{"app_id", "game_id", "game_user_id"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(html(query.get(name))).append("\">");
        }
        return page.append("<textarea name=\"content\"></textarea><button type=\"submit\">Send</button>")
                .append("</form></body></html>").toString();
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The fields of a JSON object or form body. */
    private static Map<String, String> fields(String body) {
        Map<String, String> map = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } catch (RuntimeException notJson) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException ignored) {
                        // undecodable pair: skipped
                    }
                }
            }
        }
        return map;
    }

    /** True when the configured comma list is empty (any value) or names the value. */
    private static boolean accepts(String configured, String value) {
        if (isEmpty(configured)) {
            return !isEmpty(value);
        }
        return value != null && Arrays.asList(configured.split(",")).contains(value);
    }

    private static String refusal(int result, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("error_msg", msg);
        return answer.toString();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

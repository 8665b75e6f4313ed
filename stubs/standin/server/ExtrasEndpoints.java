// Stands in for the game's server: the AllIn SDK's A/B values, user-status actions and HTTP-cost monitor uploads.
package standin.server;

/*
 * Paths after the base URL, as Constant builds them:
 *   GET  /allin/ab?app_id=[&game_id=&game_token=]  getABUrl()          ABConfigTask
 *   POST /allin/monitor                            getMonitorUrl()     MonitorUploader; JSON with monitorInfos[]
 *   GET  /allin/user/status?app_id=[&type=]        getUserStatusUrl()  ActionTask: AllInEndpoints' answer, plus
 *                                                  "upload_log":{"lines":N} while the data key status.upload_log > 0
 * Answers (HTTP 200):
 *   ab:      {"result":1,"config":<data key ab.config, e.g. {"k":{"value":"v","policy":0}}>}; a logged-in
 *            request (game_id given) gets ab.config.login instead when set; unknown app_id: result 3
 *   monitor: {"status":0} for a JSON body with a monitorInfos array, else {"status":1}
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class ExtrasEndpoints {

    /** Every monitor record received since start, oldest first. */
    private static final List<JsonObject> monitorRecords = new ArrayList<>();

    private ExtrasEndpoints() {
    }

    static void register() {
        StandInServer.register("/allin/ab", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, ab(StandInServer.query(exchange)));
            }
        });
        StandInServer.register("/allin/monitor", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, monitor(StandInServer.body(exchange)));
            }
        });
        StandInServer.register("/allin/user/status", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.reply(exchange, 200, userStatus(StandInServer.query(exchange)));
            }
        });
    }

    public static List<JsonObject> monitorRecords() {
        synchronized (monitorRecords) {
            return new ArrayList<>(monitorRecords);
        }
    }

    static String ab(Map<String, String> query) {
        Properties data = StandInServer.data();
        String appId = query.get("app_id");
        String configured = data.getProperty("app_id", "");
        if (appId == null || appId.isEmpty() || (!configured.isEmpty() && !configured.equals(appId))) {
            return "{\"result\":3,\"error_msg\":\"unknown app_id\"}";
        }
        String config = data.getProperty("ab.config", "{}");
        String login = data.getProperty("ab.config.login", "");
        if (query.containsKey("game_id") && !login.isEmpty()) {
            config = login;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.add("config", JsonParser.parseString(config));
        return answer.toString();
    }

    static String monitor(String body) {
        try {
            JsonArray infos = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("monitorInfos");
            synchronized (monitorRecords) {
                for (JsonElement info : infos) {
                    monitorRecords.add(info.getAsJsonObject());
                }
            }
            return "{\"status\":0}";
        } catch (RuntimeException e) {
            return "{\"status\":1}";
        }
    }

    static String userStatus(Map<String, String> query) {
        JsonObject answer = JsonParser.parseString(AllInEndpoints.userStatus(query)).getAsJsonObject();
        int lines = Integer.parseInt(StandInServer.data().getProperty("status.upload_log", "0"));
        if (lines > 0 && answer.has("actions")) {
            JsonObject uploadLog = new JsonObject();
            uploadLog.addProperty("lines", lines);
            answer.getAsJsonObject("actions").add("upload_log", uploadLog);
        }
        return answer.toString();
    }
}

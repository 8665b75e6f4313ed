// Stands in for the box's server: recommended tasks, the ad app's material and config, task and app status, and the files they name.
package standin.server;

/*
 * Paths after the base URL, as ServerPluginImpl builds them (query or form parameters alike):
 *   GET  /box/multi_tasks?limit=        {"result":1,"data":[{"act_id","app_id","name","package_name","download_link",
 *                                        "md5","res_type":"1","res_url","desc"}]}: the data key box.tasks, at most limit
 *   GET  /box/ad_material               {"result":1,"ad_app_info":{...},"active_status","ads":{"install_ad","active_ad",
 *                                        "activity_ad"}}: the ad app box.ad_app, its cover and video
 *   GET  /box/ad_config                 the data key box.ad_config
 *   GET  /box/activity_status?act_ids=  {"result":1,"activity_status":[{"act_id":N,"complete_status":bool}]}: done
 *                                        when N is in box.done_acts
 *   GET  /box/app_status?ad_app_id=     {"result":1,"active_status":box.ad_app.active}; another ad app: result 0
 *   POST /box/report_activity           act_id: {"result":1}
 *   GET  /box/files/NAME                NAME.apk: a small zip naming the package; .png/.jpg: a 48x48 icon; other: bytes.
 *                                        Content-Length always, a Range "bytes=N-" gets 206 from N.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class BoxEndpoints {

    private BoxEndpoints() {
    }

    static void register() {
        StandInServer.register("/box/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> params = StandInServer.query(exchange);
                for (String pair : StandInServer.body(exchange).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                if (path.startsWith("/box/files/")) {
                    file(exchange, path.substring("/box/files/".length()));
                } else if (path.equals("/box/multi_tasks")) {
                    StandInServer.reply(exchange, 200, tasks(params));
                } else if (path.equals("/box/ad_material")) {
                    StandInServer.reply(exchange, 200, material());
                } else if (path.equals("/box/ad_config")) {
                    StandInServer.reply(exchange, 200, StandInServer.data().getProperty("box.ad_config", "{}"));
                } else if (path.equals("/box/activity_status")) {
                    StandInServer.reply(exchange, 200, activityStatus(params));
                } else if (path.equals("/box/app_status")) {
                    StandInServer.reply(exchange, 200, appStatus(params));
                } else if (path.equals("/box/report_activity")) {
                    StandInServer.reply(exchange, 200, "{\"result\":1}");
                } else {
                    StandInServer.reply(exchange, 404, "{\"result\":0,\"msg\":\"no such path\"}");
                }
            }
        });
    }

    private static String files() {
        return StandInServer.baseUrl() + "/box/files/";
    }

    /** box.tasks: act_id:app_id:package:name, comma separated. */
    private static String tasks(Map<String, String> params) {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
        JsonArray data = new JsonArray();
        for (String line : list("box.tasks")) {
            String[] t = line.split(":", 4);
            if (t.length < 4 || data.size() >= limit) {
                continue;
            }
            JsonObject task = new JsonObject();
            task.addProperty("act_id", t[0]);
            task.addProperty("app_id", t[1]);
            task.addProperty("package_name", t[2]);
            task.addProperty("name", t[3]);
            task.addProperty("download_link", files() + t[2] + ".apk");
            task.addProperty("md5", md5(apk(t[2])));
            task.addProperty("res_type", "1");
            task.addProperty("res_url", files() + t[2] + ".png");
            task.addProperty("desc", "Play " + t[3]);
            data.add(task);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.add("data", data);
        return answer.toString();
    }

    /** box.ad_app: ad_app_id:package:name; one install, active and activity ad each (act ids 2001-2003). */
    private static String material() {
        String[] app = StandInServer.data().getProperty("box.ad_app", "").split(":", 3);
        if (app.length < 3) {
            return "{\"result\":0,\"msg\":\"no ad app\"}";
        }
        JsonObject info = new JsonObject();
        info.addProperty("ad_app_id", app[0]);
        info.addProperty("name", app[2]);
        info.addProperty("type", "video");
        info.addProperty("download_link", files() + app[1] + ".apk");
        info.addProperty("md5", md5(apk(app[1])));
        info.addProperty("android_package", app[1]);
        info.addProperty("download_direct", true);
        JsonObject ads = new JsonObject();
        String[] kinds = {"install_ad", "active_ad", "activity_ad"};
        for (int i = 0; i < kinds.length; i++) {
            JsonObject act = new JsonObject();
            act.addProperty("id", String.valueOf(2001 + i));
            act.addProperty("deeplink", "");
            act.addProperty("detail", "");
            act.addProperty("expire_at", "0");
            act.addProperty("exposure", false);
            act.addProperty("desc", app[2]);
            JsonObject ad = new JsonObject();
            ad.addProperty("id", String.valueOf(11 + i));
            ad.addProperty("type", "2");
            ad.addProperty("cover", files() + "cover.png");
            ad.addProperty("url", files() + "ad.mp4");
            ad.addProperty("guide_txt", "Open " + app[2]);
            ad.addProperty("width", 720);
            ad.addProperty("height", 1280);
            ad.add("activity", act);
            ads.add(kinds[i], ad);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.add("ad_app_info", info);
        answer.addProperty("active_status", Boolean.parseBoolean(StandInServer.data().getProperty("box.ad_app.active")));
        answer.addProperty("yestoday_first_active", false);
        answer.addProperty("silence_exceed", false);
        answer.add("ads", ads);
        return answer.toString();
    }

    private static String activityStatus(Map<String, String> params) {
        List<String> done = list("box.done_acts");
        JsonArray status = new JsonArray();
        String ids = params.get("act_ids");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (id.trim().matches("\\d+")) {
                JsonObject item = new JsonObject();
                item.addProperty("act_id", Long.parseLong(id.trim()));
                item.addProperty("complete_status", done.contains(id.trim()));
                status.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.add("activity_status", status);
        return answer.toString();
    }

    private static String appStatus(Map<String, String> params) {
        String appId = StandInServer.data().getProperty("box.ad_app", "").split(":")[0];
        if (!appId.equals(params.get("ad_app_id"))) {
            return "{\"result\":0,\"msg\":\"unknown ad app\"}";
        }
        return "{\"result\":1,\"active_status\":" + Boolean.parseBoolean(StandInServer.data().getProperty("box.ad_app.active")) + "}";
    }

    private static void file(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        if (name.endsWith(".apk")) {
            bytes = apk(name.substring(0, name.length() - 4));
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else if (name.endsWith(".png") || name.endsWith(".jpg")) {
            bytes = icon(name);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            bytes = ("stand-in file " + name).getBytes(StandardCharsets.UTF_8);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from < bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                StandInServer.replyBytes(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
                return;
            }
        }
        StandInServer.replyBytes(exchange, 200, bytes);
    }

    /** A small zip (an APK's container) naming the package; the same bytes for the same package. */
    static byte[] apk(String pkg) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry entry = new ZipEntry("assets/package.txt");
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(pkg.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-colour 48x48 PNG, the colour taken from the name. */
    private static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() | 0x404040;
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String> list(String key) {
        String value = StandInServer.data().getProperty(key, "").trim();
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

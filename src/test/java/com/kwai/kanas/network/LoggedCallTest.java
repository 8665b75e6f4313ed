/*
 * Tests that LoggedCall, wrapped around an OkHttp call, writes one "stat" event per request
 * against a local HttpServer, for both a blocking execute and an async enqueue. setUp binds a free
 * loopback port and answers "hello" to every path, with status 200 for /ok and 404 for any other
 * path. Each test first starts Kanas with a chosen success sample ratio, then makes calls and
 * reads the newest stat event. The second test shows that ratio 0 drops successes but still logs
 * 404s and connection failures.
 */
package com.kwai.kanas.network;

import static com.kwai.kanas.KanasTest.events;
import static com.kwai.kanas.KanasTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.kwai.kanas.Kanas;
import com.kwai.kanas.interfaces.KanasConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggedCallTest {
  private HttpServer server;
  private String base;
  private final OkHttpClient client = new OkHttpClient();
  private Application app;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, so runs do not clash over a fixed one.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "hello".getBytes("UTF-8");
      // The body is five bytes, hence "response_size: 5" below. Only the exact path /ok gets 200,
      // so /missing gets 404 with the same body.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void start(float sampleRatio) {
    // The config is rebuilt on every start, so each test sets its own ratio: 1 logs every success
    // and 0 logs none.
    Kanas.get().startWithConfig(app, KanasConfig.builder(app).apiSuccessSampleRatio(sampleRatio).build());
  }

  private Call call(String path) {
    // Every call carries request id r1, which the event must echo as request_id. A fresh wrapper
    // is built each time because an OkHttp call can run only once.
    return new LoggedCall(client.newCall(new Request.Builder().url(base + path).header("X-REQUESTID", "r1").build()));
  }

  @Test
  public void callsAreTimedAndLogged() throws Exception {
    start(1f);
    try (Response response = call("/ok").execute()) {
      assertEquals("hello", response.body().string());
    }
    String event = last(events("stat"));
    assertTrue(event, event.contains("http_code: 200") && event.contains("response_size: 5")
        && event.contains("request_id: \"r1\"") && event.contains("ratio: 1.0")
        && event.contains("url: \"" + base + "/ok\"") && event.contains("host: \"127.0.0.1\""));

    // enqueue logs before the caller's callback runs
    CountDownLatch done = new CountDownLatch(1);
    String[] seen = new String[1];
    // The clone is what gets enqueued, so the clone must still log for the 404 event to appear.
    call("/missing").clone().enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        done.countDown();
      }

      @Override
      public void onResponse(Call call, Response response) {
        // Reading the event inside onResponse proves it was written before the caller's callback
        // ran; reading it after the latch would not prove that.
        seen[0] = last(events("stat"));
        response.close();
        done.countDown();
      }
    });
    // The wait is bounded at ten seconds; false means neither callback ran.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertTrue(seen[0], seen[0].contains("http_code: 404"));
  }

  @Test
  public void successesAreSampledButFailuresAlwaysLogged() throws Exception {
    start(0f);
    // With ratio 0 the 200 response is dropped, so no stat event exists yet.
    call("/ok").execute().close();
    assertTrue(events("stat").isEmpty());
    call("/missing").execute().close();
    // A 404 is logged despite the zero ratio and reports ratio 1.0, not the configured 0.
    assertTrue(last(events("stat")).contains("ratio: 1.0"));

    // With the server stopped, the connect fails and execute throws IOException. The event then
    // carries the exception text and no 200 code.
    server.stop(0);
    try {
      call("/ok").execute();
      fail();
    } catch (IOException expected) {
      String event = last(events("stat"));
      assertTrue(event, event.contains("error_message: \"java.net.ConnectException") && !event.contains("http_code: 200"));
    }
  }
}

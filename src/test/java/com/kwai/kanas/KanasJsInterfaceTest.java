/*
 * Calls the JavaScript bridge with JSON strings and checks two things: the answer loaded back into
 * the WebView and the events logged under the Kanas tag, using KanasTest's events and last
 * helpers. Each call names a callback in its JSON, and the answer is a javascript: URL calling it
 * with result 1 on success, or 412 and an error message on bad input.
 */
package com.kwai.kanas;

import static com.kwai.kanas.KanasTest.events;
import static com.kwai.kanas.KanasTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.kwai.kanas.interfaces.KanasConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KanasJsInterfaceTest {
  /**
   * The success answer for a call whose callback is cb.
   */
  private static final String OK = "javascript:cb({\"result\":1})";

  private WebView webView;
  private KanasJsInterface js;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    Kanas.get().startWithConfig(app, KanasConfig.builder(app).build());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // loadUrl throws when called off the main thread, so a bridge that answered from its calling
    // thread would fail the test.
    webView = new WebView(activity) {
      @Override
      public void loadUrl(String url) {
        // As on a device: a WebView takes calls on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
          throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
        }
        super.loadUrl(url);
      }
    };
    js = new KanasJsInterface(webView);
  }

  /**
   * Runs the work queued on the main looper, where answers are posted, then returns the last
   * loaded URL; nothing resets it, so a call that loads nothing leaves the previous answer in
   * place.
   */
  private String answer() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastLoadedUrl();
  }

  @Test
  public void callsLogTheirEventsAndAnswerOne() throws Exception {
    js.addTask("{\"action\":\"buy\",\"taskType\":2,\"content\":\"x\",\"callback\":\"cb\"}");
    assertEquals(OK, answer());
    assertTrue(last(events("task")).contains("action=buy"));
    assertTrue(last(events("task")).contains("type=2"));

    // The bridge calls arrive on a thread of their own; the answer still reaches the page.
    Thread bridge = new Thread(() -> js.setCurrentPage("{\"page\":\"web\",\"pageParams\":\"p\",\"callback\":\"onPage\"}"));
    bridge.start();
    // join first, so the bridge thread's post is queued before answer() idles the looper.
    bridge.join();
    assertEquals("javascript:onPage({\"result\":1})", answer());
    assertEquals("web", Kanas.get().getCurrentPage().name);
    // A page set through the bridge gets pageType 2, while KanasTest shows activity pages logged
    // with type=1.
    assertEquals(2, Kanas.get().getCurrentPage().pageType);
    assertTrue(last(events("page_show")).contains("name=web identity=web type=2 params=p"));

    js.showElement("{\"action\":\"banner\",\"callback\":\"cb\"}");
    assertEquals(OK, answer());
    assertTrue(last(events("element_show")).contains("action=banner"));
  }

  @Test
  public void malformedCallsAnswer412() {
    js.addTask("{\"taskType\":2,\"callback\":\"cb\"}");
    String answer = answer();
    // With no action, the builder's null check message reaches the page in error_msg.
    assertTrue(answer, answer.startsWith("javascript:cb({\"result\":412,\"error_msg\":\"java.lang.NullPointerException: Null action"));
    js.setCurrentPage("{\"status\":1,\"callback\":\"cb2\"}");
    assertTrue(answer().startsWith("javascript:cb2({\"result\":412,"));
    // Neither rejected call logged a task event.
    assertTrue(events("task").isEmpty());

    // Unreadable JSON names no callback to answer, and throws nothing back to the page.
    js.showElement("{not json");
    js.showElement("null");
    // The answer is still the earlier cb2 one, which shows neither unreadable call loaded a new
    // URL.
    assertTrue(answer().startsWith("javascript:cb2({\"result\":412,"));
  }
}

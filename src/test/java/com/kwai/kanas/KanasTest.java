/*
 * Exercises Kanas's tracking of pages, launches, sessions, app usage, Wi-Fi and the page overlay
 * through Robolectric activities. Time moves on two clocks: the main looper, advanced by idle(),
 * and a TestScheduler installed as RxJava's computation scheduler, advanced by advanceTimeBy. IO
 * work runs on the trampoline scheduler, so it finishes within the call that starts it. Every
 * check reads what Kanas logged under its tag through events and last, which KanasJsInterfaceTest
 * also imports. The app-usage snapshot lives in the KanasSharedPreference file, which the tests
 * seed or read directly.
 */
package com.kwai.kanas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.protobuf.log.stat.nano.ClientStat;
import com.kwai.kanas.base.R;
import com.kwai.kanas.debug.PageInfoView;
import com.kwai.kanas.device.WifiStatReporter;
import com.kwai.kanas.interfaces.KanasConfig;
import com.kwai.kanas.interfaces.Page;
import com.kwai.kanas.interfaces.PageTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KanasTest {
  /**
   * Plain activities whose class names show up as page names in the logged events.
   */
  public static class FirstActivity extends Activity {
  }

  public static class SecondActivity extends Activity {
  }

  /**
   * Switches auto page views off in onCreate, before the activity reaches the point where a page
   * would be shown.
   */
  public static class ManualPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Kanas.get().disableAutoPageView();
    }
  }

  /**
   * setUp sends computation work here, so periodic tasks fire only when a test advances this
   * scheduler.
   */
  private final TestScheduler scheduler = new TestScheduler();
  private Application app;

  @Before
  public void setUp() {
    // The handlers are installed before any test starts Kanas, and tearDown resets them so the
    // next test starts from the defaults.
    RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
    RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    RxJavaPlugins.reset();
  }

  /** The messages of the logged events of one type, oldest first. */
  public static List<String> events(String type) {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Kanas.TAG)) {
      // The trailing space keeps a type from matching longer types that share its prefix, so
      // "page" does not pick up "page_show ..." lines.
      if (item.msg.startsWith(type + " ")) {
        events.add(item.msg);
      }
    }
    return events;
  }

  /**
   * Throws IndexOutOfBoundsException on an empty list, so a missing event fails the test at this
   * point.
   */
  public static String last(List<String> events) {
    return events.get(events.size() - 1);
  }

  private void start(KanasConfig.Builder config) {
    Kanas.get().startWithConfig(app, config.build());
  }

  /**
   * Advances the main looper's clock by ms and runs the work due by then; idle(0) runs only what
   * is already due.
   */
  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void startRecoversTheSavedUsageAndFollowsActivities() {
    // A freshly built instance has no config until startWithConfig.
    assertNull(new Kanas().getConfig());
    SharedPreferences prefs = app.getSharedPreferences("KanasSharedPreference", Context.MODE_PRIVATE);
    ClientStat.StatPackage saved = new ClientStat.StatPackage();
    saved.appUsageStatEvent = new ClientStat.AppUsageStatEvent();
    // Seeds a snapshot of 4200 ms of usage, stored as Base64 of the StatPackage bytes, with the
    // duration also under its own key.
    saved.appUsageStatEvent.duration = 4200;
    prefs.edit().putLong("app_usage_snapshot_duration", 4200)
        .putString("app_usage_snapshot", Base64.encodeToString(MessageNano.toByteArray(saved), Base64.NO_WRAP))
        .commit();

    start(KanasConfig.builder(app));

    assertNotNull(Kanas.get().getConfig());
    // start reports the saved usage as a stat event and then removes both keys.
    assertTrue(last(events("stat")).contains("duration: 4200"));
    assertFalse(prefs.contains("app_usage_snapshot"));
    assertFalse(prefs.contains("app_usage_snapshot_duration"));
    Robolectric.buildActivity(FirstActivity.class).setup();
    assertTrue(last(events("page_show")).contains("name=" + FirstActivity.class.getName()));
  }

  @Test
  public void pagesFollowActivitiesAndManualSwitches() {
    start(KanasConfig.builder(app));
    ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
    ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
    // The second activity's page names the first activity's page as its refer.
    assertTrue(last(events("page_show")).contains(
        "name=" + SecondActivity.class.getName() + " identity=" + SecondActivity.class.getName()
            + " type=1 params=null refer=" + FirstActivity.class.getName()));

    Kanas.get().setCurrentPage(Page.builder().name("shop").build());
    Kanas.get().setCurrentPage(Page.builder().name("cart").identity("c1").build());
    assertEquals("cart", Kanas.get().getCurrentPage().name);
    // refer is the previous page's name, here shop; when identity is not given it defaults to the
    // name, as it does for shop.
    assertTrue(last(events("page_show")).contains("name=cart identity=c1 type=1 params=null refer=shop"));
    // A tag made from a name only finds the page made from that name only, even after its activity is gone.
    PageTag shopTag = PageTag.builder().pageName("shop").build(second.get());
    assertEquals("shop", Kanas.get().getPageByTag(shopTag).name);
    second.pause().stop().destroy();
    first.resume();
    assertEquals("shop", Kanas.get().getPageByTag(shopTag).name);
    // A tag for a name never shown falls back to the current page.
    assertSame(Kanas.get().getCurrentPage(),
        Kanas.get().getPageByTag(PageTag.builder().pageName("none").build(second.get())));
    // The overlay is off by default.
    idle(0);
    // idle(0) first, so any posted overlay work has run before the check that there is no overlay.
    assertNull(first.get().getWindow().getDecorView().findViewById(R.id.kanas_debug_layout_page_info));

    int shown = events("page_show").size();
    Robolectric.buildActivity(ManualPageActivity.class).setup();
    // An activity that turns off auto page views logs no page_show and leaves no current page.
    assertEquals(shown, events("page_show").size());
    assertNull(Kanas.get().getCurrentPage());
  }

  @Test
  public void launchesAndSessions() {
    // With these settings, the test treats a return within 1000 ms as no launch and an absence of
    // over 60 000 ms as a new session.
    start(KanasConfig.builder(app).hotLaunchBkgIntervalMs(1000).newSessionBkgIntervalMs(60_000));
    ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
    assertEquals(1, events("launch").size());
    // The first start is cold, with mode 1.
    assertTrue(last(events("launch")).endsWith("cold: true mode: 1"));
    assertTrue(Kanas.get().isForeground());
    String session = Kanas.get().getSessionId();

    first.pause().stop();
    assertFalse(Kanas.get().isForeground());
    assertEquals(1, events("background").size());
    // 500 ms is under the 1000 ms threshold, so resuming logs no second launch.
    idle(500);
    first.restart().resume();
    assertEquals("a short stay in the background is no launch", 1, events("launch").size());
    first.pause().stop();
    // 2000 ms exceeds 1000, so a hot launch with mode 2 is logged, but 2000 is under 60 000, so
    // the session is kept.
    idle(2000);
    first.restart().resume();
    assertEquals(2, events("launch").size());
    assertTrue(last(events("launch")).endsWith("cold: false mode: 2"));
    assertTrue(last(events("foreground")).contains("new_session=false"));
    assertEquals(session, Kanas.get().getSessionId());

    first.pause().stop();
    // 61 000 exceeds 60 000, so the session id changes and the launch sequence starts again at 1.
    idle(61_000);
    first.restart().resume();
    assertNotEquals(session, Kanas.get().getSessionId());
    assertTrue(last(events("launch")).contains("session=" + Kanas.get().getSessionId() + " seq=1 "));
    assertTrue(last(events("foreground")).contains("new_session=true"));
  }

  @Test
  public void usageIsSavedWhileInFrontAndReportedInTheBackground() throws Exception {
    start(KanasConfig.builder(app).appUsageSaveInterval(1000));
    ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
    idle(1500);
    // 1500 ms in front on the looper clock, then one 1000 ms save tick on the scheduler; the saved
    // duration is the looper time, so it lies from 1500 up to 1600.
    scheduler.advanceTimeBy(1000, TimeUnit.MILLISECONDS);

    SharedPreferences prefs = app.getSharedPreferences("KanasSharedPreference", Context.MODE_PRIVATE);
    long saved = prefs.getLong("app_usage_snapshot_duration", 0);
    assertTrue(String.valueOf(saved), saved >= 1500 && saved < 1600);
    ClientStat.StatPackage snapshot = MessageNano.mergeFrom(new ClientStat.StatPackage(),
        Base64.decode(prefs.getString("app_usage_snapshot", ""), Base64.NO_WRAP));
    assertEquals(saved, snapshot.appUsageStatEvent.duration);
    assertEquals(FirstActivity.class.getName(), snapshot.appUsageStatEvent.page);
    assertTrue("a snapshot is not logged", events("stat").isEmpty());

    idle(500);
    first.pause().stop();
    // Going to the background logs saved plus the further 500 ms, for example 1500 + 500 = 2000,
    // and clears the snapshot.
    assertTrue(last(events("stat")).contains("duration: " + (saved + 500)));
    assertFalse(prefs.contains("app_usage_snapshot"));
    assertFalse(prefs.contains("app_usage_snapshot_duration"));
  }

  @Test
  public void wifiIsReportedOnTheIntervalWhileInFront() {
    ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    // Two scan results, the first with the BSSID that the connection info below reports as
    // connected.
    wifi.setScanResults(Arrays.asList(
        ShadowScanResult.newInstance("home", "00:11", "[WPA2]", -40, 2412),
        ShadowScanResult.newInstance("cafe", "00:22", "", -70, 5180)));
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setBSSID("00:11");
    shadowOf(info).setSSID("home");
    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
    wifi.setConnectionInfo(info);
    start(KanasConfig.builder(app).wifiStatIntervalMs(60_000));
    ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();

    // The first report comes within 5000 ms of scheduler time, well before the 60 000 ms interval.
    scheduler.advanceTimeBy(5000, TimeUnit.MILLISECONDS);
    assertEquals(1, events("stat").size());
    String event = last(events("stat"));
    // The connected network comes first and is marked connected: true; the other is marked false.
    assertTrue(event, event.matches(".*bssid: \"00:11\".* connected: true.*bssid: \"00:22\".* connected: false.*"));
    scheduler.advanceTimeBy(60_000, TimeUnit.MILLISECONDS);
    assertEquals(2, events("stat").size());
    first.pause().stop();
    int reported = events("stat").size();
    // 120 000 ms would cover two more reports if reporting still ran in the background.
    scheduler.advanceTimeBy(120_000, TimeUnit.MILLISECONDS);
    assertEquals("stopped in the background", reported, events("stat").size());

    // Without scan results only the connected network is reported.
    wifi.setScanResults(Collections.emptyList());
    // Called directly, since no periodic report runs now that the app is in the background.
    WifiStatReporter.getInstance().scanWifi();
    event = last(events("stat"));
    assertTrue(event, event.contains("bssid: \"00:11\"") && event.contains("connected: true"));
    assertFalse(event, event.contains("00:22"));
  }

  @Test
  public void overlayShowsTheCurrentPage() {
    start(KanasConfig.builder(app).showPageInfoView(true));
    ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
    // idle(0) lets the overlay be added by work posted during activity setup.
    idle(0);
    PageInfoView view = first.get().getWindow().getDecorView().findViewById(R.id.kanas_debug_layout_page_info);
    assertTrue(view.getText().toString().startsWith("page: " + FirstActivity.class.getName()));

    Kanas.get().setCurrentPage(Page.builder().name("shop").params("{\"id\":7}").build());
    idle(0);
    // The overlay lists name, identity (defaulting to the name) and params, one per line.
    assertEquals("page: shop\nidentity: shop\nparams: {\"id\":7}", view.getText().toString());
  }
}

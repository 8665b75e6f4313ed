/*
 * Checks the defaults that the Task, Element, Page and PageTag builders fill in and the input they
 * reject. It runs once with Kanas started in debug mode and again after restarting it without. The
 * start call is what switches the mode, so identical builder calls behave differently after
 * start(false). In debug mode an empty action or name throws NullPointerException. Outside debug
 * mode an empty action passes through, and only null setters and a missing required field are
 * rejected.
 */
package com.kwai.kanas.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.kanas.Kanas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildersTest {

  /**
   * Restarting with a fresh config is how the test switches debug mode.
   */
  private void start(boolean debugMode) {
    Application app = RuntimeEnvironment.getApplication();
    Kanas.get().startWithConfig(app, KanasConfig.builder(app).debugMode(debugMode).build());
  }

  @Test
  public void defaultsAreFilledAndEmptyRequiredFieldsRejected() {
    start(true);
    Task task = Task.builder().action("buy").build();
    assertEquals(1, task.type());
    assertEquals(0, task.status());
    assertEquals(1, task.operationType());
    assertFalse(task.realtime());
    assertNull(task.sessionId());
    // In debug mode an empty required string counts as missing.
    assertThrows(NullPointerException.class, () -> Task.builder().action("").build());
    assertThrows(NullPointerException.class, () -> Element.builder().action("").build());
    Bundle params = new Bundle();
    params.putString("id", "7");
    // A Bundle of params is turned into a JSON object string.
    assertEquals("{\"id\":\"7\"}", Element.builder().action("show").params(params).build().params());

    Page page = Page.builder().name("shop").identity("").build();
    // An empty identity falls back to the name.
    assertEquals("shop", page.identity());
    assertEquals(Integer.valueOf(1), page.actionType());
    assertEquals(1, page.pageType());
    assertThrows(NullPointerException.class, () -> Page.builder().name("").build());
    // No name at all throws IllegalStateException, not the NullPointerException that an empty name
    // gives.
    assertThrows(IllegalStateException.class, () -> Page.builder().build());

    Activity activity = Robolectric.buildActivity(Activity.class).get();
    PageTag tag = PageTag.builder().pageName("shop").build(activity);
    assertEquals("shop", tag.pageIdentity());
    // The tag records the activity's hashCode.
    assertEquals(Integer.valueOf(activity.hashCode()), tag.activityHash());
    PageTag fromPage = PageTag.builder().pageName("x").pageIdentity("y")
        .build(activity, Page.builder().name("cart").identity("c1").build());
    assertEquals("cart", fromPage.pageName());
    assertEquals("c1", fromPage.pageIdentity());
    assertThrows(NullPointerException.class, () -> PageTag.builder().pageName("").build(activity));

    // Outside debug mode only the generated builders' own checks remain.
    start(false);
    assertEquals("", Task.builder().action("").build().action());
    // The setter's own null check still applies outside debug mode.
    assertThrows(NullPointerException.class, () -> Task.builder().action(null));
    // A missing required action is still rejected when build runs.
    assertThrows(IllegalStateException.class, () -> Element.builder().build());
  }
}

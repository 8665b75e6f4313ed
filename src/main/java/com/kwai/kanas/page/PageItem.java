package com.kwai.kanas.page;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.kwai.kanas.interfaces.Page;

/**
 * One page shown in an activity: the page's values, the activity it lives in, the page shown
 * before it (its refer page) and when it was entered (SystemClock.elapsedRealtime()).
 */
public final class PageItem {
  public final String name;
  public final String identity;
  public final int pageType;
  public final int actionType;
  public final int status;
  @Nullable
  public final String details;
  @Nullable
  public final String params;
  @Nullable
  public final Long createDuration;
  public final int activityHash;
  @Nullable
  public final PageItem referPage;
  public final long enterTime;

  PageItem(Page page, int activityHash, @Nullable PageItem referPage) {
    name = page.name();
    identity = page.identity();
    pageType = page.pageType();
    actionType = page.actionType();
    status = page.status();
    details = page.details();
    params = page.params();
    createDuration = page.createDuration();
    this.activityHash = activityHash;
    this.referPage = referPage;
    enterTime = SystemClock.elapsedRealtime();
  }
}

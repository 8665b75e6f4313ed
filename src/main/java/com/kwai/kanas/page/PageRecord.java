package com.kwai.kanas.page;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.kwai.kanas.StatCallback;
import com.kwai.kanas.interfaces.Page;
import com.kwai.kanas.interfaces.PageTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one activity, oldest first. A page is reported shown when it is added while the
 * activity is resumed, and again each time the activity resumes with it on top. Without any page
 * of its own the activity gets an automatic one named after its class, unless that was disabled.
 */
public class PageRecord {
  public final int activityHash;
  private final String mActivityName;
  @Nullable
  private final PageItem mBaseItem;
  private final StatCallback mCallback;
  private final List<PageItem> mPages = new ArrayList<>();
  private boolean mResumed;
  private boolean mAutoPageView = true;

  /**
   * @param baseItem the current page of the activity before this one, the refer page of this
   *                 activity's first page
   */
  public PageRecord(Activity activity, @Nullable PageItem baseItem, StatCallback callback) {
    activityHash = activity.hashCode();
    mActivityName = activity.getClass().getName();
    mBaseItem = baseItem;
    mCallback = callback;
  }

  @Nullable
  public PageItem getCurrentPage() {
    return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
  }

  public void addPage(Page page) {
    PageItem current = getCurrentPage();
    PageItem item = new PageItem(page, activityHash, current != null ? current : mBaseItem);
    mPages.add(item);
    if (mResumed) {
      mCallback.onPageShow(item);
    }
  }

  public void onResume() {
    mResumed = true;
    PageItem current = getCurrentPage();
    if (current != null) {
      mCallback.onPageShow(current);
    } else if (mAutoPageView) {
      addPage(Page.builder().name(mActivityName).build());
    }
  }

  public void onPause() {
    mResumed = false;
  }

  public void disableAutoPageView() {
    mAutoPageView = false;
  }

  /**
   * The newest page with the tag's name and identity, or null.
   */
  @Nullable
  public PageItem findPage(PageTag tag) {
    for (int i = mPages.size() - 1; i >= 0; i--) {
      PageItem item = mPages.get(i);
      if (item.name.equals(tag.pageName()) && item.identity.equals(tag.pageIdentity())) {
        return item;
      }
    }
    return null;
  }
}

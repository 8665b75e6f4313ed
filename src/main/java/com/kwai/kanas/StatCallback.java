package com.kwai.kanas;

import android.support.annotation.NonNull;

import com.kwai.kanas.page.PageItem;

/**
 * Told by the page records when a page comes into view.
 */
public interface StatCallback {

  /**
   * The page carries its refer page (the page shown before it).
   */
  void onPageShow(@NonNull PageItem page);
}

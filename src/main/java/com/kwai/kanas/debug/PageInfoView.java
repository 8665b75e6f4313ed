package com.kwai.kanas.debug;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwai.kanas.Kanas;
import com.kwai.kanas.page.PageItem;

/**
 * Debug overlay that shows the current page's name, identity and params.
 */
public class PageInfoView extends TextView {

  public PageInfoView(Context context) {
    super(context);
    // a small box in the corner, not a full-screen cover
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setClickable(false);
    setTextSize(10);
    setTextColor(Color.WHITE);
    setBackgroundColor(0x99000000);
    refresh();
  }

  public void refresh() {
    PageItem page = Kanas.get().getCurrentPage();
    setText(page == null ? "page: -"
        : "page: " + page.name + "\nidentity: " + page.identity + "\nparams: " + page.params);
  }
}

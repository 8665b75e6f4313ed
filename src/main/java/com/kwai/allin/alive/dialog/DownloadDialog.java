/*
 * Shows download state in a dialog whose views the creator fills in first. Each update is posted
 * to a main-looper Handler, so callers on any thread can switch between the waiting text and a
 * percent.
 */
package com.kwai.allin.alive.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadDialog {
  public Activity activity;
  public Dialog dialog;
  public View dialogView;
  public ProgressBar progressBar;
  public TextView progressText;
  public View closeButton;
  Handler handler = new Handler(Looper.getMainLooper());
  int progress;

  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      progressBar.setProgress(progress);
      // The percent sign is passed as an argument so format does not treat it as a specifier;
      // progress 42 puts 42% inside the parentheses.
      String title = String.format("下载中(%s)", progress + "%");
      progressText.setText(title);
    }
  };
  private Runnable waitingRunnable = new Runnable() {
    @Override
    public final void run() {
      progressText.setText("下载等待中");
    }
  };

  public final void showWaiting() {
    handler.post(waitingRunnable);
  }

  public final void updateProgress(int progress) {
    this.progress = progress;
    // Dropping a still-queued waiting post keeps it from overwriting progress text that is posted
    // after it.
    handler.removeCallbacks(waitingRunnable);
    handler.post(progressRunnable);
  }

  public final void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}

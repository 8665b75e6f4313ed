/*
 * Holds one process-wide callback for SDK identity events and, on registration, replays the global
 * id and OAID at once if DataUtil already has them, so a late registrant does not miss them.
 */
package com.kwai.opensdk.allin.client;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

public class Aio {
  private static AioCallback gCall;

  public interface AioCallback {
    void onInitSuccess(String globalId);
    void onOaidGet(String oaid);
    void onError(int code, String msg);
  }

  /**
   * The callback is stored and replayed on the UI thread, so getCallBack can still return the old
   * value until that runnable has run.
   */
  public static void register(AioCallback callback) {
    ThreadUtil.executeUI(new Runnable() {
      @Override
      public void run() {
        gCall = callback;
        if (gCall != null) {
          // Empty or null ids are skipped, so nothing is sent for values not yet known.
          if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
            gCall.onInitSuccess(DataUtil.getGlobalId());
          }
          if(!TextUtils.isEmpty(DataUtil.getOaId())){
            gCall.onOaidGet(DataUtil.getOaId());
          }
        }
      }
    });
  }

  public static AioCallback getCallBack() {
    return gCall;
  }
}

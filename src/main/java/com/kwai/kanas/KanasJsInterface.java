/*
 * Exposes three JavaScript-callable methods to a WebView under the name "Kanas". Each method takes
 * a JSON string, parses it with Gson into a task, page or element-show object, hands it to the
 * Kanas singleton, and answers the page through a named callback. handleCall parses the input
 * twice: first as the base JsParams to find the callback, then as the typed payload. It answers
 * result 1 on success, or 412 with stack-trace text on any failure, by loading a "javascript:" URL
 * on the main thread.
 */
package com.kwai.kanas;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kwai.kanas.device.StringUtils;
import com.kwai.kanas.interfaces.Element;
import com.kwai.kanas.interfaces.Page;
import com.kwai.kanas.interfaces.Task;
import com.kwai.kanas.js.JsElement;
import com.kwai.kanas.js.JsPage;
import com.kwai.kanas.js.JsParams;
import com.kwai.kanas.js.JsResult;
import com.kwai.kanas.js.JsTask;

import java.lang.reflect.Type;
import java.util.Locale;

public class KanasJsInterface {
  public static final String NAME = "Kanas";

  private static final Gson gson = new Gson();

  private WebView webView;

  public KanasJsInterface(WebView webView) {
    this.webView = webView;
  }

  /**
   * Copies the JS task fields into a Task. Null params and content become empty strings.
   */
  private static void reportTask(JsTask jsTask) {
    Task task = Task.builder()
        .action(jsTask.action)
        .type(jsTask.taskType)
        .status(jsTask.status)
        .operationType(jsTask.operationType)
        .sessionId(jsTask.sessionId)
        .params(StringUtils.nullToEmpty(jsTask.elementParams))
        .details(StringUtils.nullToEmpty(jsTask.content))
        .build();
    Kanas.get().addTaskEvent(task);
  }

  private static void reportPage(JsPage param) {
    // pageType is fixed at 2 for every page that arrives from JavaScript.
    Page page =
        Page.builder().name(param.page).status(param.status).params(StringUtils.nullToEmpty(param.pageParams))
            .details(StringUtils.nullToEmpty(param.content)).pageType(2).build();
    Kanas.get().setCurrentPage(page);
  }

  private static void reportElementShow(JsElement jsElement) {
    Element element = Element.builder().action(jsElement.action)
        .params(StringUtils.nullToEmpty(jsElement.elementParams)).details(StringUtils.nullToEmpty(jsElement.content)).build();
    Kanas.get().addElementShowEvent(element);
  }

  private void callbackSuccess(@Nullable String callback) {
    if (callback == null) {
      return;
    }

    JsResult jsResult = new JsResult();
    jsResult.result = 1;
    callJs(callback, jsResult);
  }

  private void callJs(@NonNull String callback, Object data) {
    // A null payload yields an argument-less call such as "javascript:onDone()". A success result
    // yields "javascript:onDone({"result":1})", since Gson leaves out null fields such as
    // error_msg by default.
    String json = data == null ? "" : gson.toJson(data);
    String format = String.format(Locale.US, "javascript:%s(%s)", callback, json);
    // The bridge methods run on the JavaBridge thread; the WebView takes calls on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> webView.loadUrl(format));
  }

  private void callbackError(@Nullable String callback, Throwable e) {
    if (callback == null) {
      return;
    }

    JsResult jsResult = new JsResult();
    jsResult.result = 412;
    // The stack-trace text is passed through StringUtils.truncate with a limit of 1000 before it
    // is sent back.
    jsResult.error_msg = StringUtils.truncate(Log.getStackTraceString(e), 1000);
    callJs(callback, jsResult);
  }

  private <T extends JsParams> void handleCall(@NonNull String json, Type type,
                                               @NonNull JsInvoker<T> invoker) {
    JsParams jsParams;
    try {
      // This first pass reads only the shared JsParams fields, so a payload that later fails the
      // typed parse can still be answered. Malformed JSON here just leaves the callback null.
      jsParams = gson.fromJson(json, JsParams.class);
    } catch (JsonSyntaxException e) {
      jsParams = null;
    }
    String callback = jsParams != null ? jsParams.callback : null;
    // A missing callback only logs. The call still runs, and callbackSuccess and callbackError
    // then return without calling into the page.
    if (callback == null) {
      Log.e("KanasJsInterface", "Missing callback function: " + json);
    }

    try {
      //noinspection unchecked
      T param = gson.fromJson(json, type);
      // Gson returns null for empty input. Turning that into a JsonSyntaxException sends it down
      // the same 412 path as malformed JSON.
      if (param == null) {
        throw new JsonSyntaxException(json);
      }
      invoker.invoke(param);
      callbackSuccess(callback);
    } catch (JsonSyntaxException e) {
      Log.e("KanasJsInterface", "Invalid parameter format: " + json);
      callbackError(callback, e);
    } catch (Throwable e) {
      Log.e("KanasJsInterface",
          "Unhandled exception : ", e);
      callbackError(callback, e);
    }
  }

  @JavascriptInterface
  public void addTask(@NonNull String json) {
    handleCall(json, JsTask.class, KanasJsInterface::reportTask);
  }

  @JavascriptInterface
  public void setCurrentPage(@NonNull String json) {
    handleCall(json, JsPage.class, KanasJsInterface::reportPage);
  }

  @JavascriptInterface
  public void showElement(@NonNull String json) {
    handleCall(json, JsElement.class, KanasJsInterface::reportElementShow);
  }

  /**
   * Lets handleCall take a static method reference for each payload type.
   */
  private interface JsInvoker<T> {
    void invoke(T data);
  }
}

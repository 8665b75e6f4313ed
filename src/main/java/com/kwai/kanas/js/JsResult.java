package com.kwai.kanas.js;

/**
 * The answer handed to the page's callback: result 1 on success, 412 with error_msg on failure.
 */
public class JsResult {
  public int result;
  public String error_msg;
}

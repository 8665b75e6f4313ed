package com.kwai.kanas.js;

/**
 * What every call from the page carries: the name of the JS function that gets the result.
 */
public class JsParams {
  public String callback;
}

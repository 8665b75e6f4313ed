/*
 * An element call's fields, added to the callback name inherited from JsParams.
 */
package com.kwai.kanas.js;

public class JsElement extends JsParams {
  public String action;
  public String elementParams;
  public String content;
}

/*
 * A page call's fields, added to the callback name inherited from JsParams.
 */
package com.kwai.kanas.js;

public class JsPage extends JsParams {
  public String page;
  public int status;
  public String pageParams;
  public String content;
}

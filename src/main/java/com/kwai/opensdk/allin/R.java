package com.kwai.opensdk.allin;

/**
 * @hide
 */
public final class R {
  private R() { }

  /**
   * @hide
   */
  public static final class xml {
    /**
     * @hide
     */
    private xml() { }

    public static final int allin_file_paths = 2131623936;
  }

  /**
   * @hide
   */
  public static final class style {
    /**
     * @hide
     */
    private style() { }

    public static final int share_webview_anim = 2131492877;
  }

  /**
   * @hide
   */
  public static final class string {
    /**
     * @hide
     */
    private string() { }

    public static final int allin_continue_download = 2131427328;
    public static final int allin_continue_upload = 2131427329;
    public static final int allin_download_fail = 2131427330;
    public static final int allin_download_pendding = 2131427331;
    public static final int allin_download_success = 2131427332;
    public static final int allin_downloading_process = 2131427333;
    public static final int allin_goto_download = 2131427334;
    public static final int allin_goto_install = 2131427335;
    public static final int allin_install_tip_message = 2131427336;
    public static final int allin_no_storage_permission = 2131427337;
    public static final int allin_sdcard_space_i_know = 2131427338;
    public static final int allin_sdcard_space_i_know_quit = 2131427339;
    public static final int allin_sdcard_space_notenough = 2131427340;
    public static final int allin_update_tip_message = 2131427341;
    public static final int allin_upload_fail = 2131427342;
    public static final int allin_uploading_process = 2131427343;
    public static final int allin_webview_backgame = 2131427344;
    public static final int allin_webview_cancel_share = 2131427345;
    public static final int allin_webview_kwai_friend = 2131427346;
    public static final int allin_webview_kwai_qq = 2131427347;
    public static final int allin_webview_kwai_qzone = 2131427348;
    public static final int allin_webview_kwai_share = 2131427349;
    public static final int allin_webview_kwai_wechat = 2131427350;
    public static final int allin_webview_kwai_weibo = 2131427351;
  }

  /**
   * @hide
   */
  public static final class layout {
    /**
     * @hide
     */
    private layout() { }

    public static final int allin_default_webview = 2131296256;
    public static final int allin_downloading_dialog = 2131296257;
    public static final int allin_game_float_webview = 2131296258;
    public static final int allin_game_webview = 2131296259;
    public static final int allin_kwai_simple_tip = 2131296260;
    public static final int allin_update_tip_alert_dialog = 2131296261;
    public static final int allin_webview_share_dialog = 2131296262;
  }

  /**
   * @hide
   */
  public static final class id {
    /**
     * @hide
     */
    private id() { }

    public static final int backArea = 2131165192;
    public static final int back_iv = 2131165193;
    public static final int backgame = 2131165194;
    public static final int bottomBar = 2131165197;
    public static final int bottom_tv = 2131165198;
    public static final int cancel_tv = 2131165200;
    public static final int close_btn = 2131165207;
    public static final int forwardArea = 2131165221;
    public static final int login_container = 2131165231;
    public static final int place_holder_view = 2131165239;
    public static final int progressBar = 2131165240;
    public static final int progress_bar = 2131165241;
    public static final int progress_tv = 2131165242;
    public static final int red_dot_iv = 2131165243;
    public static final int reloadArea = 2131165244;
    public static final int right_tv = 2131165248;
    public static final int shareArea = 2131165250;
    public static final int share_content = 2131165251;
    public static final int share_title_bar_iv = 2131165252;
    public static final int split_line = 2131165253;
    public static final int tip_tv = 2131165260;
    public static final int titleBarArea = 2131165262;
    public static final int title_bar = 2131165263;
    public static final int title_tv = 2131165264;
    public static final int toolbar_area = 2131165265;
    public static final int tv_dialog_message = 2131165269;
    public static final int tv_dialog_ok = 2131165270;
    public static final int tv_dialog_title = 2131165271;
    public static final int webview = 2131165275;
  }

  /**
   * @hide
   */
  public static final class drawable {
    /**
     * @hide
     */
    private drawable() { }

    public static final int allin_game_webview_loading_line = 2131099648;
    public static final int allin_icon_close = 2131099649;
    public static final int allin_navi_back = 2131099650;
    public static final int allin_progressbar = 2131099651;
    public static final int allin_red_dot = 2131099652;
    public static final int allin_tip_bg = 2131099653;
    public static final int allin_webview_btn_back_normal = 2131099654;
    public static final int allin_webview_btn_backgame_normal = 2131099655;
    public static final int allin_webview_btn_go_forward_normal = 2131099656;
    public static final int allin_webview_btn_reload_normal = 2131099657;
    public static final int allin_webview_btn_share_normal = 2131099658;
    public static final int allin_webview_loading_line = 2131099659;
    public static final int webview_btn_shareks_narmal = 2131099682;
    public static final int webview_btn_sharepyq_narmal = 2131099683;
    public static final int webview_btn_shareqq_narmal = 2131099684;
    public static final int webview_btn_shareqzone_narmal = 2131099685;
    public static final int webview_btn_sharewb_narmal = 2131099686;
    public static final int webview_btn_sharewx_narmal = 2131099687;
  }

  /**
   * @hide
   */
  public static final class anim {
    /**
     * @hide
     */
    private anim() { }

    public static final int allin_dialog_enter = 2130771968;
    public static final int allin_dialog_enter_bottom = 2130771969;
    public static final int allin_dialog_exit = 2130771970;
    public static final int allin_dialog_exit_bottom = 2130771971;
  }
}

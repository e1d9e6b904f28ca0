package welrevan.net;

public final class R {
  private R() {}

  public static final class string {
    public static int already_latest = 2131689502;

    public static int app_name = 2131689504;

    public static int check_upgrade_failed = 2131689515;

    public static int checking_upgrade = 2131689516;

    public static int goto_enable = 2131689524;

    public static int strcontinue = 2131689636;

    public static int upgrade_download_fail = 2131689639;

    public static int upgrade_enable_downloadmanager = 2131689640;

    public static int upgrade_install = 2131689641;

    public static int upgrade_install_fail = 2131689642;

    public static int upgrade_new = 2131689643;

    public static int upgrade_title = 2131689644;

    private string() {}
  }
}

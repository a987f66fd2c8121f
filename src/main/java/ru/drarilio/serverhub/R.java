package ru.drarilio.serverhub;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f05001b;

    public static int colorPrimary = 0x7f05002e;

    public static int colorPrimaryDark = 0x7f05002f;

    public static int ic_bg_launcher = 0x7f05003a;

    public static int splashscreen_background = 0x7f050057;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fg = 0x7f07005e;

    public static int ic_launcher_background = 0x7f07005f;

    public static int rn_edit_text_material = 0x7f070072;

    public static int splashscreen_logo = 0x7f070073;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0007;

    public static int LauncherTheme = 0x7f0e00ab;

    public static int ResetEditText = 0x7f0e00b7;

    public static int Theme_App_SplashScreen = 0x7f0e0104;
  }
}

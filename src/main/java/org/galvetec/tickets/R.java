package org.galvetec.tickets;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cyan = 2130837519;

    public static int fond = 2130837520;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968603;

    public static int ic_notif = 2130968604;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131165184;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;

    public static int canal_alertes = 2131361801;
  }

  public static final class style {
    private style() {}

    public static int Theme_OrionTickets = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int chemins_fichiers = 2131558400;
  }
}

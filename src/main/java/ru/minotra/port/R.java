package ru.minotra.port;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2130837504;
    public static int launcher_name = 2130837505;

    private string() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130771968;
    public static int ic_launcher_back = 2130771969;

    private mipmap() {}
  }

  public static final class xml {
    public static int backup_rules = 2130903040;
    public static int data_extraction_rules = 2130903041;

    private xml() {}
  }
}

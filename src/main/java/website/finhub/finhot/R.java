package website.finhub.finhot;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_bookmark = 2130968577;
    public static int ic_bookmark_filled = 2130968578;
    public static int ic_finhot = 2130968585;
    public static int ic_heat = 2130968586;
    public static int ic_history = 2130968587;
    public static int ic_news = 2130968588;
    public static int ic_next = 2130968589;
    public static int ic_profile = 2130968590;
    public static int ic_report = 2130968591;
    public static int ic_share = 2130968592;
    public static int ic_timeline = 2130968593;
    public static int ic_topics = 2130968594;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_FinHOT = 2131296265;

    private style() {}
  }
}

package jp.caltatec.app;

public final class R {
  public static final class drawable {
    public static final int chick = 0x7f020000;
    public static final int egg = 0x7f020001;
  }
  public static final class attr { }
}

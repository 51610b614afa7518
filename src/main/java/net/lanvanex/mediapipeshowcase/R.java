package net.lanvanex.mediapipeshowcase;

/** Application resource IDs. */
public final class R {
  private R() {}

  /** Drawable resources. */
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f040006;
  }

  /** Style resources. */
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f090000;
  }
}

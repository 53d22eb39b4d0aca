package io.cloudx.sdk;

public final class R {
  private R() {}

  public static final class bool {
    public static int isTablet = 0x7f050006;

    private bool() {}
  }

  public static final class id {
    public static int cloudx_nib_body = 0x7f0a00af;
    public static int cloudx_nib_cta = 0x7f0a00b0;
    public static int cloudx_nib_icon = 0x7f0a00b1;
    public static int cloudx_nib_media = 0x7f0a00b2;
    public static int cloudx_nib_options = 0x7f0a00b3;
    public static int cloudx_nib_title = 0x7f0a00b4;

    private id() {}
  }

  public static final class layout {
    public static int cloudx_native_in_banner_compact = 0x7f0d002e;
    public static int cloudx_native_in_banner_mrec = 0x7f0d002f;

    private layout() {}
  }
}

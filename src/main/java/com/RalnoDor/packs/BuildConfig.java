package com.RalnoDor.packs;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "new.RalnoDor.bigfunnyemojis.sticker";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5";
  public static final int VERSION_CODE = 41;
  public static final String CONTENT_PROVIDER_AUTHORITY = "new.RalnoDor.bigfunnyemojis.sticker.stickercontentprovider";
}

package me.jalvavia;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "me.jalvavia";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 146;

  public static final String VERSION_NAME = "3.0.6";

  // Custom Fields
  public static final String BASE_URL = "https://api.pos.example/api/";

  public static final String MQTT_BROKER_URL = "wss://mqtt.pos.example";

  public static final Boolean IS_DEV_FLAVOR = Boolean.parseBoolean("false");

  public static final Boolean XMLSEC_PATCHED = Boolean.parseBoolean("true");

  public static final String FLAVOR = "prod";

  public static final String GIT_SHA = "cb14ae0";
}

package com.gallavio.androidsync;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.digicel.space";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDigicel";
  public static final int VERSION_CODE = 328;
  public static final String VERSION_NAME = "1.6.3";
  public static final String AZURE_JAR_MD5 = "136650E2A0AA10C6B0E16344704AFB56";
  public static final String CAPPTAIN_JAR_MD5 = "3C73BEB7F3FE44AFE75DEBE690B3486C";
  // Build time
  public static final Date buildTime = new Date(1465918259433l);
  // Fields from product flavor: prodDigicel
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_primaryBrand = "Digicel";
}

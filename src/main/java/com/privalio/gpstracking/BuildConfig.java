package com.privalio.gpstracking;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "br.com.rastreamento.jeweb";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.1";
}

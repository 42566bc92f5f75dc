package dradelor.sdk.plugin;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dradelor.plugin.clean.cache";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "plugin_clean_cache";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String PLUGIN_BUILD_TIMESTAMP="20261105162855";
    public static final String PLUGIN_BUILD_GIT="5d4117104f9e763727023f400c1133a40417f77a";

    public static final String PLUGIN_CFG_PKG_ID = "0x40";
    public static final String PLUGIN_CFG_PACKAGE = "dradelor.plugin.clean.cache";
    public static final String PLUGIN_CFG_FLAVOR = "plugin_clean_cache";
    public static final String PLUGIN_CFG_VERSION = "1";
    public static final String PLUGIN_CFG_NAME = "清理缓存";
}

package ir.zaltaza.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.zaltaza.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "2.8-direct";
    public static final String BILLING_PUBLIC_KEY = "";
    public static final String BILLING_STORE = "direct";
}

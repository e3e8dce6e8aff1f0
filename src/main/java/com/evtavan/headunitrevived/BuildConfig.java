package com.evtavan.headunitrevived;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean CARLINKIT_CUSTOMER_ENABLED = true;
    public static final boolean CARPLAY_CALL_AUDIO_TRIAL = true;
    public static final boolean CARPLAY_ALLOW_HOTSPOT_MEDIA = false;
    public static final boolean CARPLAY_WIRELESS_CUSTOMER_ENABLED = true;
    public static final boolean CARPLAY_WIRELESS_WAIT_TRIAL = true;
    public static final boolean CARPLAY_WIRELESS_VIDEO_TRIAL = true;
    public static final boolean CARPLAY_FORCE_DIRECT_NCM = true;
    public static final boolean WIRED_NCM_BONJOUR_LAB = true;
    public static final boolean TM_REMOTE_AUTH_ONLY = true;
    public static final boolean TM_DISABLE_REMOTE_DIAGNOSTICS = false;
    public static final String TM_UPDATE_CHANNEL = "qinplus";
    public static final String APPLICATION_ID = "com.example.tmauto";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 184;
    public static final String VERSION_NAME = "4.0.0";
    public static final String FLAVOR = "github";
    public static final String AVAILABLE_LOCALES = "ar,b+ckb,cs,de,es,es-rES,hu,it,ja,ka,ko,nl,pl,pt-rBR,ro,ru,tr,uk,vi,zh-rTW";
}

package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

/**
 * The build environment, which picks the ad host and the log level.
 */
public class PFXBuildConfigure {

    public enum PFXBuildEnv {
        DEV, STG, PRD
    }

    public static final PFXBuildEnv PFX_NATIVE_AD_ENV = PFXBuildEnv.PRD;
}

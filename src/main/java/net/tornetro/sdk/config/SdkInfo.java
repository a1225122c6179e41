/*
 * Holds SDK-wide settings in one injected instance with public mutable fields. The defaults are
 * the production environment, debug and logging off, no override URL and a fixed version of 99.
 */
package net.tornetro.sdk.config;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SdkInfo {

    public enum RUN_ENV {
        DEV,
        QA,
        PRODUCTION
    }

    public final int version = 99;
    public String appId;
    public boolean debugEnabled = false;
    public boolean loggingEnabled = false;
    public String overrideUrl = null;
    public RUN_ENV runEnv = RUN_ENV.PRODUCTION;


    @Inject
    public SdkInfo() { /* default c'tor for dagger. */ }

    public void setRunEnv(RUN_ENV runEnv)
    {
        this.runEnv = runEnv;
    }
}

/*
 * Singleton ActionTable stored as report_actions; its row limit depends on the injected run
 * environment: 4000 rows in PRODUCTION, otherwise 100.
 */
package net.tornetro.sdk.reports;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.SdkInfo;

@Singleton
public class ActionReportTable extends  ActionTable {

    /**
     * Set by members injection after construction, so getRowLimit needs injection to have run
     * first.
     */
    @Inject SdkInfo sdkInfo;

    @Inject public ActionReportTable () {}

    @Override
    public String getTableName() {
        return "report_actions";
    }

    @Override
    protected int getRowLimit() {
        return sdkInfo.runEnv == SdkInfo.RUN_ENV.PRODUCTION ? 4000 : 100;
    }
}

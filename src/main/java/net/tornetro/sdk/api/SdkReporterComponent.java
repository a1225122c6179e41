/*
 * Dagger component for the reporting-only SDK, built from the system services, config and default
 * storage modules. Its getters hand out the core, threading, service map, report and HTTP objects,
 * with Singleton bindings shared per component instance.
 */
package net.tornetro.sdk.api;

import dagger.Component;

import javax.inject.Singleton;

import net.tornetro.sdk.config.ClientServerTimeTracker;
import net.tornetro.sdk.config.DeviceReportCollector;
import net.tornetro.sdk.config.ServiceMapManager;
import net.tornetro.sdk.reports.DebugLogReporter;
import net.tornetro.sdk.reports.ErrorReporter;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.threads.ThreadManager;

@Singleton
@Component(modules = { SystemServicesModule.class, ConfigModule.class, DefaultStorageModule.class})
public interface SdkReporterComponent {
    // TornetroReporterApi uses this getter to obtain the SdkCore it stores and initializes.
    SdkCore getSdkCore();
    ThreadManager getThreadManager();
    ServiceMapManager getServiceMapManager();

    ReportSubmitter getReportSubmitter();
    ErrorReporter getErrorReporter();
    DebugLogReporter getDebugLogReporter();
    DeviceReportCollector getDeviceReportCollector();
    ClientServerTimeTracker getClientServerTimeTracker();
    HttpUtil getHttpUtil();

    TornetroPreferences getTornetroPreferences();
}

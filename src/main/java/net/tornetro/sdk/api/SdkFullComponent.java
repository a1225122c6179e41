/*
 * Dagger component for the full SDK. It extends SdkReporterComponent, so it also exposes every
 * getter declared there, and it adds getters for ReporterMain and the fetch, prefetch, policy and
 * push-registration objects. It uses CacheStorageModule in place of DefaultStorageModule in its
 * module list. Singleton bindings are shared within one built component instance.
 */
package net.tornetro.sdk.api;

import dagger.Component;

import javax.inject.Singleton;

import net.tornetro.sdk.config.PolicyFetcher;
import net.tornetro.sdk.config.PolicyManager;
import net.tornetro.sdk.config.patch.PatchPayloadFactory;
import net.tornetro.sdk.fetch.Fetcher;
import net.tornetro.sdk.fetch.ResourceFetcher;
import net.tornetro.sdk.gcm.GcmPrefetcher;
import net.tornetro.sdk.gcm.GcmRegistrar;
import net.tornetro.sdk.prefetching.PrefetchCatalog;
import net.tornetro.sdk.prefetching.Prefetcher;
import net.tornetro.sdk.reports.ReportSubmitter;
import net.tornetro.sdk.utils.GcmRegistrationStore;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.SystemServicesModule;
import net.tornetro.sdk.utils.threads.Sleeper;

@Singleton
@Component(modules = { SystemServicesModule.class, ConfigModule.class, CacheStorageModule.class })
public interface SdkFullComponent extends SdkReporterComponent {
    ReporterMain getReporterMain();
    GcmRegistrar getGcmRegistrar();

    GcmRegistrationStore getGcmRegistrationStore();

    PatchPayloadFactory getPatchPayloadFactory();
    PolicyFetcher getPolicyFetcher();
    PolicyManager getPolicyManager();

    PrefetchCatalog getPrefetchCatalog();
    Prefetcher getPrefetcher();
    ResourceFetcher getResourceFetcher();

    Fetcher getFetcher();
    Sleeper getSleeper();
    GcmPrefetcher getGcmPrefetcher();

    // Redeclared with the same signature as in SdkReporterComponent.
    @Override
    ReportSubmitter getReportSubmitter();
    SystemClock getSystemClock();

}

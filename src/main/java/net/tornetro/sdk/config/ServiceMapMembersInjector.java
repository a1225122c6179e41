/*
 * Dagger members injector that fills the injected fields of a ServiceMapManager. It first runs the
 * injector for the StateNotifier<Void> supertype, then sets each of the seven fields of
 * ServiceMapManager from its own provider. ServiceMapManagerFactory calls it right after the
 * no-argument constructor, so the fields are in place before a method such as startRefresh can use
 * them.
 */
package net.tornetro.sdk.config;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.tornetro.sdk.config.template.DefaultTemplate;
import net.tornetro.sdk.utils.HttpUtil;
import net.tornetro.sdk.utils.PermissionsTester;
import net.tornetro.sdk.utils.TornetroPreferences;
import net.tornetro.sdk.utils.callbacks.StateNotifier;
import net.tornetro.sdk.utils.versions.SdkVersionTracker;
import net.tornetro.sdk.utils.threads.ThreadManager;

public final class ServiceMapMembersInjector implements MembersInjector<ServiceMapManager> {
  /**
   * Fills the fields inherited from StateNotifier; it runs before the subclass fields are
   * assigned.
   */
  private final MembersInjector<StateNotifier<Void>> supertypeInjector;
  private final Provider<HttpUtil> httpUtilProvider;
  private final Provider<SdkInfo> sdkInfoProvider;
  private final Provider<SdkVersionTracker> sdkVersionHelperProvider;
  private final Provider<ThreadManager> threadsProvider;
  private final Provider<DefaultTemplate> systemParamsProvider;
  private final Provider<TornetroPreferences> prefsProvider;
  private final Provider<PermissionsTester> permissionsTesterProvider;

  public ServiceMapMembersInjector(MembersInjector<StateNotifier<Void>> supertypeInjector, Provider<HttpUtil> httpUtilProvider, Provider<SdkInfo> sdkInfoProvider, Provider<SdkVersionTracker> sdkVersionHelperProvider, Provider<ThreadManager> threadsProvider, Provider<DefaultTemplate> systemParamsProvider, Provider<TornetroPreferences> prefsProvider, Provider<PermissionsTester> permissionsTesterProvider)  {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with a NullPointerException when injectMembers calls get() on it.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert httpUtilProvider != null;
    this.httpUtilProvider = httpUtilProvider;
    assert sdkInfoProvider != null;
    this.sdkInfoProvider = sdkInfoProvider;
    assert sdkVersionHelperProvider != null;
    this.sdkVersionHelperProvider = sdkVersionHelperProvider;
    assert threadsProvider != null;
    this.threadsProvider = threadsProvider;
    assert systemParamsProvider != null;
    this.systemParamsProvider = systemParamsProvider;
    assert prefsProvider != null;
    this.prefsProvider = prefsProvider;
    assert permissionsTesterProvider != null;
    this.permissionsTesterProvider = permissionsTesterProvider;
  }

  @Override
  public void injectMembers(ServiceMapManager instance) {  
    if (instance == null) {
      // A null instance fails at once, before any provider is consulted.
      throw new NullPointerException("Cannot inject members into a null reference");
    }    
    supertypeInjector.injectMembers(instance);    
    // Every injection asks each provider again. Direct assignment needs these fields to stay
    // package-visible in ServiceMapManager, which shares this package.
    instance.httpUtils  = httpUtilProvider.get();   
    instance.sdkInfo  = sdkInfoProvider.get();   
    instance.sdkVersionHelper  = sdkVersionHelperProvider.get();   
    instance.threads  = threadsProvider.get();   
    instance.systemParams  = systemParamsProvider.get();   
    instance.prefs  = prefsProvider.get();   
    instance.permissionsTester  = permissionsTesterProvider.get();
  } 

  /**
   * Static entry point taking the same parameters, in the same order, as the constructor; the
   * supertype injector comes first.
   */
  public static MembersInjector<ServiceMapManager> create(MembersInjector<StateNotifier<Void>> supertypeInjector, Provider<HttpUtil> httpUtilProvider, Provider<SdkInfo> sdkInfoProvider, Provider<SdkVersionTracker> sdkVersionHelperProvider, Provider<ThreadManager> threadsProvider, Provider<DefaultTemplate> systemParamsProvider, Provider<TornetroPreferences> prefsProvider, Provider<PermissionsTester> permissionsTesterProvider)  {      
    return new ServiceMapMembersInjector(supertypeInjector, httpUtilProvider, sdkInfoProvider, sdkVersionHelperProvider, threadsProvider, systemParamsProvider, prefsProvider, permissionsTesterProvider);
  }

}

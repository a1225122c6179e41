/*
 * Template whose placeholders are filled from install, device, SDK and store information supplied
 * by injection.
 */
package net.tornetro.sdk.config.template;

import java.util.Random;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.config.InstallIdProvider;
import net.tornetro.sdk.config.SdkInfo;
import net.tornetro.sdk.config.ValueStore;
import net.tornetro.sdk.utils.DeviceInfo;

@Singleton
public class DefaultTemplate extends AbstractTemplate{
    private final SdkInfo sdkInfo;

    private final DeviceInfo deviceInfo;

    private final InstallIdProvider userProfile;

    private final ValueStore publisherInfo;



    @Inject
    public DefaultTemplate(
            InstallIdProvider userProfile,
            ValueStore publisherInfo,
            DeviceInfo deviceInfo,
            SdkInfo sdkInfo)
    {
        this.userProfile = userProfile;
        this.publisherInfo = publisherInfo;
        this.deviceInfo = deviceInfo;
        this.sdkInfo = sdkInfo;
    }

    /**
     * Must run before format, since the map starts empty and format would return its input
     * unchanged. The first four values are captured now; PACKAGE_NAME is read from the store and
     * RANDOM draws a fresh int, possibly negative, on every format call. Calling again overwrites
     * the same keys.
     */
    public void populate(){
        getters.put("USER_ID", new ConstantValue(userProfile.getDeviceId()));
        // SDK version code
        getters.put("SDK_VERSION", new ConstantValue(sdkInfo.version));
        getters.put("DEVICE_MODEL", new ConstantValue(deviceInfo.getModel()));
        getters.put("DEVICE_OS_VERSION", new ConstantValue(deviceInfo.getSdkVersion()));

        getters.put("PACKAGE_NAME", new ValueSource() {
            @Override
            public String get() {
                return publisherInfo.getValue();
            }
        });
        getters.put("RANDOM", new ValueSource() {
            @Override
            public String get() {
                // A new Random per call keeps no state between formats.
                Random random = new Random();
                final int chosen = random.nextInt();

                return String.valueOf(chosen);
            }
        });
    }
}

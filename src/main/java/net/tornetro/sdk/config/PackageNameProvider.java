/*
 * Supplies a package name through ValueStore: the value last given to setValue, or the Context's
 * own package name while no override is set or after setValue(null) clears it.
 */
package net.tornetro.sdk.config;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PackageNameProvider implements ValueStore {
	private final Context context;
	private String packageNameOverride = null;
	
	@Inject
	public PackageNameProvider(Context context) {
		this.context = context;
	}
	
	@Override
	public String getValue() {
		return packageNameOverride != null ? packageNameOverride : context.getPackageName();
	}
	
	@Override
	public void setValue(String overridePackageName) {
		packageNameOverride = overridePackageName;
	}
}

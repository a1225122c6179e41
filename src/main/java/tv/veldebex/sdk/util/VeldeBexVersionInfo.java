package tv.veldebex.sdk.util;

/**
 * 
 * Returns the SDK version
 */
public class VeldeBexVersionInfo {
private VeldeBexVersionInfo(){
	
}
	/**
	 * Hardcoded; VeldeBexView.version() exposes this string for troubleshooting.
	 */
	public static String getVersionName() {
		return "3.5.12942";
	}
}

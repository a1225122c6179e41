/*
 * Pairs the downloaded body bytes with a single-valued header map that
 * HttpResponse.provideHeadersForHost builds from the raw response headers and the host flag.
 */
package net.tornetro.sdk.fetch;

import java.util.List;
import java.util.Map;

import net.tornetro.sdk.utils.HttpResponse;

public class DownloadedData
{
  public final byte[] bytes;
  public final Map<String, String> headers;
  
  public DownloadedData(byte[] bytes, Map<String, List<String>> responseHeaders, boolean hostShouldNotStoreHeaders)
  {
    this.bytes = bytes;
    this.headers = HttpResponse.provideHeadersForHost(responseHeaders, hostShouldNotStoreHeaders);
  }
}

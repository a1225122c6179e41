/*
 * Callback contract that parses fetched bytes and headers into a result object and judges whether
 * a new result differs significantly from an old one.
 */
package net.tornetro.sdk.fetch;

import java.util.Map;

import net.tornetro.utils.ICallbackE;

public interface IUrlCallback extends ICallbackE<Object> {
   public Object parseBytes(byte[] data, Map<String, String> headers) throws Exception;
   public boolean isSignificantChange(Object oldResult, Object currentResult);
}

/*
 * Minimal contract for storing and reading back one string value.
 */
package net.tornetro.sdk.config;

public interface ValueStore {
  void setValue(String v);
  String getValue();
}

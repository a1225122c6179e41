/*
 * Immutable pair of an app version and a non-null package name, with equality and hashing based on
 * both values.
 */
package com.google.ads.interactivemedia.v3.impl;

final class MarketAppInfo extends g.b {

  private final int appVersion;
  private final String packageName;

  MarketAppInfo(int appVersion, String packageName) {
    this.appVersion = appVersion;
    // Rejecting null here lets equals and hashCode call methods on packageName without checks.
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
  }

  @Override
  public int appVersion() {
    return appVersion;
  }

  @Override
  public String packageName() {
    return packageName;
  }

  @Override
  public String toString() {
    return "MarketAppInfo{appVersion=" + appVersion + ", packageName=" + packageName + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check accepts any g.b and compares both accessors, so an instance of another subclass
    // with the same values is equal.
    if (o instanceof g.b) {
      g.b other = (g.b) o;
      return appVersion == other.appVersion() && packageName.equals(other.packageName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in order with the multiplier 1000003 and XOR. Because it uses the same two
    // fields as equals, equal objects get equal codes.
    return (1 * 1000003 ^ appVersion) * 1000003 ^ packageName.hashCode();
  }

}

/*
 * Immutable holder of one non-null TXXX string, with equality and hashing based on that string
 * alone.
 */
package com.google.ads.interactivemedia.v3.impl;

final class TimedMetadataWithKeys extends ae.a {

  private final String TXXX;

  TimedMetadataWithKeys(String txxx) {
    if (txxx == null) {
      throw new NullPointerException("Null TXXX");
    }
    TXXX = txxx;
  }

  @Override
  String TXXX() {
    return TXXX;
  }

  @Override
  public String toString() {
    return "TimedMetadataWithKeys{TXXX=" + TXXX + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ae.a whose TXXX() matches compares equal, not only instances of this class.
    if (o instanceof ae.a) {
      ae.a other = (ae.a) o;
      return TXXX.equals(other.TXXX());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The leading 1 * 1000003 is a constant, so the result is the string's own hash XOR a fixed
    // value.
    return 1 * 1000003 ^ TXXX.hashCode();
  }

}

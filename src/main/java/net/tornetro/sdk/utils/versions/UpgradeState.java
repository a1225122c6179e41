/*
 * Result of comparing a stored version with the current one.
 */
package net.tornetro.sdk.utils.versions;

public enum UpgradeState {
    FirstRun, Upgrade, SteadyState
}

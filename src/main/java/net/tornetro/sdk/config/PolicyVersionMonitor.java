/*
 * Tracks a policy version counter and a dirty flag. bumpVersion increments the counter under a
 * lock. checkVersion compares a caller's saved version with the counter and records whether they
 * differed. setDirty mirrors the dirty flag to preferences, and loadDirty reads it back, treating
 * a missing entry as dirty.
 */
package net.tornetro.sdk.config;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.TornetroPreferences;

@Singleton
public class PolicyVersionMonitor {
	/**
	 * Set by field injection after construction, so setDirty and loadDirty need injection to have
	 * run.
	 */
	@Inject TornetroPreferences prefs;
	
	private final Object lock = new Object();
	private volatile long version = 0;
	private volatile boolean dirty = false;
	private boolean changedSinceCheck = false;
	
	@Inject
	public PolicyVersionMonitor() {
	}
	
	public void setDirty(boolean dirtyCondition) {
		dirty = dirtyCondition;
		prefs.putBoolean("pref_policy_dirty", dirtyCondition);
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void loadDirty() {
		dirty = prefs.getBoolean("pref_policy_dirty", true);
	}

	public long getVersion() {
		return version;
	}

	public boolean checkVersion(long currentIterationVersion) {
		changedSinceCheck = currentIterationVersion != version; 
		return currentIterationVersion == version;
	}

	public boolean isChangedSinceCheck() {
		return changedSinceCheck;
	}
	
	public void bumpVersion() {
		synchronized (lock) {
			++version;
		}
	}
}

/*
 * Keeps one value stored as a JSON string under a preferences key and passes each loaded or newly
 * set value to the parser's deliver callback. load must run first. Any setData calls made before
 * it are held, and only the last of them is applied once the stored value has been delivered. A
 * single lock orders load against setData.
 */
package net.tornetro.sdk.config;

import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.TornetroPreferences;

import org.json.JSONException;

public class PersistedValue<DataType> {
	/**
	 * deliver gets fromStorage true for values read in load, and false for values coming from
	 * setData.
	 */
	public interface JsonValueParser<T> {
		T parse(String rawJson) throws JSONException;
		void deliver(T data, boolean fromStorage);
	}
	private final boolean keepDataIfNull;
	private final String key;
	private final TornetroPreferences prefs;
	private final JsonValueParser<DataType> parser;
	private boolean loaded = false;
	private DataType pendingData = null;
	private boolean hasPendingData = false;
	private final Object lock = new Object();
	
	public PersistedValue(TornetroPreferences prefs, String key, boolean keepDataIfNewIsNull, JsonValueParser<DataType> parser) {
		this.prefs = prefs;
		this.key = key;
		keepDataIfNull = keepDataIfNewIsNull;
		this.parser = parser;
	}
	
	private void loadFromPrefs() throws JSONException {
		String jsonFromPrefs = prefs.getString(key);
		final boolean dataExistsLocally = jsonFromPrefs != null;
		
		Logger.d("dataExistsLocally for", key, "?", dataExistsLocally);
		if(dataExistsLocally) {
			parser.deliver(parser.parse(jsonFromPrefs), true);
		} else {
			parser.deliver(null, true);
		}
	}
	
	private void saveData(DataType newData) {
		if(newData == null) {
			// With keepDataIfNull set, a null is ignored: the stored value stays and nothing is
			// delivered.
			if(!keepDataIfNull) {
				// invalidate
				parser.deliver(null, false);
				prefs.remove(key);
			}
		} else {
			parser.deliver(newData, false);
			// The stored text is newData.toString(), so that text must be JSON that parse accepts
			// on the next load.
			prefs.putString(key, newData.toString());
		}
	}
	
	public void load() {
		try {
			synchronized (lock) {
				loadFromPrefs();
				loaded = true;
				// data set before loading finished is applied now
				if(hasPendingData) {
					saveData(pendingData);
					hasPendingData = false;
				}
			}
		} catch (JSONException e) {
			Logger.e(e, "Failed to load", key, "from local storage");
			prefs.remove(key); // unreadable: load as if nothing was stored
			load();
		}
	}

	public void setData(DataType newData) {
		synchronized (lock) {
			if(loaded) {
				saveData(newData);
			} else {
				hasPendingData = true;
				pendingData = newData;
			}
		}
	}
}

/*
 * Static registry that holds one SharedPreferences file and a map of update callbacks, and passes
 * every preference change on to all of them. initializePreferences must run before addReference,
 * removeReference or any change event, because they use the preferences and map it creates.
 * recyclePreferences unregisters the change listener and drops everything, after which
 * isPreferenceManagerHasNoReference reports true.
 */
package org.lanvevex.livewallpaper.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.util.HashMap;
import java.util.Random;

public class LiveWallpaperPreferenceManager {
	
	private static SharedPreferences preferences;
	private static HashMap<String, LiveWallpaperPreferenceUpdateListener> references;
	private static OnSharedPreferenceChangeListener listener;
	
	public static void initializePreferences(Context context) {
		preferences = context.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
		references = new HashMap<String, LiveWallpaperPreferenceUpdateListener>();
	}
	
	public static SharedPreferences getPreferences() {
		return preferences;
	}
	
	public static String addReference(String referenceId, LiveWallpaperPreferenceUpdateListener listener) {
		// The returned key, not referenceId, is what removeReference expects; a random suffix
		// from a freshly seeded generator makes collisions unlikely, not impossible, so a clash
		// replaces the earlier listener.
		String key = referenceId + new Random().nextInt();
		references.put(key, listener);
		updateListener();
		return key;
	}
	
	public static void removeReference(String referenceId) {
		references.remove(referenceId);
		updateListener();
	}
	
	/**
	 * Each add or remove swaps in a new change listener. The old one is unregistered first so that
	 * only one is ever registered, which means one change calls each callback once rather than
	 * once per listener. The static field also keeps the current listener reachable.
	 */
	private static void updateListener() {
		if(listener != null) preferences.unregisterOnSharedPreferenceChangeListener(listener);
		listener = new OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				// The map is read when a change arrives, so callbacks added or removed after
				// registration are seen without rebuilding the listener.
				for(String id : references.keySet()) {
					if(references.get(id)!= null) references.get(id).onPreferenceUpdated();
				}
			}
		};
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	
	public static boolean isPreferenceManagerHasNoReference() {
		// Before initializePreferences or after recyclePreferences the map is null, and that also
		// counts as having no references.
		return (references == null || references.size() <= 0);
	}
	
	public static void recyclePreferences() {
		if(references != null) references.clear();
		references = null;
		// This must come before preferences is set to null, because unregistering needs it.
		if(listener != null) preferences.unregisterOnSharedPreferenceChangeListener(listener);
		listener = null;
		preferences = null;
	}
	
	public interface LiveWallpaperPreferenceUpdateListener {
		public void onPreferenceUpdated();
	}
}

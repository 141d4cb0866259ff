/*
 * Holds one preference's settings-screen data as seven strings set once in the constructor and
 * only read afterwards through getters.
 */
package org.lanvevex.livewallpaper;

/**
 * One entry of assets/pref/pref_details.json: the preference key, its default value, and how the
 * settings screen shows and edits it.
 */
public class LiveWallpaperPreferenceItem {
    private String name;
    private String defaultValue;
    private String label;
    private String icon;
    private String type;
    private String filter;
    private String permission;

    /**
     * All seven parameters are Strings, so arguments passed in the wrong order still compile; the
     * order is name, default value, label, icon, type, filter, permission. Nothing is checked, so
     * any of them may be null.
     */
    public LiveWallpaperPreferenceItem(String name, String defaultValue, String label, String icon,
                                       String type, String filter, String permission) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.label = label;
        this.icon = icon;
        this.type = type;
        this.filter = filter;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getFilter() {
        return filter;
    }

    public String getPermission() {
        return permission;
    }
}

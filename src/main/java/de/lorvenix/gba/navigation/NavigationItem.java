/*
 * Describes one drawer entry. The constructor fixes the reference, name, icon (as a Drawable and
 * as set and name strings), title and position, and these have getters only. The state and
 * fragment class stay null, and the admin flag stays false, until their setters are called.
 * Readers must therefore expect null for the first two when the entry has not been completed.
 */
package de.lorvenix.gba.navigation;

import android.graphics.drawable.Drawable;

import de.lorvenix.portal.dto.component.ComponentReference;

// One entry of the navigation drawer
public class NavigationItem {

    private String ref;
    private String name;
    private Drawable icon;
    private String iconSet;
    private String iconName;
    private String title;
    private int position;
    private ComponentReference.ComponentState state;
    /**
     * Class<?> is unchecked: nothing here ensures it names a fragment type.
     */
    private Class<?> fragmentClazz;
    // shown only in admin mode
    private boolean adminItem;

    /**
     * No argument is checked. Null strings, a null Drawable and any position, including negative
     * ones, are stored as given.
     */
    public NavigationItem(String ref, String name, Drawable icon, String iconSet, String iconName, String title, int position) {
        this.ref = ref;
        this.name = name;
        this.icon = icon;
        this.iconSet = iconSet;
        this.iconName = iconName;
        this.title = title;
        this.position = position;
    }

    public String getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getIconSet() {
        return iconSet;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public ComponentReference.ComponentState getState() {
        return state;
    }

    /**
     * Mutable after construction, unlike the constructor fields, so the same item can change state
     * while it is shown.
     */
    public void setState(ComponentReference.ComponentState state) {
        this.state = state;
    }

    public Class<?> getFragmentClazz() {
        return fragmentClazz;
    }

    public void setFragmentClazz(Class<?> fragmentClazz) {
        this.fragmentClazz = fragmentClazz;
    }

    public boolean getAdminItem() {
        return adminItem;
    }

    public void setAdminItem(boolean adminItem) {
        this.adminItem = adminItem;
    }
}

/*
 * Holds the same icon, label and package fields as AppItem, but starts empty. Every field stays
 * null until its setter runs.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class AppItemInfo {

    public AppItemInfo() {
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setPackageName(String value) {
        packageName = value;
    }

    public Drawable icon;
    public String label;
    public String packageName;
}

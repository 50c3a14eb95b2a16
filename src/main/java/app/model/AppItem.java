/*
 * A plain holder for one app's icon, label and package name, set in the constructor and open to
 * change through setters or the public fields.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class AppItem {

    /**
     * Argument order is icon, label, package, as the adapters use them.
     */
    public  AppItem(Drawable drawable, String labelText, String pkg) {
        label = labelText;
        packageName = pkg;
        icon = drawable;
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

package com.dortevia.autoredial;

import android.graphics.drawable.Drawable;

/**
 * One drawer row from menu_list: its icon, section header (index), text and switch code.
 */
public class DrawerMenuItem {
    private Drawable icon;
    private String index;
    private String text;
    private int switchCode;

    public DrawerMenuItem(Drawable icon, String index, String text, int switchCode) {
        this.icon = icon;
        this.index = index;
        this.text = text;
        this.switchCode = switchCode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public int getSwitchCode() {
        return switchCode;
    }
}

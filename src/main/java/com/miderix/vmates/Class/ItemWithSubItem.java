package com.miderix.vmates.Class;

/**
 * Holds an item string, a sub-item string and a checked flag, unchecked by default.
 */
public class ItemWithSubItem {
    public String item = "";
    public String subItem = "";
    public boolean checked = false;
}

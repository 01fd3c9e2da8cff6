package com.miderix.vmates.Class;

/**
 * Pairs a label text with a selected flag, off by default.
 */
public class CheckBoxItem {
    public String text = "";
    public boolean selected  = false;
}

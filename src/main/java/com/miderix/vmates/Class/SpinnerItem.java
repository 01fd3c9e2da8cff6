package com.miderix.vmates.Class;

/**
 * Pairs a dropdown title with its chosen value; SpinnerAdapter matches entries by title ignoring
 * case.
 */
public class SpinnerItem {
    public String title = "";
    public String selected = "";
}

package com.miderix.vmates.Class;

/**
 * Holds filter settings: gender starts as "Both" and nearBy starts off.
 */
public class Filter {
    public String gender = "Both";
    public boolean nearBy = false;
}

package com.miderix.vmates.Class;

/**
 * Holds a package's id, title, description, currency code, price, days and coins, all stored as
 * strings.
 */
public class Package {
    public String packageId = "";
    public String title = "";
    public String description = "";
    public String currencyCode = "";
    public String price = "";
    public String days = "";
    public String coins = "";
}

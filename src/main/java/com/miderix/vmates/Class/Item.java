package com.miderix.vmates.Class;

/**
 * A name and value string pair, both starting empty.
 */
public class Item {
    public String name= "";
    public String value= "";
}

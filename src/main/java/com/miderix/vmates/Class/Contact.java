package com.miderix.vmates.Class;

/**
 * Holds one contact's id, image, name, home, work and mobile phones, and home and work emails, all
 * starting empty.
 */
public class Contact {
    public String id = "";
    public String image = "";
    public String name = "";
    public String homePhone = "";
    public String workPhone = "";
    public String mobilePhone = "";
    public String homeEmail = "";
    public String workEmail = "";
}

package com.cydanix.app;

// Guestbook message data model
public class ApiClient$GbookItem {
    /**
     * Unset fields keep their defaults: id 0, strings null.
     */
    public int id;
    public String uname, msg, dtime;
}

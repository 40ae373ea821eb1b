package com.cydanix.app;

import java.util.ArrayList;

public class ApiClient$Category {
    public String id, name;
    /**
     * Starts empty, so a leaf can be iterated without a null check.
     */
    public ArrayList<ApiClient$Category> children = new ArrayList<>();
    public ApiClient$Category(String id, String name) { this.id = id; this.name = name; }
}

package com.bumptech.glide;

import java.util.HashMap;

/** Contact names by phone number (digits only). */
public class ContactIndex extends HashMap<String, String> {
    public ContactIndex(int capacity) {
        super(capacity);
    }

    public void add(String number, String name) {
        put(number, name);
    }
}

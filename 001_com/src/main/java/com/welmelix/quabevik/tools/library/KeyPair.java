/*
 * Holds three public, mutable strings: a current key and the keys before and after it.
 */
package com.welmelix.quabevik.tools.library;

public class KeyPair {
    public String current;
    public String prev;
    public String next;
    
    public KeyPair(String current, String prev, String next) {
        this.current = current;
        this.prev = prev;
        this.next = next;
    }
}

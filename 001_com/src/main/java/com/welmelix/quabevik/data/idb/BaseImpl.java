/*
 * Declares an empty class with no fields or methods, extended by BaseAccessImpl.
 */
package com.welmelix.quabevik.data.idb;

public class BaseImpl {
}

/*
 * In-memory observer record made of an id and a name.
 */
package com.welmelix.quabevik.data.lang;

public interface ObserverData extends DataObject {

  String getName();
}

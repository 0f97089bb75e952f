/*
 * Base of every in-memory record: a long id, where NO_ID means no id has been assigned.
 */
package com.welmelix.quabevik.data.lang;

public interface DataObject {

  long NO_ID = 0;

  long getId();

  void setId(long id);
}

/*
 * Record that links to a parent by id; NO_PARENT means it has none.
 */
package com.welmelix.quabevik.data.lang;

public interface ParentedObject extends DataObject {

  long NO_PARENT = 0;

  long getParentId();
  void setParentId(long parentId);
}

/*
 * Reader for records that point to a parent record by id.
 */
package com.welmelix.quabevik.data.lang;

public interface ParentedAccess extends BaseAccess {

  long getParentId() throws java.io.IOException;
}

/*
 * Reader for a stored location's description and time zone, plus its parent id.
 */
package com.welmelix.quabevik.data.lang;

public interface LocationAccess extends ParentedAccess {

  String getDescription() throws java.io.IOException;

  String getTimeZone() throws java.io.IOException;
}

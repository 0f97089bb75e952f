/*
 * Reader for a stored species' description and BWPi id, plus its parent id.
 */
package com.welmelix.quabevik.data.lang;

public interface SpeciesAccess extends ParentedAccess {

  String getDescription() throws java.io.IOException;

  String getBWPiId() throws java.io.IOException;
}

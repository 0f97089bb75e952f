/*
 * Common base of every access interface: a record id plus a dispose call.
 */
package com.welmelix.quabevik.data.lang;

public interface BaseAccess {

  long getId();

  void dispose();

}

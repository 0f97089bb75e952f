/*
 * Reader for a stored observer, giving its name.
 */
package com.welmelix.quabevik.data.lang;

public interface ObserverAccess extends BaseAccess {

  String getName() throws java.io.IOException;
}

/*
 * Holds an observer's name with its id, filled from a value, from an ObserverAccess reader or from
 * another ObserverData.
 */
package com.welmelix.quabevik.data.lang;

public class ObserverDataImpl extends DataObjectImpl implements ObserverData {

  protected String name;

  public ObserverDataImpl() {
    super(NO_ID);
    name = "";
  }

  public ObserverDataImpl(long id, String name) {
    super(id);
    this.name = name;
  }

  public ObserverDataImpl(ObserverAccess oa) throws java.io.IOException {
    super(oa);
    // The name is set to empty first, so a null source still leaves a non-null name.
    name = "";
    if (oa != null) {
      name = oa.getName();
    }
  }

  public ObserverDataImpl(ObserverData od) {
    super(od);
    name = "";
    if (od != null) {
      name = od.getName();
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}

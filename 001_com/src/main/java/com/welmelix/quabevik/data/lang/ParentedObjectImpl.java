/*
 * Adds a parent id to the base record, set directly or taken from a reader or from another
 * parented record.
 */
package com.welmelix.quabevik.data.lang;

public class ParentedObjectImpl extends DataObjectImpl implements ParentedObject {

  protected long parentId;

  public ParentedObjectImpl(long id, long parentId) {
    super(id);
    this.parentId = parentId;
  }

  public ParentedObjectImpl(ParentedAccess pa) throws java.io.IOException {
    super(pa);
    // A null reader gives both NO_ID and NO_PARENT.
    parentId = ((pa == null)? NO_PARENT : pa.getParentId());
  }

  public ParentedObjectImpl(ParentedObject po) {
    super(po);
    parentId = ((po == null)? NO_PARENT : po.getParentId());
  }

  public long getParentId() {
    return parentId;
  }

  public void setParentId(long parentId) {
    this.parentId = parentId;
  }
}

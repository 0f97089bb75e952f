package com.dorsavo;

import java.util.Vector;

/**
    An <code>EntityClass</code> names a kind of entity: the items of an
    entity start with its class, then its id.
*/
public class EntityClass implements CuAppendable {

  private Schema schema;
  private Vector attachments = new Vector();
  private long id;

  public EntityClass(long id) {
    this.id = id;
  }

  public Schema getSchema() { return schema; }

  public long getId() { return id; }

  /**
      Answer a new <code>Cu</code> holding the schema prefix, if any, and
      this class.
  */
  public Cu getCu() {
    return (schema == null ? Cu.alloc() : schema.getCu()).append(this);
  }

  void addAttachment(Attachment a) { attachments.addElement(a); }

  Attachment getAttachment(Attribute attribute) {
    for (int i = 0; i < attachments.size(); i++) {
      Attachment a = (Attachment) attachments.elementAt(i);
      if (a.getAttribute().getId() == attribute.getId())
        return a;
    }
    return null;
  }

  public void appendTo(Cu cu) {
    cu.append('\u0003').append(id);
  }

  public String toString() {
    return "EntityClass[" + id + "]";
  }

}

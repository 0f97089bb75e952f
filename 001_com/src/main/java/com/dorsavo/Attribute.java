package com.dorsavo;

import java.util.Vector;

public class Attribute implements CuAppendable {

  public static final Attribute NULL = new Attribute(0);

  private Schema schema;
  private Vector attachments = new Vector();
  private long id;

  public Attribute(long id) {
    this.id = id;
  }
  
  public Attribute(long id, Schema schema) {
    this.id = id;
    this.schema = schema;
  }

  public Schema getSchema() { return schema; }

  public long getId() { return id; }

  void addAttachment(Attachment a) { attachments.addElement(a); }

  public void appendTo(Cu cu) {
    cu.append('\u0004').append(id);
  }

  static final String COPY_RIGHT =
      "(C) Copyright 1999-2004 Example Vendor. All Rights Reserved.";

  public String toString() {
    return "Attribute[" + id + "]";
  }

}

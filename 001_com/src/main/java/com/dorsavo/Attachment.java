/*
 * Reads and writes the values of one attribute for entities stored in an ItemSpace. Each key is
 * the entity class's Cu, then the entity sub-key atSub, then the attribute, with a value appended
 * after that. The constructor registers the attachment with the schema and, if its checks pass,
 * with its entity class and attribute; a failure is recorded in errorMessage rather than thrown.
 * Readers call store.next with the key and its length klen and, on success, read the value from
 * the key at offset klen; every method disposes the key it built.
 */
package com.dorsavo;

import java.io.IOException;

/**
    <code>Attachment</code> binds an <code>Attribute</code> to an
    <code>EntityClass</code> and reads and writes the values of that
    attribute for an entity in an <code>ItemSpace</code>.
*/

public class Attachment {

  Schema schema;
  EntityClass entityClass;
  Attribute attribute;

  public Attachment(EntityClass entityClass, Attribute attribute) {
    this(entityClass.getSchema(), entityClass, attribute);
  }

  public Attachment(Schema schema, EntityClass entityClass, Attribute attribute) {
    this.schema = schema;
    this.entityClass = entityClass;
    this.attribute = attribute;
    // The schema learns of the attachment before any check, so it also holds attachments that fail
    // validation.
    schema.addAttachment(this);
    if (entityClass == null) {
      setError("null entityClass");
      return;
    }
    if (attribute == null) {
      setError("null attribute");
      return;
    }
    // A second attachment of the same attribute to one entity class is only recorded as an error
    // and is added to neither side.
    if (entityClass.getAttachment(attribute) != null) {
      setError("duplicate attachment");
      return;
    }
    if (attribute.getSchema() != entityClass.getSchema()) {
      setError("schemas different");
      return;
    }
    entityClass.addAttachment(this);
    attribute.addAttachment(this);
  }

  Schema getSchema() { return schema; }

  EntityClass getEntityClass() { return entityClass; }

  Attribute getAttribute() { return attribute; }

  public boolean next(ItemSpace store,
      Cu atSub, Cu atNext) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      // Appending atNext starts the search from the current value. On success atNext is
      // overwritten with the found value; on false this method leaves it unchanged.
      key.append(atNext);
      if (!store.next(key, klen))
        return false;
      atNext.copyFrom(key, klen);
      return true;
    }
    finally {
      Cu.dispose(key);
    }
  }

  public Cu getValueAsCu(ItemSpace store,
      Cu atSub) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      if (!store.next(key, klen))
        return null;
      // The returned Cu is taken from key before key is disposed in the finally block.
      Cu atNext =
          key.cuAt(klen);
      return atNext;
    }
    finally {
      Cu.dispose(key);
    }
  }

  public Cu getValueAsCuAndDispose(ItemSpace store,
      Cu atSub) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      if (!store.next(key, klen))
        return null;
      Cu atNext =
          key.cuAt(klen);
      return atNext;
    }
    finally {
      Cu.dispose(key);
      // atSub is disposed even when no value is found or next throws, so callers must not use it
      // after this call.
      Cu.dispose(atSub);
    }
  }

  public long getLong(ItemSpace store,
      Cu atSub, long missing) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      // If the entity Cu, atSub and attribute together are 10 units long, klen is 10 and the long
      // is read from the found item starting at unit 10.
      if (!store.next(key, klen))
        return missing;
      long l = key.longAt(klen);
      return l;
    }
    finally {
      Cu.dispose(key);
    }
  }

  public long getLongAndDispose(ItemSpace store,
      Cu atSub, long missing) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      if (!store.next(key, klen))
        return missing;
      long l = key.longAt(klen);
      return l;
    }
    finally {
      Cu.dispose(key);
      // As with the other AndDispose methods, atSub is consumed on every exit path.
      Cu.dispose(atSub);
    }
  }

  public String getString(ItemSpace store,
      Cu atSub, String missing) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      if (!store.next(key, klen))
        return missing;
      String s = key.stringAt(klen);
      return s;
    }
    finally {
      Cu.dispose(key);
    }
  }

  public String getStringAndDispose(ItemSpace store,
      Cu atSub, String missing) throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    try {
      int klen = key.length();
      if (!store.next(key, klen))
        return missing;
      String s = key.stringAt(klen);
      return s;
    }
    finally {
      Cu.dispose(key);
      Cu.dispose(atSub);
    }
  }

  public void insert(ItemSpace store, Cu atSub, Cu value)
      throws IOException {
    Cu key =
        entityClass.getCu().append(atSub).append(attribute).append(value);
    try {
      store.insert(key);
    }
    finally {
      Cu.dispose(key);
    }
  }

  public void delete(ItemSpace store, Cu atSub, Cu value)
      throws IOException {
    Cu key =
        entityClass.getCu().append(atSub).append(attribute).append(value);
    try {
      store.delete(key);
    }
    finally {
      Cu.dispose(key);
    }
  }

  public void clear(ItemSpace store, Cu atSub)
      throws IOException {
    Cu key = entityClass.getCu().append(atSub).append(attribute);
    int klen = key.length();
    try {
      // Each pass deletes the item that next placed in key, so the loop ends only when no value
      // remains under the prefix.
      while (store.next(key, klen))
        store.delete(key);
    }
    finally {
      Cu.dispose(key);
    }
  }

  public void update(ItemSpace store, Cu atSub, Cu atNext)
      throws IOException {
    // All old values are deleted before the insert, so if insert throws the attribute is left with
    // no value for this entity.
    clear(store, atSub);
    insert(store, atSub, atNext);
  }

  public void replace(ItemSpace store, Cu atSub, Cu atNext)
      throws IOException {
    // The steps are the same as in update: clear, then insert.
    clear(store, atSub);
    insert(store, atSub, atNext);
  }

  static final String copyRight =
      "(C) Copyright 1999-2003 Example Vendor. All Rights Reserved.";

  public String toString() {
    return "Attachment[" +
    schema +
    "," +
    entityClass +
    "," +
    attribute +
    "]";
  }

  String errorMessage;

  void setError(String s) {
    // The message includes toString, so it shows the schema, entity class and attribute passed in,
    // including any null.
    errorMessage = "Error in constructor: " + s + " " + this;
  }

}

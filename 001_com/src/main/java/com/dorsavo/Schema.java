/*
 * Collects a schema's declared entity classes, attributes and attachments, with an optional Cu
 * that appendTo adds to a caller's key. Entity classes and attributes are rejected when their id
 * is already declared, while attachments are added without a check. checkConsistency is meant to
 * run once declarations are complete: it throws on the first attachment carrying an error message
 * or on any Inversion whose inverse is null.
 */
package com.dorsavo;

import java.util.Vector;

/**
 * Holds the declared entity classes, attributes and attachments under an
 * optional prefix.
 */
public class Schema implements CuAppendable {
/**
 * A null cu leaves the schema without a prefix, so appendTo adds nothing and getCu returns an
 * empty Cu.
 */
public Schema(Cu cu) {
  if (cu != null) schemaCu = Cu.alloc(cu);
}

void addEntityClass(EntityClass ec) {
  // Duplicates are found by id through a linear scan, not by object identity.
  if (hasEntityClass(ec)) throw new RuntimeException("Double declaration of EntityClass with id " + ec.getId());
  entityClasses.addElement(ec);
}
void addAttribute(Attribute attribute) {
  if (hasAttribute(attribute)) throw new RuntimeException("Double declaration of Attribute with id " + attribute.getId());
  attributes.addElement(attribute);
}
void addAttachment(Attachment attachment) {
  attachments.addElement(attachment);
}
boolean hasEntityClass(EntityClass ecLookingFor) {
  // Compares ids with ==, so ids are expected to be primitives.
  for (int i = 0; i < entityClasses.size(); i++)
    if (((EntityClass)entityClasses.elementAt(i)).getId() == ecLookingFor.getId()) return true;
  return false;
}
boolean hasAttribute(Attribute attributeLookingFor) {
  for (int i = 0; i < attributes.size(); i++)
    if (((Attribute) attributes.elementAt(i)).getId() == attributeLookingFor.getId()) return true;
  return false;
}
public void checkConsistency() {
  for (int i = 0; i < attachments.size(); i++) {
    Attachment attachment = (Attachment)attachments.elementAt(i);
    if (attachment.errorMessage != null) throw new RuntimeException(attachment.errorMessage);
    if (attachment instanceof Inversion) {
      Inversion inversion = (Inversion)attachment;
      Inversion inverseInversion = inversion.getInverseInversion();
      if (inverseInversion == null) throw new RuntimeException("Missing inverse for " + inversion);
    }
  }
}
Vector attributes = new Vector(), entityClasses = new Vector(), attachments = new Vector();
private Cu schemaCu;
public void appendTo(Cu cuAppendedTo_) {if (schemaCu != null) cuAppendedTo_.append(schemaCu);}
/**
 * Allocates a new Cu on each call, which the caller owns.
 */
public Cu getCu() {return schemaCu != null ? Cu.alloc(schemaCu) : Cu.alloc();}
public String toString() {return "Schema[ " + schemaCu + "]";}
static final String COPY_RIGHT = "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";
}

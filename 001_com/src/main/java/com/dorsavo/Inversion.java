package com.dorsavo;

/**
    An <code>Inversion</code> is an <code>Attachment</code> whose values
    are the ids of entities of another class, paired with its inverse, the
    attachment on that class that points back.  A schema is consistent only
    if every inversion has its inverse.
*/
public class Inversion extends Attachment {

  Inversion inverse;

  /**
      Construct an inversion; a non-null <code>inverse</code> is paired with
      this one both ways.
  */
  public Inversion(Schema schema, EntityClass entityClass,
      Attribute attribute, Inversion inverse) {
    super(schema, entityClass, attribute);
    // Pairing sets both links. An inversion made with a null inverse stays unpaired until a later
    // one names it.
    if (inverse != null) {
      this.inverse = inverse;
      inverse.inverse = this;
    }
  }

  public Inversion getInverseInversion() { return inverse; }

  public String toString() {
    return "Inversion[" + entityClass + "," + attribute + "]";
  }

}

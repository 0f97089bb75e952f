/*
 * Stores the record id used by every in-memory record class. It gives all of them id-based
 * equality and a reflective toString that lists each field.
 */
package com.welmelix.quabevik.data.lang;

public class DataObjectImpl implements DataObject {

  protected long id;

  public DataObjectImpl(long id) {
    this.id = id;
  }

  public DataObjectImpl(BaseAccess b) {
    id = ((b == null)? NO_ID : b.getId());
  }

  public DataObjectImpl(DataObject d) {
    id = ((d == null)? NO_ID : d.getId());
  }

  public long getId(){
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public boolean equals(Object o) {
    DataObject d = (DataObject)o;
    // Equal only when both ids match and are assigned; an unsaved object with NO_ID equals
    // nothing, not even itself. An argument that is not a DataObject throws ClassCastException.
    return  ((d != null) && (id != NO_ID) && (id ==d.getId()));
  }

  public int hashCode() {
    // Keeps only the id's low 32 bits, so equal objects always share a hash, while ids that differ
    // only in their high bits collide.
    return (int)id;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    try {
      Class clas = getClass();
      String cname = clas.getName();
      String name = (cname.lastIndexOf(".") == -1)? cname
                                                   : cname.substring(cname.lastIndexOf(".") + 1);
      buf.append(name).append(": ");

      // Walks from the runtime class up through each superclass below Object, so subclass fields
      // print first and the inherited id prints last.
      while ((clas != null) && (clas != java.lang.Object.class)) {
        java.lang.reflect.Field [] fields = clas.getDeclaredFields();
        int i;
        java.lang.reflect.Field f;
        Object fieldValue;
        for (i = 0; i < fields.length; i++) {
          f = fields[i];
          // Skips names containing '$', such as synthetic fields.
          if (f.getName().indexOf("$") == -1) {
            fieldValue = f.get(this);
            // Arrays go through arrayToString instead of printing their identity text.
            if ((fieldValue != null) && fieldValue.getClass().isArray()) {
              fieldValue = arrayToString(fieldValue);
            }
            buf.append(f.getName()).append("=").append(fieldValue).append(", ");
          }
        }
        clas = clas.getSuperclass();
      }
    } catch (SecurityException ex) {
    } catch (IllegalAccessException ex) {
    }
    // If a security or access error occurs, the text built up to that point is returned.
    return buf.toString();
  }

  protected String arrayToString(Object array) {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    Object o;
    Number n;


    // The first element alone decides the format: numeric arrays print every element as a long,
    // e.g. {3,7}; other arrays print only their length, e.g. {len=2}; an empty array prints {}.
    int len = java.lang.reflect.Array.getLength(array);
    if (len > 0) {
      o = java.lang.reflect.Array.get(array, 0);
      if (o instanceof Number) {
        n = (Number)o;
        sb.append(n.longValue());
        for (int i = 1; i < len; i++) {
          n = (Number)java.lang.reflect.Array.get(array, i);
          sb.append(",").append(n.longValue());
        }
      } else {
        sb.append("len=").append(len);
      }
    }

    sb.append("}");
    return sb.toString();
  }
}

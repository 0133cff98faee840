package norvora.util.resources;

import norvora.util.exception.UnimplementedException;
import norvora.util.type.Blob;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.FrequencyPattern;
import norvora.util.type.Money;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This is a static utility class for comparing Struct types. It is not
 * intended to be used transparently within the main Struct implementation,
 * but is provided here simply to assist with testing.
 *
 * For example, it might be used within JUnit tests to test the equals()
 * method on a Struct type.  In most circumstances, StructCompare is created
 * solely for the purposes of calling equals(), as in the following example:
 *
<pre>
public class ListProposalCaseInfoDtls_t {
  @Override
  public boolean equals(Object object) {
 *   StructCompare me = new StructCompare(this);
 *   if (object instanceof ListProposalCaseInfoDtls_t) {
 *     ListProposalCaseInfoDtls_t o = (ListProposalCaseInfoDtls_t)object;
 *     return me.equals(o);
 *   } else {
 *     return super.equals(object);
 *   }
  }
 * }
</pre>
 *
 * However, there are occasions where it might be useful to be able to
 * directly compare an object with a Struct, without the latter's equals()
 * method being invoked. StructCompare can be used in this way, for example:
 *
<pre>
*   ListProposalCaseDtls behData = ...
*   Object o = new StructCompare(behData);
*   if (thisObj.equals(o) {
*     ...
*   }
</pre>
 *
 */
public class StructCompare {
  private static Class<?>[] stFundamentalTypes = new Class<?>[] {
      Boolean.class,
      Character.class,
      Byte.class,
      Short.class,
      Integer.class,
      Long.class,
      Float.class,
      Double.class,
      String.class,
      DateTime.class,
      Date.class,
      Money.class,
      Blob.class,
      FrequencyPattern.class
  };

  static {
    // isFundamentalType does a binary search with the same comparator, which only works if this
    // array stays sorted by that order.
    Arrays.sort(stFundamentalTypes, new FTypeCmp());
  }

  private boolean ordered = true;

  private final Object compareObj;

  /**
   * Create a StructCompare for an Struct object, which allows it to be
   * compared to the StructCompare's object
   * @param compObj Struct object that is to be compared with this Objects
   */
  public StructCompare(Object compObj){
    compareObj = compObj;
  }

  /**
   * Create a StructCompare for an Struct object, which allows it to be
   * compared to the StructCompare's object
   * @param compObj Struct object that is to be compared with this Objects
   * @param isOrdered <code>true</code> if the components of any arrays
   * within the Object are ordered
   */
  public StructCompare(Object compObj, boolean isOrdered){
    compareObj = compObj;
    ordered = isOrdered;
  }


  /**
   * Test to see if object supplied is an instance of this Struct object
   * and if it is, compare the attributes or members associated with it to see
   * whether they are the same.
   * @return <code>true</code>if the attirbutes of <code>object</code> are
   * the same as those in the struct instance that an StructCompare wraps
   * arround
   */
  @Override
  public boolean equals( Object compareToObjIn) {
    Object compareToObj = compareToObjIn;

    //Shouldn't need this but just in case...
    if (compareToObj instanceof StructCompare) {
      // Unwrapping lets two wrappers be compared by their contents instead of by identity.
      compareToObj = ((StructCompare) compareToObj).getCompareObject();
    }

    //if they are the same instance then they MUST be equal
    if (compareToObj == compareObj) {
      return true;
    }

    //If either object is null, and we've not shortcut to true above, then
    //they are not equal.
    if (compareToObj == null || compareObj == null) {
      return false;
    }

    Class<? extends Object> c = compareToObj.getClass();
    // The runtime classes must match exactly, so an instance of a subclass is never equal to its
    // parent.
    if(!c.equals(compareObj.getClass())) {
      return false;
    }

    // Values such as strings or numbers have no public fields to compare
    if (isFundamentalType(c)) {
      return compareToObj.equals(compareObj);
    }

    // The array of all the struct members
    Field[] fld = c.getDeclaredFields();
    for(int i=0;i< fld.length; i++) {
      Field f = fld[i];

      // Only bothering about public fields
      int mod = f.getModifiers();
      // Private, protected, package and static fields take no part in the comparison.
      if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
        try{
          Object fo1 = f.get(compareToObj);
          Object fo2 = f.get(compareObj);

          //short-cut for nulls. If either but not both is null, return false
          //Otherwise, fall through with both being null or neither being null
          if (fo1 == null || fo2 == null) {
            if (fo1 != fo2) {
              return false;
            } else {
              continue;
            }
          }

          Class<? extends Object> fc = fo1.getClass();
          // Collection fields are compared element by element. Any other non-fundamental type is
          // compared by recursing into its public fields.
          if (isArray(fc)) {
            if (!arrEquals(fo1, fo2)) {
              return false;
            }
          } else if (isFundamentalType(fc)) {
            if (!fo1.equals(fo2) ) {
              return false;
            }
          }
          else if (! internalEquals(fo1, fo2)){
            return false;
          }
        } catch(IllegalAccessException e){
          Trace.kTopLevelLogger.error("ILLEGAL ACCESS EXCEPTION OCCURRED");
          Trace.kTopLevelLogger.error(e.getMessage());
          e.printStackTrace(System.out);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * This method always throws an exception, as StructCompare provides no
   * hash code matching its equals().
   *
   * @throws UnimplementedException
   *             In the event that this method has been called.
   */
  @Override
  public int hashCode() throws UnimplementedException {
    // Any hash-based collection that calls hashCode on a StructCompare gets this exception.
    throw new UnimplementedException();
  }

  private boolean internalEquals(Object left, Object right) {
    return new StructCompare(left).equals(right);
  }

  private String internalToString(Object obj) {
    return new StructCompare(obj).toString();
  }

  /**
   * Get the object we're encapsulating
   * @return the object that gets wrapped by StructCompare
   */
  public Object getCompareObject() {
    return compareObj;
  }

  private boolean isArray(Class<? extends Object> c){
    return Collection.class.isAssignableFrom(c);
  }

  private boolean arrEquals(Object o1, Object o2){

    Collection<? extends Object> c1 = (Collection<? extends Object>)o1;
    Collection<? extends Object> c2 = (Collection<? extends Object>)o2;

    if (c1.size() != c2.size()) {
      return false;
    }

    Iterator<? extends Object> iterator1 = c1.iterator();
    Iterator<? extends Object> iterator2 = c2.iterator();

    // The ordered flag is not passed on to nested comparisons, which always use the default
    // ordered mode.
    if (ordered) {

      //the sizes are equal, so both iterators advance in step
      while (iterator1.hasNext()) {
        if (!internalEquals(iterator1.next(), iterator2.next())) {
          return false;
        }
      }
    } else {
      //this is a crap loop.
      //doesn't deal with duplicates
      while (iterator1.hasNext()) {
        // Collection.contains calls equals on its argument, so wrapping the element makes each
        // candidate in c2 go through StructCompare.equals.
        if (!c2.contains(new StructCompare(iterator1.next()))) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean isFundamentalType(Class<? extends Object> c){

    return Arrays.binarySearch(stFundamentalTypes, c ,
        new FTypeCmp()) > -1;

  }

  static class FTypeCmp implements Comparator<Class<? extends Object>>{
    @Override
    public int compare(Class<? extends Object> o1 , Class<? extends Object>  o2){
      // Orders by fully qualified name, so classes with the same simple name in different packages
      // stay distinct.
      return o1.getName().compareTo(o2.getName());
    }
  }

  /**
   * Provides a string representation of the Struct instance which this
   * StructCompare encapsulates. This representation is much longer than
   * the Struct's toString() method, and lists all the attributes and
   * their values. The simplest way to use is to pass this StructCompare
   * object as a parameter to System.out.println().
   * @return a string representation of the Struct instance which this
   * StructCompare encapsulates
   */
  @Override
  public String toString() {
    if (null == compareObj) {
      return "(null)";
    }

    StringBuffer result = new StringBuffer("(");

    Class<? extends Object> c = compareObj.getClass();

    boolean addComma = false;

    try {
      // Sorting by name makes the output independent of declaration order.
      Field[] fld = getSortedArrayOfFields(c);

      for (int i = 0; i < fld.length; i++) {
        Field f = fld[i];
        int mod = f.getModifiers();
        if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {

          if (addComma) {
            result.append(", ");
          }

          Object fo = f.get(compareObj);
          if (fo == null){
            result.append(f.getName()).append("=null");
          }
          else{
            Class<? extends Object> fc = fo.getClass();
            if (isArray(fc)) {
              // Collection fields are printed as "[...]" without the field name in front.
              result.append(arrToString(fo));
            } else if (isFundamentalType(fc)) {
              result.append(f.getName()).append("=").append(fo.toString());
            } else {
              result.append(f.getName()).append("=");
              result.append(internalToString(fo));
            }
          }
          addComma = true;
        }
      }
    } catch (IllegalAccessException e) {
      Trace.kTopLevelLogger.error("ILLEGAL ACCESS EXCEPTION OCCURRED");
      Trace.kTopLevelLogger.error(e.getMessage());
      e.printStackTrace(System.out);
      // On an access failure the exception message is returned in place of the partly built text.
      return e.getMessage();
    }
    result.append(")");
    return result.toString();
  }

  /**
   * Gets an alphabetically sorted array of Field objects associated with a
   * class. The fields are sorted by name.
   * @param someClass the class to scan for Fields.
   * @return the sorted array.
   */
  private static Field[] getSortedArrayOfFields(
    Class<? extends Object> someClass) {
      Field[] fieldArrayUnsorted = someClass.getDeclaredFields();
      TreeMap<String, Field> treeMap = new TreeMap<String, Field>();
      for (int i = 0; i < fieldArrayUnsorted.length; i++) {
        // Field names are unique within one class, so no entry is overwritten and the array below
        // is filled exactly.
        treeMap.put(fieldArrayUnsorted[i].getName(), fieldArrayUnsorted[i]);
      }
      Collection<Field> values = treeMap.values();
      Field[] resultArray = new Field[fieldArrayUnsorted.length];
      values.toArray(resultArray);
      return resultArray;

  }

  private String arrToString(Object list){

    StringBuffer result = new StringBuffer("[");

    Collection<? extends Object> c = (Collection<? extends Object>)list;

    Iterator<? extends Object> iter = c.iterator();

    boolean addComma = false;

    while (iter.hasNext()) {

      if (addComma) {
        result.append(", ");
      }
      result.append(internalToString(iter.next()));
      addComma = true;
    }
    result.append("]");
    return result.toString();

  }

}

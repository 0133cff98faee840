package norvora.util.resources;

import norvora.util.exception.AppException;
import norvora.util.message.INFRASTRUCTURE;

import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * This class manages access to the JAXB marshal/unmarshal methods.
 */
public final class XMLBinding {

  static {

    // Disable JAXB bytecode optimization.
    System.setProperty(
        "com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
  }

  /**
   * Static private constructor of the class.
   */
  private XMLBinding() {
  }

  // ___________________________________________________________________________
  private static ThreadLocal<Map<Class<?>, Marshaller>> stMarshallerTL =
      new ThreadLocal<Map<Class<?>, Marshaller>>();
  /**
   * Per-thread caches keyed by the first bound class: one for marshallers and this one for
   * unmarshallers. JAXB marshallers and unmarshallers are not thread-safe, so each thread builds
   * and keeps its own. Entries are never removed, so they stay for the life of the thread.
   */
  private static ThreadLocal<Map<Class<?>, Unmarshaller>> stUnmarshallerTL =
      new ThreadLocal<Map<Class<?>, Unmarshaller>>();

  // _____________________________________________________________________________
  /**
   * Marshal object to string.
   *
   * @param obj - object to be marshaled
   * @param formatting - boolean to indicate whether xml shall be formatted
   * @param classesToBeBound - The type(s) to be bound by XML
   *
   * @return string containing the marshaled object
   *
   * @throws AppException if the marshalling failed.
   */
  public static String marshal(Object obj, boolean formatting,
      Class<?>... classesToBeBound) throws AppException {

    StringWriter writer = new StringWriter();
    // Throws AppException before the try when no class is given, so the catch below can always
    // read classesToBeBound[0].
    Marshaller marshaller = getMarshaller(classesToBeBound);

    try {
      // Set on every call because the cached marshaller keeps whatever formatting the previous
      // caller on this thread asked for.
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatting);
      marshaller.marshal(obj, writer);
    } catch (JAXBException e) {

      throw new AppException(INFRASTRUCTURE.ID_MARSHALL_ERROR, e).arg(
          classesToBeBound[0].getName()).arg(e.getLocalizedMessage());

    }

    return writer.toString();
  }

  // _____________________________________________________________________________
  /**
   * Unmarshals an object from the given reader.
   *
   * Cannot use Marshaller.unmarshal(inputString) since a Java string cannot
   * contain an encoding directive (e.g. &lt;?xml version='1.0' encoding='utf-8'?&gt;)
   *
   * @param reader  Reader
   * @param classesToBeBound - The type(s) to be bound by XML
   *
   * @return Instance of the unmarshaled class representing the XML
   *
   * @throws AppException if the unmarshalling failed.
   */
  public static Object unmarshal(Reader reader, Class<?>... classesToBeBound)
      throws AppException {

    try {
      // An empty class list fails inside getUnmarshaller with ID_XML_BINDING_ERROR, and that
      // passes through here uncaught. So index 0 in the catch below always exists.
      return getUnmarshaller(classesToBeBound).unmarshal(reader);
    } catch (JAXBException e) {
      throw new AppException(INFRASTRUCTURE.ID_UNMARSHALL_ERROR, e).arg(
          classesToBeBound[0].getName()).arg(e.getLocalizedMessage());
    }
  }

  // _____________________________________________________________________________
  /**
   * Get Marshaller
   *
   * @param classesToBeBound - The type(s) to be bound by XML
   *
   * @return marshaller - Marshaller implementation
   *
   * @throws AppException if problem occurred finding the Marshaller.
   */
  public static Marshaller getMarshaller(Class<?>... classesToBeBound)
      throws AppException {

    Map<Class<?>, Marshaller> map = stMarshallerTL.get();

    if (null == map) {
      map = new HashMap<Class<?>, Marshaller>();
      stMarshallerTL.set(map);
    }

    // With no classes there is no cache key, so the call is rejected.
    if (classesToBeBound.length == 0) {

      throw new AppException(INFRASTRUCTURE.ID_XML_BINDING_ERROR);
    }

    // Only the first class is the key. A later call with the same first class but different extra
    // classes gets the marshaller built for the earlier list.
    Marshaller marshaller = map.get(classesToBeBound[0]);

    if (marshaller == null) {

      try {
        // Created only on a cache miss. The noOptimize property from the static block is already
        // set by now, because that block runs when this class is first initialized.
        JAXBContext context = JAXBContext.newInstance(classesToBeBound);

        marshaller = context.createMarshaller();
        map.put(classesToBeBound[0], marshaller);

        stMarshallerTL.set(map);

      } catch (JAXBException e) {

        throw new AppException(INFRASTRUCTURE.ID_MARSHALL_ERROR, e).arg(
            classesToBeBound[0].getName()).arg(e.getLocalizedMessage());
      }

    }

    return marshaller;
  }

  // _____________________________________________________________________________
  /**
   * Get Unmarshaller
   *
   * @param classesToBeBound - The type(s) to be bound by XML
   *
   * @return Unmarshaller- Unmarshaller implementation
   *
   * @throws AppException if problem occurred finding the Unmarshaller.
   */
  public static Unmarshaller getUnmarshaller(Class<?>... classesToBeBound)
      throws AppException {

    try {
      Map<Class<?>, Unmarshaller> map = stUnmarshallerTL.get();

      if (null == map) {
        map = new HashMap<Class<?>, Unmarshaller>();
        stUnmarshallerTL.set(map);
      }

      if (classesToBeBound.length == 0) {

        throw new AppException(INFRASTRUCTURE.ID_XML_BINDING_ERROR);
      }

      // Same first-class keying as getMarshaller.
      Unmarshaller unmarshaller = map.get(classesToBeBound[0]);

      if (unmarshaller == null) {

        JAXBContext context = JAXBContext.newInstance(classesToBeBound);

        unmarshaller = context.createUnmarshaller();
        map.put(classesToBeBound[0], unmarshaller);
        stUnmarshallerTL.set(map);
      }

      return unmarshaller;
    } catch (JAXBException e) {

      throw new AppException(INFRASTRUCTURE.ID_UNMARSHALL_ERROR, e).arg(
          classesToBeBound[0].getName()).arg(e.getLocalizedMessage());
    }
  }
}

package norvora.util.audit;

import norvora.common.util.xml.dom.DOMException;
import norvora.common.util.xml.dom.Document;
import norvora.common.util.xml.dom.Element;
import norvora.common.util.xml.dom.input.SAXBuilder;
import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.exception.InformationalException;
import norvora.util.resources.Configuration;
import norvora.util.resources.StringUtil;
import norvora.util.resources.XMLParserCache;
import norvora.util.transaction.TransactionInfo;
import norvora.util.type.DateTime;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

/**
 * Audit trail functionality. An audit trail consists both of method calls and
 * data access calls. A data access call is a call which <it>uses</it> data such
 * as a read, an update, or a create. Method calls are entry into methods of
 * interest.
 *
 * Audit operations may throw exceptions.
 *
 */
public final class Audit {

  // ontology for Compact XML Tags
  // to reduce size of audit table
  /*
   * Compact XML Tag <S> - Struct <N> - structName <F> - field <A> - fieldName
   * <T> - fieldType <V> - fieldValue
   */

  private static final String kStructTagStart = "<S>";

  private static final String kStructTagEnd = "</S>";

  private static final String kStructNameTagShortName = "N";

  private static final String kStructNameTagStart = "<N>";

  private static final String kStructNameTagEnd = "</N>";

  private static final String kFieldTagShortName = "F";

  private static final String kFieldTagStart = "<F>";

  private static final String kFieldTagEnd = "</F>";

  private static final String kFieldNameTagShortName = "A";

  private static final String kFieldNameTagStart = "<A>";

  private static final String kFieldNameTagEnd = "</A>";

  private static final String kFieldTypeTagShortName = "T";

  private static final String kFieldTypeTagStart = "<T>";

  private static final String kFieldTypeTagEnd = "</T>";

  private static final String kFieldValueTagShortName = "V";

  private static final String kFieldValueTagStart = "<V>";

  private static final String kFieldValueTagEnd = "</V>";

  // ___________________________________________________________________________
  /**
   * prevent instantiation Seeing as Audit only has static methods it does not
   * make sense for it to be instantiated.
   */
  private Audit() {

    // empty
  }

  // ___________________________________________________________________________
  /**
   * Logs a method call. This method will log
   * <ul>
   * <li>transaction type</li>
   * <li>user</li>
   * <li>program name (the method which called logMethod</li>
   * <li>time</li>
   * </ul>
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  public static void logMethod() throws AppException, InformationalException {

    String username;
    // The custom user id is used only when it holds something besides trailing spaces. Null, empty
    // or all-space values fall back to the program user. logDataAccess repeats this rule, so keep
    // the two in step.
    String customUserID = TransactionInfo.getCustomUserID();

    // If custom user id is available use it for auditing, otherwise use program
    // user.
    if (!StringUtil.isNullOrEmpty(StringUtil.rtrimSpacesOnly(customUserID))) {
      username = customUserID;
    } else {
      username = TransactionInfo.getProgramUser();
    }

    final String programName = TransactionInfo.getProgramName();
    // Records the transaction's program timestamp rather than reading the clock at this call.
    final DateTime timeStamp =
        new DateTime(TransactionInfo.getProgramTimeStamp());
    final TransactionInfo.TransactionType tranType =
        TransactionInfo.getTransactionType();

    // The writer is loaded on first use, so a bad writer class name surfaces here as an
    // AppRuntimeException.
    getActual().auditMethodCall(timeStamp, username, programName, tranType);
  }

  // ___________________________________________________________________________
  /**
   * Logs an access to a database table. This method will log
   * <ul>
   * <li>transaction type</li>
   * <li>user</li>
   * <li>program name (the method which called logMethod</li>
   * <li>time</li>
   * </ul>
   *
   * @param tableName database table being accessed.
   * @param opName the name of the operation taking place.
   * @param keyObject any objects which constitute elements of a key for the
   *          object being changed.
   * @param beforeObject contents of table before op, null if non-relevant. For
   *          instance, for a create operation (e,g. an insert) there is no
   *          before image as the resource did not exist pre-operation. An update
   *          operation (e.g. a modify or an update) would result in a non-null
   *          before image, as would a delete operation (where a resource that
   *          was there previously has been removed).
   * @param afterObject contents of table after op, null if non-relevant.
   * @param operationType create/read/update/delete (CRUD).
   *
   * @throws AppException generic Appish exception.
   * @throws InformationalException used to indicate to the client that something
   *           has gone wrong.
   */
  public static void logDataAccess(final String tableName, final String opName,
      final Object keyObject, final Object beforeObject,
      final Object afterObject,
      final AuditLogInterface.OperationType operationType)
      throws AppException, InformationalException {
    // invoke the hook now to ensure that preDataAccess is still called
    // when auditing is turned off.
    final DataAccessHook dataAccessHookImpl = getDataAccessHook();

    // The hook runs before the noxmlaudit check, so it is called even when XML auditing is
    // switched off. An exception from the hook ends this method before anything is written.
    if (dataAccessHookImpl != null) {
      dataAccessHookImpl.preDataAccess(tableName, opName, keyObject,
          beforeObject, afterObject, operationType);
    }

    // When this property is true, no XML is built and nothing reaches the audit writer.
    if (Configuration
        .getBooleanProperty("norvora.audit.audittrail.noxmlaudit")) {
      return;
    }

    String username;
    final String customUserID = TransactionInfo.getCustomUserID();

    // If custom user id is available use it for auditing, otherwise use program
    // user.
    if (!StringUtil.isNullOrEmpty(StringUtil.rtrimSpacesOnly(customUserID))) {
      username = customUserID;
    } else {
      username = TransactionInfo.getProgramUser();
    }

    final String programName = TransactionInfo.getProgramName();
    final DateTime timeStamp =
        new DateTime(TransactionInfo.getProgramTimeStamp());
    final TransactionInfo.TransactionType tranType =
        TransactionInfo.getTransactionType();

    // A null object becomes an empty string. A create with a null before object therefore passes
    // "" as its before image, and a delete with a null after object passes "" as its after image.
    final String keyRepresentation = getXmlStringRepresentation(keyObject);
    final String beforeRepresentation = getXmlStringRepresentation(beforeObject);
    final String afterRepresentation = getXmlStringRepresentation(afterObject);

    getActual().auditDataAccessCall(timeStamp, username, programName, tranType,
        tableName, keyRepresentation, beforeRepresentation,
        afterRepresentation, operationType);
  }

  // ___________________________________________________________________________
  /**
   * Convert an object into an XML representation.
   *
   * @return object as XML representation.
   *
   * @param objectToConvert object we want to see as an xml doc.
   */
  public static String getXmlStringRepresentation(
      final Object objectToConvert) {
    String result;

    if (objectToConvert != null) {
      // Each call builds into a fresh document, so no buffer or indent state is carried from one
      // conversion to the next.
      final AuditDocument doc = new AuditDocument();
      final AuditStructVisitor auditStructVisitor = new AuditStructVisitor(doc);
      auditStructVisitor.convert(objectToConvert);
      result = doc.getAsString();
    } else {
      result = "";
    }

    return result;
  }

  // ___________________________________________________________________________
  /**
   * Assign a new logger to perform auditing.
   *
   * @param auditLogger logger to assign.
   */
  public static synchronized void setAuditLogger(final Object auditLogger) {
    // Anything that is not an AuditLogInterface fails here with ClassCastException. Passing null
    // has the same effect as resetActual: the next getActual loads the configured writer again.
    stActualImpl = (AuditLogInterface) auditLogger;
  }

  // ___________________________________________________________________________
  /**
   * set instance of actual class back to null
   */
  public static synchronized void resetActual() {
    stActualImpl = null;
  }

  // ___________________________________________________________________________
  /**
   * Get the actual implementation of the audit trail.
   *
   * @return actual audit implementation.
   */
  private static synchronized AuditLogInterface getActual()
      throws AppRuntimeException {

    // Synchronized with setAuditLogger and resetActual, so one writer instance is created and
    // shared by all threads.
    if (stActualImpl != null) {
      return stActualImpl;
    }

    String className =
        Configuration.getProperty("norvora.custom.audit.writer");

    // With no custom writer configured, the standard database writer is used.
    if (className == null) {
      className = "norvora.util.internal.misc.impl.StandardDatabaseAudit";
    }

    try {
      // The class needs an accessible no-argument constructor. On any failure the field stays
      // null, so the next call tries to load the class again.
      stActualImpl = (AuditLogInterface) Class.forName(className).newInstance();
    } catch (final ClassNotFoundException e) {
      throw new AppRuntimeException(e);
    } catch (final IllegalAccessException e) {
      throw new AppRuntimeException(e);
    } catch (final InstantiationException e) {
      throw new AppRuntimeException(e);
    }

    return stActualImpl;
  }

  // ___________________________________________________________________________
  /**
   * Get the Data Access implementation of the data access hook.
   *
   * @return actual data access implementation. Note, if the environment property
   *         isn't set then we return null.
   */
  private static synchronized DataAccessHook getDataAccessHook()
      throws AppRuntimeException {

    // Once loaded, the hook is kept for the life of the class; resetActual does not clear it.
    if (stDataAccessHookImpl != null) {
      return stDataAccessHookImpl;
    }

    final String className =
        Configuration.getProperty("norvora.custom.predataaccess.hook");

    // A blank property returns null without caching anything, so the property is read again on
    // every data access.
    if (StringUtil.isNullOrEmpty(StringUtil.rtrimSpacesOnly(className))) {
      return null;
    }

    try {
      stDataAccessHookImpl =
        (DataAccessHook) Class.forName(className).newInstance();
    } catch (final ClassNotFoundException e) {
      throw new AppRuntimeException(e);
    } catch (final IllegalAccessException e) {
      throw new AppRuntimeException(e);
    } catch (final InstantiationException e) {
      throw new AppRuntimeException(e);
    }

    return stDataAccessHookImpl;
  }

  // ___________________________________________________________________________
  /**
   * Compare before and after audit strings for an update operation. Take as
   * input the before and after strings and return the difference. All fields
   * which are common are removed, with the exception of the entity which is
   * kept to preserve the structure of the data.
   *
   * @param beforeImageStructAudit a String containing a before image audit
   *          structure.
   * @param afterImageStructAudit a String containing an after image audit
   *          structure.
   *
   * @return an audit structure containing only the differences
   *         between the two inputs.
   *
   * @throws AppRuntimeException parsing errors.
   */
  public static String parseChangedAuditValues(final String beforeImageStructAudit,
          final String afterImageStructAudit) throws AppRuntimeException {

    // This builder refuses any input that declares a DTD.
    final SAXBuilder builder = XMLParserCache.getSAXBuilderDisallowAllDTD();

    try {
      final Document beforeRepDoc =
          builder.build(new StringReader(beforeImageStructAudit));
      final Document afterRepDoc =
          builder.build(new StringReader(afterImageStructAudit));

      return parseChangedAuditValues(beforeRepDoc, afterRepDoc);
    } catch (final DOMException e) {
      throw new AppRuntimeException(e);
    }
  }

  /**
   * Compare before and after audit documents, keeping the struct name and
   * only the fields which differ.
   *
   * @param beforeImage the before image audit document.
   * @param afterImage the after image audit document.
   *
   * @return an audit structure containing only the differences
   *         between the two inputs.
   *
   * @throws AppRuntimeException processing errors.
   */
  public static String parseChangedAuditValues(
      final Document beforeImage, final Document afterImage)
      throws AppRuntimeException {

    final StringBuffer insertDetails = new StringBuffer();

    // Save reference to the two trees
    final Element beforeRepRoot = beforeImage.getRootElement();
    final Element afterRepRoot = afterImage.getRootElement();

    // Children are paired by position, not by field name. The before image must have at least as
    // many children as the after image, in the same order. Extra before children are ignored.
    final List<Element> afterTags = afterRepRoot.getChildren();
    final Iterator<Element> afterTagIterator = afterTags.iterator();

    final List<Element> beforeTags = beforeRepRoot.getChildren();
    final Iterator<Element> beforeTagIterator = beforeTags.iterator();

    while (afterTagIterator.hasNext()) {

      final Element afterTag = afterTagIterator.next();
      final Element beforeTag = beforeTagIterator.next();

      // Only the N child opens the output struct. The closing </S> is appended at the end in every
      // case.
      if (afterTag.getName().equals(kStructNameTagShortName)) {
        insertDetails.append(kStructTagStart)
            .append(kStructNameTagStart)
            .append(afterTag.getText())
            .append(kStructNameTagEnd);
      }

      // Tags are matched by their single-letter names, so both inputs must already be in compacted
      // form. Long-form FIELD tags match neither check and are skipped.
      if (afterTag.getName().equals(kFieldTagShortName)) {
        // A field is kept when its name, type or value differs. For example, before
        // <F><A>amount</A><T>int</T><V>5</V></F> and after <V>7</V> in the same position yield
        // <F><A>amount</A><T>int</T><V>7</V></F>.
        if (!afterTag.getChild(kFieldNameTagShortName)
            .getText()
            .equals(
            beforeTag.getChild(kFieldNameTagShortName).getText())
            || !afterTag.getChild(kFieldTypeTagShortName)
                .getText()
                .equals(beforeTag.getChild(kFieldTypeTagShortName)
                    .getText())
                    || !afterTag.getChild(kFieldValueTagShortName)
                    .getText()
                    .equals(beforeTag.getChild(kFieldValueTagShortName)
                        .getText())) {

          insertDetails.append(kFieldTagStart)
          .append(kFieldNameTagStart).append(afterTag
              .getChild(kFieldNameTagShortName).getText())
              .append(kFieldNameTagEnd);

          insertDetails.append(kFieldTypeTagStart).append(afterTag
              .getChild(kFieldTypeTagShortName).getText())
              .append(kFieldTypeTagEnd);

          // getText returns the parsed, unescaped text, so the value is escaped again before it is
          // written back into XML.
          final String escapedXml = AuditDocument.escape(afterTag
              .getChild(kFieldValueTagShortName).getText());

          insertDetails.append(kFieldValueTagStart).append(escapedXml)
          .append(kFieldValueTagEnd)
          .append(kFieldTagEnd);
        }
      }
    }
    return insertDetails.append(kStructTagEnd).toString();
  }

  // ___________________________________________________________________________
  /**
   * Method that takes an XML audit string as input and returns a compacted
   * version. This is done by
   * <ul>
   * <li>changing the tag names to single letter names;</li>
   * <li>removing all spaces; and</li>
   * <li>removing all newlines.</li>
   * </ul>
   *
   *
   * @param uncompactedXMLString An audit XML string to be compacted.
   * @return String compacted audit string.
   */
  public static String compactXML(final String uncompactedXMLString) {

    // A null input gives an empty string, matching what getXmlStringRepresentation returns for
    // null.
    if (uncompactedXMLString == null) {
      return "";
    }

    String returnString;

    // removal of any spaces is done using replace with global changes on the
    // strings for speed
    returnString = StringUtil.replace(uncompactedXMLString, " ", "");

    // removal of any newlines
    returnString = StringUtil.replace(returnString, "\n", "");

    // Spaces and newlines are already gone, so the indented long form collapses before tags are
    // renamed. For example, "<FIELD>\n  <FNAME>id</FNAME>" becomes "<F><A>id</A>". "<STRUCT>"
    // cannot match "</STRUCT>" because of the slash. STRUCT_LIST tags have no compact form and
    // pass through unchanged.
    returnString = StringUtil.replace(returnString, "<STRUCT>",
        kStructTagStart);
    returnString = StringUtil.replace(returnString, "<SNAME>",
        kStructNameTagStart);
    returnString = StringUtil.replace(returnString, "<FIELD>",
        kFieldTagStart);
    returnString = StringUtil.replace(returnString, "<FNAME>",
        kFieldNameTagStart);
    returnString = StringUtil.replace(returnString, "<TYPE>",
        kFieldTypeTagStart);
    returnString = StringUtil.replace(returnString, "<VALUE>",
        kFieldValueTagStart);

    returnString = StringUtil.replace(returnString, "</STRUCT>",
        kStructTagEnd);
    returnString = StringUtil.replace(returnString, "</SNAME>",
        kStructNameTagEnd);
    returnString = StringUtil.replace(returnString, "</FIELD>",
        kFieldTagEnd);
    returnString = StringUtil.replace(returnString, "</FNAME>",
        kFieldNameTagEnd);
    returnString = StringUtil.replace(returnString, "</TYPE>",
        kFieldTypeTagEnd);
    returnString = StringUtil.replace(returnString, "</VALUE>",
        kFieldValueTagEnd);

    return returnString;
  }

  // ___________________________________________________________________________
  /**
   * Hook used during a write(s) to/from some storage. The default
   * implementation will write details to our defined store of choice (the
   * logger). A custom implementation may be defined by the developer if they so
   * wish. For instance, applications may choose to have special rules governing
   * auditing.
   */
  private static AuditLogInterface stActualImpl;

  /**
   * Hook used by the custom data access hook. The user class must implement the
   * data access hook.
   */
  private static DataAccessHook stDataAccessHookImpl;
}

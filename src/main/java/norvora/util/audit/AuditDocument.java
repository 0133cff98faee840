package norvora.util.audit;

/**
 * This is a hand built XML document, written directly to a buffer rather than
 * by using an XML parser library such as JDOM, SAX or DOM.
 *
 */
class AuditDocument {

  // _________________________________________________________________________
  /**
   * constructor.
   */
  public AuditDocument() {
    // Each indent level is two spaces wide.
    indentLevel = 0;
    indentSize = 2;
  }

  // _________________________________________________________________________
  /**
   * get the document content as a string.
   *
   * @return document content as a String.
   */
  public String getAsString() {
    return buffer.toString();
  }

  // _________________________________________________________________________
  /**
   * generate a field for the document. A field String consists of a name, type,
   * and value, these are all included here.
   *
   * @param value string representation of the value.
   * @param name name of the field.
   * @param type type of the field, such as int, Date, String and so forth.
   */
  public void field(final String value, final String name,
      final String type) {

    // determine if that enough capacity in the buffer to hold the string we are
    // about to write, if not, let the buffer reallocate for us

    final int kSpaceLength = kSpace.length();

    // create a field and write it out; 58 is the combined length of the
    // field, name, type and value tags
    final int length =
        58 + (indentLevel + 1)
        * indentSize
        * kSpaceLength
        * 3
        + indentLevel
        * indentSize
        * kSpaceLength * 2
        + name.length()
        + type.length()
        + value.length() + 5 * kNewLine.length();

    // The 58 is the tag lengths: FIELD 7+8, FNAME 7+8, TYPE 6+7 and VALUE 7+8. Three lines are
    // indented at indentLevel+1 and two at indentLevel, and there are five newlines. At
    // indentLevel 1 this gives 58 + 12 + 4 + 5 = 79, plus the name, type and value lengths.
    buffer.ensureCapacity(length);

    // fieldBegin raises indentLevel and fieldEnd lowers it, so a complete field leaves the level
    // unchanged.
    fieldBegin(name);

    indent();
    buffer.append(kTypeStart);
    buffer.append(type);
    buffer.append(kTypeEnd);
    buffer.append(kNewLine);

    indent();
    buffer.append(kValueStart);
    // The value is written as given, so callers must escape it first.
    buffer.append(value);
    buffer.append(kValueEnd);
    buffer.append(kNewLine);

    fieldEnd();
  }

  // _________________________________________________________________________
  /**
   * output the name of the field, which also marks the start of a
   * field.
   *
   * @param name name of the field.
   */
  public void fieldBegin(final String name) {
    indent();

    buffer.append(kFieldStart);
    buffer.append(kNewLine);

    indentIn();
    buffer.append(kFieldNameStart);
    buffer.append(name);
    buffer.append(kFieldNameEnd);
    buffer.append(kNewLine);
  }

  // _________________________________________________________________________
  /**
   * mark the end of a field.
   */
  public void fieldEnd() {
    indentOut();
    buffer.append(kFieldEnd);
    buffer.append(kNewLine);
  }

  // _________________________________________________________________________
  /**
   * mark the start of an array of structs.
   */
  public void structListBegin() {
    indent();
    buffer.append(kStructListStart);
    buffer.append(kNewLine);

    // The level is raised without indenting a line, because the next line comes from structBegin,
    // which indents itself. The indentOut in structListEnd undoes this.
    indentLevel++;
  }

  // _________________________________________________________________________
  /**
   * mark the end of an array of structs.
   */
  public void structListEnd() {
    indentOut();
    buffer.append(kStructListEnd);
    buffer.append(kNewLine);
  }

  // _________________________________________________________________________
  /**
   * mark the start of a struct.
   *
   * @param type type name of this struct.
   */
  public void structBegin(final String type) {
    // Must be paired with structEnd to restore indentLevel.
    indent();
    buffer.append(kStructStart);
    buffer.append(kNewLine);
    indentIn();

    buffer.append(kStructNameStart);
    buffer.append(type);
    buffer.append(kStructNameEnd);
    buffer.append(kNewLine);
  }

  // _________________________________________________________________________
  /**
   * Mark the end of a struct definition.
   */
  public void structEnd() {
    indentOut();
    buffer.append(kStructEnd);
    buffer.append(kNewLine);
  }

  // _________________________________________________________________________
  /**
   * Escape the given str.
   *
   * @param value string to escape.
   *
   * @return escaped version of str.
   */
  public static String escape(final String value) {

    // The value must not be null. '&' is handled in the same pass, so entities produced here are
    // not escaped twice. For example, "a<b" becomes "a&lt;b".
    final StringBuffer s = new StringBuffer("");

    for (int i = 0; i < value.length(); ++i) {
      final char character = value.charAt(i);

      switch (character) {
        case '<':
          s.append("&lt;");
          break;
        case '>':
          s.append("&gt;");
          break;
        case '\"':
          s.append("&quot;");
          break;
        case '\'':
          s.append("&apos;");
          break;
        case '&':
          s.append("&amp;");
          break;
        default:
          s.append(value.charAt(i));
      }
    }

    return s.toString();
  }

  // _________________________________________________________________________
  /**
   * custom begin tags.
   */
  private static final String kStructStart = "<STRUCT>";

  private static final String kFieldStart = "<FIELD>";

  private static final String kFieldNameStart = "<FNAME>";

  private static final String kTypeStart = "<TYPE>";

  private static final String kValueStart = "<VALUE>";

  private static final String kStructListStart = "<STRUCT_LIST>";

  private static final String kStructNameStart = "<SNAME>";

  // _________________________________________________________________________
  /**
   * custom end tags.
   */
  private static final String kStructEnd = "</STRUCT>";

  private static final String kFieldEnd = "</FIELD>";

  private static final String kFieldNameEnd = "</FNAME>";

  private static final String kTypeEnd = "</TYPE>";

  private static final String kValueEnd = "</VALUE>";

  private static final String kStructListEnd = "</STRUCT_LIST>";

  private static final String kStructNameEnd = "</SNAME>";

  // _________________________________________________________________________
  /**
   * cosmetics.
   */
  private static final String kSpace = " ";

  private static final String kNewLine = "\n";

  // _________________________________________________________________________
  /**
   * buffer to write the document to.
   */
  private final StringBuffer buffer = new StringBuffer();

  // _________________________________________________________________________
  /**
   * current indent level.
   */
  private int indentLevel;

  // _________________________________________________________________________
  /**
   * size of the indent buffer.
   */
  private final int indentSize;

  // _________________________________________________________________________
  /**
   * indent a field.
   */
  private void indentIn() {
    indentLevel++;
    indent();
  }

  // _________________________________________________________________________
  /**
   * indent to reverse an indentIn.
   */
  private void indentOut() {
    // Each End call must follow its Begin. Otherwise indentLevel drops below zero and indent
    // writes nothing.
    indentLevel--;
    indent();
  }

  // _________________________________________________________________________
  /**
   * Indent a string.
   */
  private void indent() {

    // indentLevel * indentSize is the correct size to indent by for
    // consistency within a document.
    for (int i = 0; i < (indentLevel * indentSize); ++i) {
      buffer.append(kSpace);
    }
  }
}

package norvora.util.exception;

import norvora.util.common.util.MessageUtil;
import norvora.util.message.CatEntry;
import norvora.util.resources.ProgramLocale;
import norvora.util.type.CodeTableItemIdentifier;
import norvora.util.type.Date;
import norvora.util.type.DateTime;
import norvora.util.type.Money;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * A catalog message plus positional arguments, rendered per locale on demand. The raw text for the
 * last locale used is cached.
 */
public class LocalisableString {

  /**
   * The cached rawTest locale.
   */
  private Locale cachedRawTextLocale;

  /**
   * The cachedRawText.
   */
  private String cachedRawText;

  private final CatEntry catEntry;

  /**
   * Stays null until the first arg call or getArguments. The order of adding decides the argument
   * number.
   */
  private ArrayList arguments;

  /**
   * Creates a new <code>LocalisableString</code> instance.
   * 
   * <p>
   * The message catalog entry is passed in here.
   * </p>
   * 
   * @param catalogEntry Message catalog entry containing the template message.
   */
  public LocalisableString(CatEntry catalogEntry) {

    // No text is read from the catalog until a message is first rendered.
    catEntry = catalogEntry;

  }

  /**
   * Internal method: Initializes the list of message arguments.
   */
  private void initArgs() {

    if (arguments == null) {

      arguments = new ArrayList();

    }

  }

  /**
   * Adds the specified <code>long</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(long arg) {

    // Boxed and stored like any Number.
    return arg(Long.valueOf(arg));
  }

  /**
   * Adds the specified <code>double</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(double arg) {

    return arg(Double.valueOf(arg));
  }

  /**
   * Adds the specified <code>Number</code> argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A refernce back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(Number arg) {

    initArgs();

    arguments.add(arg);

    return this;

  }

  /**
   * Adds the specified <code>boolean</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(boolean arg) {

    initArgs();

    // Stored as a Boolean with the same value.
    arguments.add(Boolean.valueOf(String.valueOf(arg)));

    return this;

  }

  /**
   * Adds the specified <code>char</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(char arg) {

    initArgs();

    arguments.add(Character.valueOf(arg));

    return this;
  }

  /**
   * Adds the specified <code>String</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(String arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Adds the specified <code>StringBuffer</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(StringBuffer arg) {

    initArgs();

    // Stored as a snapshot string, so later changes to the buffer don't reach the message. A null
    // buffer throws NullPointerException.
    arguments.add(arg.toString());

    return this;
  }

  /**
   * Adds the specified <code>Date</code> argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(Date arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Adds the specified <code>DateTime</code> argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(DateTime arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Adds the specified <code>Money</code> value argument to this
   * <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(Money arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  /**
   * Adds the specified <code>CodeTableItemIdentifier</code> value argument to
   * this <code>LocalisableString</code> instance.
   * 
   * <p>
   * Note: The positional argument numbering is implicit. For example, the first
   * argument added to the string is assigned to argument number zero, the
   * second assigned to argument one, etc.
   * </p>
   * 
   * @param arg A argument value.
   * 
   * @return A reference back to "this" object so that the <tt>arg</tt> methods
   * may be chained.
   */
  public LocalisableString arg(CodeTableItemIdentifier arg) {

    initArgs();

    arguments.add(arg);

    return this;
  }

  private String getRawText(Locale locale) {

    // Locales compare by identity, so an equal but distinct Locale object reloads the text. Only
    // one locale is cached, so alternating locales reload each time.
    if (cachedRawText == null || cachedRawTextLocale == null
        || cachedRawTextLocale != locale) {

      cachedRawText = getCatEntry().getMessageText(locale);

      cachedRawTextLocale = locale;
    }

    return cachedRawText;
  }

  /**
   * Returns the parameters for this message.
   * 
   * 
   * @return The message arguments.
   */
  public ArrayList getArguments() {

    // Returns the live list, not a copy, so caller changes alter the message. Once this has run,
    // arguments is never null.
    initArgs();

    return arguments;
  }

  public CatEntry getCatEntry() {

    return catEntry;
  }

  /**
   * Tests two instances of <code>LocalisableString</code> for equality.
   * 
   * @param entry
   * 
   * @return True or False, depending on whether or not the two
   * <code>LocalisableString</code> instances are equal.
   */

  @Override
  public boolean equals(Object entry) {

    return entry.equals(catEntry);
  }

  /**
   * Overrides <code>Object.toString()</code> and returns the string
   * representation of this <code>LocalisableString</code> object.
   * 
   * The field formatting of this string is purely intended for ease of
   * debugging, and is not intended to represent anything in particular.
   */
  @Override
  public String toString() {

    return toString(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Returns the string representation of this <code>LocalisableString</code>
   * object.
   * 
   * The field formatting of this string is purely intended for ease of
   * debugging, and is not intended to represent anything in particular.
   * 
   * @param locale The language locale.
   * 
   * @return A String with the reference string text.
   */
  public String toString(String locale) {

    return toString(ProgramLocale.parseLocale(locale));
  }

  /**
   * Returns the string representation of this <code>LocalisableString</code>
   * object.
   * 
   * The field formatting of this string is purely intended for ease of
   * debugging, and is not intended to represent anything in particular.
   * 
   * @param locale The language locale.
   * 
   * @return A String with the reference string text.
   */
  public String toString(Locale locale) {

    String catName = getCatEntry().getCatalog().getCatalogName();

    // Keeps the part after the last dot. Example: "a.b.CAT" becomes "CAT"; a name with no dot is
    // kept whole.
    int posDot = catName.lastIndexOf('.');

    if (posDot > -1) {
      catName = catName.substring(++posDot);
    }

    // Form: "CAT:entry: message".
    return catName + ":" + getCatEntry().getEntry() + ":" + " "
        + getMessage(locale);
  }

  /**
   * Overrided method that block uses of this functions.
   * 
   * @return NA.
   * 
   * @throws UnimplementedException Due to the method not being implemented.
   */
  @Override
  public int hashCode() throws UnimplementedException {

    // Always throws, so instances must not go into hash-based collections.
    throw new UnimplementedException();

  }

  /**
   * Returns a text stream that contains the packed form of the string.
   * 
   * <P>
   * A packed string includes the message catalog name / entry name and
   * embedded argument values. The unpackMessage() method can be used to unpack
   * a packed message string.
   * </P>
   * 
   * @return String A packed form of the message - see API documentation.
   */
  public String toClientFormattedText() {

    // The result is "3::" followed by the packed catalog name, entry and string arguments.
    StringBuffer translated = new StringBuffer("3:");
    translated.append("");
    translated.append(":");

    ArrayList<String> messageList = new ArrayList<String>();
    /*
     * following block is to change data type to String.
     */
    if (arguments != null) {

      Iterator<Object> iterator = arguments.iterator();
      /*
       * we check all arguments, if argument has special type, like Date,
       * DateTime, Money, etc, we change the type into String according to
       * preference format. If not, we just convert argument to String.
       */
      while (iterator.hasNext()) {
        Object argObject = iterator.next();
        String argString = null;

        // Dates and date-times use fixed patterns, independent of any locale.
        if (argObject instanceof Date) {

          try {
            Date dateObj = (Date) argObject;
            argString =
              norvora.util.resources.Locale.getFormattedDate(dateObj,
                "yyyy-MM-dd");
          } catch (Exception e) {
            // On a formatting failure the error is printed and argString stays null. The null
            // entry keeps later arguments in their positions.
            e.printStackTrace();
          }
        } else if (argObject instanceof DateTime) {
          try {
            DateTime datetimeObj = (DateTime) argObject;
            argString =
              norvora.util.resources.Locale.getFormattedDateTime(datetimeObj,
                "yyyy-MM-dd HH:mm:ss");
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (argObject instanceof Money) {
          try {
            Money moneyObj = (Money) argObject;
            // Money is always formatted in the default server locale.
            argString =
              moneyObj.setLocalisedString(
                ProgramLocale.parseLocale(ProgramLocale
                  .getDefaultServerLocale()),
                moneyObj.getValue());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Null arguments become "null".
          argString = String.valueOf(argObject);
        }
        messageList.add(argString);
      }
    }
    translated.append(MessageUtil.packMessage(getCatEntry().getCatalog()
      .getCatalogName(), getCatEntry().getEntry(), messageList));

    return new String(translated); 

  }

  /**
   * Returns a text stream that contains the packed form of the string. A packed
   * string includes the message catalog name / entry name and embedded
   * argument values. The unpackMessage() method can be used to unpack a packed
   * message string.
   * 
   * @return String A packed form of the message.
   */
  String toInformationalDetails() {

    // Unlike toClientFormattedText, this passes the argument objects unconverted and has no "3::"
    // prefix.
    return MessageUtil.packMessage(getCatEntry().getCatalog().getCatalogName(),
      getCatEntry().getEntry(), arguments);
  }

  /**
   * Returns the localised message.
   * 
   * @return String The message in the default server locale.
   */

  public String getMessage() {

    return getMessage(ProgramLocale.getDefaultServerLocale());
  }

  /**
   * Returns the localised message.
   * 
   * Performs MessageFormat formatting of the raw text with the arguments, into
   * a localised string.
   * 
   * @param locale The language locale
   * 
   * @return String The message in the specified locale.
   */

  public String getMessage(String locale) {

    return getMessage(ProgramLocale.parseLocale(locale));
  }

  /**
   * Returns the localised message.
   * 
   * Performs MessageFormat formatting of the raw text with the arguments, into
   * a localised string.
   * 
   * @param locale The language locale
   * 
   * @return String The message in the specified locale.
   */
  public String getMessage(Locale locale) {

    // arguments may still be null here when no arg was ever added.
    return norvora.util.message.MessageUtil.mergeTextAndArguments(
      getRawText(locale), arguments, locale);
  }

}

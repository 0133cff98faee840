package norvora.common.util.xml.dom.output;

/**
 * The layout an {@link XMLOutputter} writes a document in.
 */
public final class Format {

  /** The JDOM format this format stands for. */
  final org.jdom2.output.Format jdomFormat;

  private Format(final org.jdom2.output.Format format) {
    jdomFormat = format;
  }

  /**
   * Returns the pretty format: two space indent, one element a line.
   *
   * @return A new pretty format.
   */
  public static Format getPrettyFormat() {
    return new Format(org.jdom2.output.Format.getPrettyFormat());
  }

  /**
   * Returns the compact format: whitespace normalised, no indentation.
   *
   * @return A new compact format.
   */
  public static Format getCompactFormat() {
    return new Format(org.jdom2.output.Format.getCompactFormat());
  }
}

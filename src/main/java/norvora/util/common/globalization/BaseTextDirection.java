package norvora.util.common.globalization;

/**
 * The base text direction a user may prefer (user preference "g11n.btd"),
 * read by the bidirectional text engine.
 */
public enum BaseTextDirection {

  /** Left to right. */
  LTR,

  /** Right to left. */
  RTL,

  /** Taken from the first strong directional character of the text. */
  AUTO
}

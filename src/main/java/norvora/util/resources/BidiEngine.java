package norvora.util.resources;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UCharacterDirection;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

/**
 * This class implements the algorithm for BiDi transform process.
 * 
 */

public final class BidiEngine {

  /**
   * Stands for the result format and is needed when current function is called
   * recursively.
   */
  private static String stResultFormat = "IR";

  // //////////////////////////////////////////////////////////////////////////
  // Public functions
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Based on the user bidi text direction preference value (LTR, RTL or AUTO),
   * the original format (InputFormat) is decided and the text is transformed
   * into the desired result format (VLYNN). If the preference is none of these
   * values, the text is returned unchanged.
   * 
   * @param asInputText
   *          A string includes the message that should be transformed.
   * 
   * @return A transformed string equivalent to original string except that the
   *         bidirection engine has been applied.
   */

  public static String bidiTransform(String asInputText) {

    // The preference value is compared against the names of the three BaseTextDirection constants;
    // a null or unknown value matches none of them and falls through to the final else.
    String lstrTextDirection = norvora.util.resources.UserPreference
        .getPreference("g11n.btd");
    // The result format is fixed as visual LTR, so only the input format depends on the
    // preference.
    String lstrInputFormat = "ILYNN";
    String lstrResultFormat = "VLYNN";

    if (norvora.util.common.globalization.BaseTextDirection.LTR.toString().equals(
        lstrTextDirection)) {
      lstrInputFormat = "ILYNN";
    } else if (norvora.util.common.globalization.BaseTextDirection.RTL.toString()
        .equals(lstrTextDirection)) {
      lstrInputFormat = "IRYNN";
    } else if (norvora.util.common.globalization.BaseTextDirection.AUTO
        .toString().equals(lstrTextDirection)) {
      lstrInputFormat = "ICYNN";
    } else {
      // An unrecognized preference skips the transform entirely, so no format check or reordering
      // happens.
      return asInputText;
    }

    // With RTL, "IRYNN" to "VLYNN" differ only in the first two characters, so only reordering
    // runs, with no mirroring and no shaping.
    return bidiTransform(asInputText, lstrInputFormat, lstrResultFormat);
  }

  /**
   * Transforms the text from the given original format to the given desired
   * format.
   * 
   * @param asInputText
   *          A string includes the message that should be transformed.
   * @param asInputFormat
   *          A string specifies the original format of asInputText.
   * @param asResultFormat
   *          A string specifies the desired format of asInputText.
   * 
   * @return A transformed string equivalent to original string except that the
   *         bidirection engine has been applied.
   * 
   */

  private static String bidiTransform(String asInputText, String asInputFormat,
      String asResultFormat) {

    // Empty text is returned before the format check. When only one of the two formats is empty,
    // the text goes on to the check below and throws.
    if ((("".equals(asInputFormat)) && ("".equals(asResultFormat)))
        || ("".equals(asInputText))) {
      return asInputText;
    }

    // Each format is five characters: ordering, orientation, a character that decides mirroring,
    // and two shaping characters that only doShape reads.
    if (!(asInputFormat.matches("^[(I|V)][(L|R|C|D)][(Y|N)][(S|N)][N|H|C|A]$"))
        || !(asResultFormat
            .matches("^[(I|V)][(L|R|C|D)][(Y|N)][(S|N)][N|H|C|A]$"))) {
      throw new norvora.util.exception.AppRuntimeException(
          norvora.util.message.INFRASTRUCTURE.RUN_ID_BIDI_LAYOUT_FORMAT_INCORRECT);
    }

    // Identical formats return early and leave stResultFormat as it was.
    if (asInputFormat.equals(asResultFormat)) {
      return asInputText;
    }

    // This is a provisional value. doBidiReorder replaces it with the resolved ordering and
    // orientation, and doShape reads it afterwards.
    stResultFormat = asResultFormat.charAt(0) + "R";

    short lpReorderMode = 0;

    // Mirroring is requested only when the third characters differ.
    if ((asInputFormat.charAt(2)) != (asResultFormat.charAt(2))) {
      lpReorderMode = Bidi.DO_MIRRORING;
    }

    // Reordering sees only ordering and orientation, the first two characters.
    String lstrTmpText = doBidiReorder(asInputText, asInputFormat.substring(0,
        2), asResultFormat.substring(0, 2), lpReorderMode);

    // Shaping runs after reordering so that it works on the reordered text and the final
    // stResultFormat.
    if (!(asInputFormat.substring(3).equals(asResultFormat.substring(3)))) {
      lstrTmpText = doShape(asInputFormat.substring(3), asResultFormat
          .substring(3), lstrTmpText);
    }

    return lstrTmpText;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Private functions
  // //////////////////////////////////////////////////////////////////////////
  /**
   * This function is called to take the responsibility of bidi reorder process.
   * Based on original input format and desired result format, the operations in
   * details include deciding the basic writing direction, deciding input text
   * direction by first strong direction and doing Bidi reorder using the ICU
   * Bidi class.
   * 
   * @param asInputText
   *          A string includes the message that should be transformed.
   * @param asInputFormat
   *          A string specifies the original format of asInputText.
   * @param asResultFormat
   *          A string specifies the desired format of asInputText.
   * @param apReorderMode
   *          The options passed to Bidi.writeReordered, either 0 or
   *          Bidi.DO_MIRRORING.
   *          
   * @return A transformed string equivalent to original string except that the
   *         bidirection engine has been applied.
   * 
   */

  private static String doBidiReorder(String asInputText,
      String asInputFormat, String asResultFormat, short apReorderMode) {
    Bidi lObjUbidi1 = new Bidi();
    Bidi lObjUbidi2 = new Bidi();

    String lstrInputOrdering = asInputFormat.substring(0, 1);
    String lstrResultOrdering = asResultFormat.substring(0, 1);
    String lstrInputOrientation = asInputFormat.substring(1, 2);
    String lstrResultOrientation = asResultFormat.substring(1, 2);

    String lstrInputFormatMod = lstrInputOrdering + lstrInputOrientation;
    String lstrResultFormatMod = lstrResultOrdering + lstrResultOrientation;

    // A value of -1 means no strong character was found.
    byte lpTextDirection = -1;
    String lstrTmpText = asInputText;

    // Determine the input text direction by the first strong direction
    if (("C".equals(lstrInputOrientation))
        || ("D".equals(lstrInputOrientation))) {

      // A contextual input orientation (C or D) is replaced by the direction of the first strong
      // character.
      lpTextDirection = firstStrongDir(lstrTmpText);

      if ("C".equals(lstrResultOrientation)
          || "D".equals(lstrResultOrientation)) {
        // When both sides are contextual and a strong character exists, the text is returned as
        // is, and only the recorded result orientation is set.
        if ((lpTextDirection == 0) || (lpTextDirection == 1)) {
          stResultFormat = lstrResultOrdering
              + (lpTextDirection == 0 ? "L" : "R");
          return lstrTmpText;
        } else {
          // When there is no strong character, C falls back to L and D falls back to R.
          lstrInputOrientation = "C".equals(lstrInputOrientation) ? "L" : "R";
          lstrResultOrientation = "C".equals(lstrResultOrientation) ? "L" : "R";

          lstrInputFormatMod = lstrInputOrdering + lstrInputOrientation;
          lstrResultFormatMod = lstrResultOrdering + lstrResultOrientation;
        }
      } else {
        if ((lpTextDirection == 0) || (lpTextDirection == 1)) {
          lstrInputOrientation = ((lpTextDirection == 0) ? "L" : "R");
        } else {
          lstrInputOrientation = "C".equals(lstrInputOrientation) ? "L" : "R";
        }
        lstrInputFormatMod = lstrInputOrdering + lstrInputOrientation;
      }
    }

    if (("C".equals(lstrResultOrientation))
        || ("D".equals(lstrResultOrientation))) {
      // This step is reached only with a fixed input orientation. If the first strong character is
      // LTR, the last one decides. For "abc ש", the first strong character is L and the last is R,
      // so the result is R.
      lpTextDirection = firstStrongDir(lstrTmpText);

      if (lpTextDirection == 1) {
        lstrResultOrientation = "R";
      } else if (lpTextDirection == 0) { // The lpTextDirection is 0 means that
        // the first strong character of the text is LTR.
        StringBuffer lsb = new StringBuffer(lstrTmpText);
        lpTextDirection = firstStrongDir(lsb.reverse().toString());

        lstrResultOrientation = lpTextDirection == 0 ? "L" : "R";
      } else {
        lstrResultOrientation = "C".equals(lstrResultOrientation) ? "L" : "R";
      }
      lstrResultFormatMod = lstrResultOrdering + lstrResultOrientation;
    }

    // The resolved format is recorded here for doShape.
    stResultFormat = lstrResultOrdering + lstrResultOrientation;

    // When the resolved formats are equal, no reordering is needed.
    if (lstrInputFormatMod.equals(lstrResultFormatMod)) {
      return lstrTmpText;
    }

    byte lpMode = Bidi.LTR;

    // From implicit to visual LTR, the paragraph level comes from the resolved input orientation.
    if ("I".equals(lstrInputOrdering) && "VL".equals(lstrResultFormatMod)) {
      if ("L".equals(lstrInputOrientation)) {
        lpMode = Bidi.LTR;
      }
      if ("R".equals(lstrInputOrientation)) {
        lpMode = Bidi.RTL;
      }
      lObjUbidi1.setPara(lstrTmpText, lpMode, null);
      return lObjUbidi1.writeReordered(apReorderMode);
    } else if ("V".equals(lstrInputOrdering)
        && "V".equals(lstrResultOrdering)) {
      // Just reverse the text.
      return new StringBuffer(lstrTmpText).reverse().toString();
    } else if ("I".equals(lstrInputOrdering) && "VR".equals(lstrResultFormatMod)) {
      // OUTPUT_REVERSE turns the visual LTR result into visual RTL.
      if ("L".equals(lstrInputOrientation)) {
        lpMode = Bidi.LTR;
      } else {
        lpMode = Bidi.RTL;
      }
      lObjUbidi1.setPara(lstrTmpText, lpMode, null);
      lstrTmpText = lObjUbidi1.writeReordered(
          (short) (Bidi.OUTPUT_REVERSE | apReorderMode));
      return lstrTmpText;
    } else if ("VL".equals(lstrInputFormatMod) && "IL".equals(lstrResultFormatMod)) {
      // Visual LTR to implicit LTR is reordered at the LTR level.
      lObjUbidi1.setPara(lstrTmpText, lpMode, null);
      return lObjUbidi1.writeReordered(apReorderMode);
    } else if ("V".equals(lstrInputOrdering) && "I".equals(lstrResultOrdering)
        && !lstrInputOrientation.equals(lstrResultOrientation)) {
      lstrTmpText = new StringBuffer(asInputText).reverse().toString();
      if ("R".equals(lstrInputOrientation)) {
        // Mixed visual-to-implicit cases reuse the implicit-to-visual paths. The recursive call
        // overwrites stResultFormat with its own result format.
        lstrTmpText = doBidiReorder(asInputText, "IL", "VL", apReorderMode);
      } else {
        lstrTmpText = doBidiReorder(asInputText, "IR", "VR", apReorderMode);
      }
    }

    // VR to IR is produced by the IR to VR transform applied to the original input.
    if ("VR".equals(lstrInputFormatMod) && "IR".equals(lstrResultFormatMod)) {
      lstrTmpText = doBidiReorder(asInputText, "IR", "VR", apReorderMode);
    }

    if ("I".equals(lstrInputOrdering) && "I".equals(lstrResultOrdering)) {

      // IR to IL reorders at the RTL level into visual form, then reorders that result at the LTR
      // level. Mirroring is applied only in the second pass.
      if ("R".equals(lstrInputOrientation)) {
        lpMode = Bidi.RTL;
        lObjUbidi1.setPara(lstrTmpText, lpMode, null);
        lstrTmpText = lObjUbidi1.writeReordered(0);
        lpMode = Bidi.LTR;
        lObjUbidi2.setPara(lstrTmpText, lpMode, null);
        lstrTmpText = lObjUbidi2.writeReordered(apReorderMode);
      } else {
        lpMode = Bidi.LTR;
        lObjUbidi1.setPara(lstrTmpText, lpMode, null);
        lstrTmpText = lObjUbidi1.writeReordered(0);
        // IL to IR is treated as VL to IR, which recurses into IR to VR.
        lstrTmpText = doBidiReorder(asInputText, "VL", "IR", apReorderMode);
      }
      return lstrTmpText;

    }

    return lstrTmpText;
  }

  /**
   * Get the input text direction by the first strong direction.
   * 
   * @param asInputText
   *          A string includes the message that should be transformed.
   * 
   * @return An expected number "-1" or "0" or "1" which respectively represents
   *         the first strong direction AMBIGUOUS, LEFT-TO-RIGHT and RIGHT-TO-LEFT.
   */
  private static byte firstStrongDir(String asInputText) {
    int lpTextDirection = -1;
    int liCodePointValue;

    // The scan runs over UTF-16 chars, not code points.
    for (int i = 0; i < asInputText.length(); i++) {
      liCodePointValue = asInputText.charAt(i);
      lpTextDirection = UCharacter.getDirection(liCodePointValue);

      // Arabic letters count as RTL. Weak and neutral types, such as digits and spaces, are
      // skipped.
      if ((lpTextDirection == UCharacterDirection.LEFT_TO_RIGHT)
          || (lpTextDirection == UCharacterDirection.RIGHT_TO_LEFT)
          || (lpTextDirection == UCharacterDirection.RIGHT_TO_LEFT_ARABIC)) {
        return lpTextDirection == UCharacterDirection.LEFT_TO_RIGHT ? (byte) 0
          : (byte) 1;
      }
    }

    // An empty string or text without strong characters yields -1.
    return -1;
  }

  /**
   * Basing on different original arabic shape format and desired arabic shape
   * format, letter shaping, numeral shaping and the text direction are taken
   * into account as far as the change of arabic shape format is considered.
   * 
   * @param asInputFormat
   *          A string specifies the original format of asInputText.
   * @param asResultFormat
   *          A string specifies the desired format of asInputText.
   * @param asInputText
   *          A string includes the message that should be transformed.
   * 
   * @return A desired format string asInputText.
   */
  private static String doShape(String asInputFormat, String asResultFormat,
      String asInputText) {

    int liOptions = 0;

    // A result letter character of 'N' unshapes, and any other value shapes. The letter option is
    // set only when the letter characters differ.
    if ((asInputFormat.charAt(0)) != (asResultFormat.charAt(0))) {
      liOptions = (asResultFormat.charAt(0) == 'N') ? ArabicShaping.LETTERS_UNSHAPE
          : ArabicShaping.LETTERS_SHAPE;
    }

    if ((asInputFormat.charAt(1)) != (asResultFormat.charAt(1))) {
      // The digit options are ORed in only when the numeral characters differ. A target of 'A'
      // leaves the digits unchanged.
      switch (asResultFormat.charAt(1)) {
        case 'N' :
          liOptions = liOptions | ArabicShaping.DIGITS_AN2EN;
          break;
        case 'C' :
          liOptions = liOptions | ArabicShaping.DIGITS_EN2AN_INIT_LR;
          break;
        case 'H' :
          liOptions = liOptions | ArabicShaping.DIGITS_EN2AN;
          break;
        default :
          liOptions = liOptions | ArabicShaping.DIGITS_NOOP;
          break;
      }
    }

    // Only a visual LTR result is shaped as visual LTR. Every other result uses ArabicShaping's
    // default logical direction.
    if (stResultFormat.charAt(0) == 'V' && stResultFormat.charAt(1) == 'L') {
      liOptions = liOptions | ArabicShaping.TEXT_DIRECTION_VISUAL_LTR;
    }

    ArabicShaping lObjAraShape = new ArabicShaping(liOptions);

    try {
      return lObjAraShape.shape(asInputText);
    } catch (ArabicShapingException e) {
      // Shaping failed; an empty string is returned.
    }
    // Callers receive an empty string, not the input, when shaping fails.
    return "";
  }
}

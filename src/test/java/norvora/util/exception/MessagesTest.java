/*
 * Reads message text from the catalog loaded by TestDatabase.init and checks that arguments fill
 * the catalog's placeholders in order, for both AppException and LocalisableString. It then
 * collects two error messages in an InformationalManager and checks that failOperation throws them
 * together as one InformationalException. Finally it checks that a manager built on another one
 * reports into the same list.
 */
package norvora.util.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.message.INFRASTRUCTURE;
import norvora.util.test.TestDatabase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Catalog messages with arguments, and informationals collected into one
 * exception.
 */
class MessagesTest {

  @BeforeAll
  static void database() {
    TestDatabase.init();
  }

  @Test
  void catalogTextGetsItsArgumentsMerged() {

    // Each arg fills the next placeholder: the first is the method name and the second the class.
    final AppException e = new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR)
      .arg("upsert").arg("a.b.Person");
    assertEquals("An error occurred calling the method upsert of class a.b.Person.",
      e.getMessage());
    // toString puts the catalog name and entry id in front of the message text.
    assertEquals("infrastructure:ID_BOMHELPER_METHOD_ERROR: " + e.getMessage(),
      e.toString());

    final LocalisableString text =
      new LocalisableString(INFRASTRUCTURE.ID_BATCH_SIZE_LIMIT_HAS_BEEN_REACHED)
        .arg(50).arg("Person");
    // The text is resolved for the given locale only when getMessage is called.
    assertEquals("The batch limit of 50 items for Person has been reached.",
      text.getMessage("en_US"));
  }

  @Test
  void failOperationThrowsTheCollectedMessagesAsOne() throws Exception {

    final InformationalManager manager = new InformationalManager();
    // Takes either an exception or a plain localisable string, each tied to a field name and a
    // message type.
    manager.addInformationalMsg(
      new AppException(INFRASTRUCTURE.ID_BOMHELPER_METHOD_ERROR).arg("a").arg("B"),
      "field1", InformationalElement.InformationalType.kError);
    manager.addInformationalMsg(
      new LocalisableString(INFRASTRUCTURE.ID_BATCH_SIZE_LIMIT_HAS_BEEN_REACHED)
        .arg(1).arg("C"), "field2", InformationalElement.InformationalType.kError);

    final InformationalException e =
      assertThrows(InformationalException.class, manager::failOperation);
    // Details are indexed from zero, so index 1 is the second message, the one for field2.
    assertEquals(2, e.getNumberOfContainedExceptions());
    assertTrue(e.getExceptionDetails(1).contains(":field2:"));
    assertTrue(e.getMessage().contains("The batch limit of 1 items for C"));

    // a manager built from another shares its messages, so also its failure
    final InformationalManager original = new InformationalManager();
    new InformationalManager(original).addInformationalMsg(
      new LocalisableString(INFRASTRUCTURE.ID_BATCH_SIZE_LIMIT_HAS_BEEN_REACHED)
        .arg(1).arg("D"), "field3", InformationalElement.InformationalType.kError);
    // original was never given a message directly, yet its failOperation throws.
    assertThrows(InformationalException.class, original::failOperation);
  }
}

/*
 * Sets up a business object module whose rows live in a static TreeMap, then passes
 * BusinessObjectHelper.upsertDocument a document that holds some of those rows plus a new one.
 * PersonBOM writes each upserted row into the map, renders the map back as XML, and keeps whatever
 * rows the helper passes to deleteChildEntities, so the test can see which rows were found
 * missing. A second test runs BusinessObjectsComparer directly on two row maps to show how null
 * fields are matched.
 */
package norvora.util.ctm.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.collection.MultiValuedMap;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectIdentifier;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectType;
import norvora.util.ctm.bom.businessobjectidentifier.BusinessObjectTypeImpl;
import norvora.util.test.TestDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Upsert of a business object document, and the comparison of its rows.
 */
public class BusinessObjectHelperTest {

  /** The entity's class name; its Dtls class is {@link PersonDtls}. */
  static final String kEntity = BusinessObjectHelperTest.class.getName()
    + "$Person";

  /** A row of the entity. */
  public static class PersonDtls {
    public long personID;
    public String name;
    /**
     * May be null; a null nickname gets no Column element in the XML rendering.
     */
    public String nickname;
  }

  /** The rows of the business object's "database", by id. */
  static final Map<Long, PersonDtls> stRows = new TreeMap<>();

  /** The rows reported as no longer present. */
  static MultiValuedMap<String, Object> stDeleted;

  /** A business object module keeping its rows in {@link #stRows}. */
  public static class PersonBOM implements ReadAndUpsertBOM {

    /**
     * Keyed by personID, so upserting an existing id replaces that row.
     */
    public void upsertEntity(final String entityName, final Object dtls) {
      stRows.put(((PersonDtls) dtls).personID, (PersonDtls) dtls);
    }

    public void setPrimaryKey(final Object field, final Object value,
      final String entityName) {
      // the ids come with the rows
    }

    /**
     * Only records the rows it is given; nothing is removed from stRows, so the test reads the
     * outcome from stDeleted.
     */
    public void deleteChildEntities(final BusinessObjectIdentifier id,
      final Document document, final MultiValuedMap<String, Object> rows) {
      stDeleted = rows;
    }

    @Override
    public Document convertBusinessObjectContentToXML(
      final BusinessObjectIdentifier id) {
      // Rows come out in ascending id order because stRows is a TreeMap, and the entity element
      // carries only the classname, which is kEntity.
      final StringBuilder xml = new StringBuilder();
      for (final PersonDtls row : stRows.values()) {
        xml.append("<Row><Column name='personID'>").append(row.personID)
          .append("</Column><Column name='name'>").append(row.name)
          .append("</Column>").append(row.nickname == null ? ""
            : "<Column name='nickname'>" + row.nickname + "</Column>")
          .append("</Row>");
      }
      // The values are concatenated without escaping, so they must not contain XML markup.
      return parse("<BusinessObject><Entity classname='" + kEntity + "'>"
        + xml + "</Entity></BusinessObject>");
    }

    @Override
    public void upsert(final BusinessObjectIdentifier id, final Document doc) {
      // not used: the test calls BusinessObjectHelper.upsertDocument
    }

    @Override
    public BusinessObjectType getType() {
      // PERSON matches the BusinessObjectType in the test document's header.
      return new BusinessObjectTypeImpl("PERSON");
    }

    @Override
    public int getOffset() {
      return 0;
    }

    @Override
    public String getName() {
      return "person";
    }
  }

  /**
   * Wraps checked parser failures unchecked, so callers need no throws clause.
   */
  static Document parse(final String xml) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    } catch (final Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static PersonDtls person(final long id, final String name,
    final String nickname) {
    final PersonDtls person = new PersonDtls();
    person.personID = id;
    person.name = name;
    person.nickname = nickname;
    return person;
  }

  /** The settings an AppException's message is read with. */
  @BeforeAll
  static void database() {
    TestDatabase.init();
  }

  @Test
  void upsertsTheRowsAndReportsTheRowsNoLongerPresent() throws Exception {
    // Worked: before the upsert the map holds ids 1 and 2, and the document lists 1 and 3, so 3 is
    // new, 1 stays, and 2 is the only row no longer present.
    stRows.put(1L, person(1, "Ann", null));
    stRows.put(2L, person(2, "Bob", "B"));
    final Document document = parse("<BusinessObject><BusinessObjectHeader>"
      + "<BusinessObjectIdentifierHeader><BusinessObjectKey>7</BusinessObjectKey>"
      + "<BusinessObjectType>PERSON</BusinessObjectType>"
      + "</BusinessObjectIdentifierHeader></BusinessObjectHeader>"
      + "<BusinessObjectBody><Entity classname='" + kEntity + "' name='Person'>"
      + "<Row><Column name='personID'>1</Column><Column name='name'>Ann</Column></Row>"
      + "<Row><Column name='personID'>3</Column><Column name='name'>Cid</Column>"
      + "<Column name='nickname'>C</Column></Row>"
      + "</Entity></BusinessObjectBody></BusinessObject>");

    new BusinessObjectHelper().upsertDocument(document, new PersonBOM());

    assertEquals("Cid", stRows.get(3L).name);
    // Rows reported as gone are grouped under the entity's class name.
    final Collection<Object> deleted = stDeleted._getCollection(kEntity);
    assertEquals(1, deleted.size());
    assertEquals(2L, ((PersonDtls) deleted.iterator().next()).personID);
  }

  @Test
  void comparerTakesTwoNullFieldsAsEqualAndOneAsDifferent() {
    // Each side holds ids 1 and 2. id 1 has a null nickname on both sides, id 2 has a null
    // nickname on the right only, and the insertion order differs between the sides.
    final MultiValuedMap<String, Object> left = new MultiValuedMap<>();
    final MultiValuedMap<String, Object> right = new MultiValuedMap<>();
    left._put(kEntity, person(1, "Ann", null));
    right._put(kEntity, person(1, "Ann", null));
    right._put(kEntity, person(2, "Bob", null));
    left._put(kEntity, person(2, "Bob", "B"));

    final BusinessObjectsComparer comparer =
      new BusinessObjectsComparer(left, right);
    comparer.compare();

    final ComparisonResult result = comparer.getComparisonResult();
    // Only id 1 counts as similar, because two null nicknames are equal. A null against "B" makes
    // id 2 differ, so the left version counts as partially deleted and the right one as partially
    // added.
    assertEquals(1, result.getSimilarData()._getCollection(kEntity).size());
    assertTrue(result.getPartiallyDeletedData()._getCollection(kEntity)
      .stream().allMatch(p -> "B".equals(((PersonDtls) p).nickname)));
    assertEquals(1, result.getPartiallyAddedData()._getCollection(kEntity)
      .size());
  }
}

package norvora.util.resources;

/**
 * Encapsulates the details of a single property.
 * 
 * This object is immutable and thus thread safe.
 */
public class PropertyDetails implements Comparable<PropertyDetails> {

    // ___________________________________________________________________________
    /** Separator between name and value in the string form */
    private static final String kEquals = " = ";

    // ___________________________________________________________________________
    /** Property name */
    private final String propertyName;

    /** Property value */
    private final String propertyValue;

    /**
     * Creates an instance of this object
     * 
     * @param name
     *            property name
     * @param value
     *            property value
     */
    public PropertyDetails(String name, String value) {

        // Both values may be null. The fields are final and never reassigned.
        this.propertyName = name;
        this.propertyValue = value;
    }

    public String getPropertyName() {

        return propertyName;
    }

    public String getPropertyValue() {

        return propertyValue;
    }

    @Override
    public boolean equals(Object compareTo) {
    
        if (compareTo == null) {
            return false;
        }
    
        if (!(compareTo instanceof PropertyDetails)) {
            return false;
        }
    
        PropertyDetails compareToPropertyDetails =
            (PropertyDetails) compareTo;
    
        // Objects are equal only when both name and value match, so the same name with different
        // values gives distinct entries.
        return compareToPropertyDetails.getPropertyName().equals(propertyName)
                && compareToPropertyDetails.getPropertyValue().equals(
                    propertyValue);
    }

    /**
     * Sorts by name and then by value. For example "a = 1" comes before "a = 2", which comes
     * before "b = 0".
     */
    public int compareTo(PropertyDetails v) throws ClassCastException {

        int returnValue;
        returnValue = this.propertyName.compareTo(v.propertyName);

        if (returnValue == 0) {
            // match on correct property name, now compare the values
            return this.propertyValue.compareTo(v.propertyValue);
        } else
            return returnValue;
    }

    @Override
    public int hashCode() {
    
        // This is null-safe and combines the same two fields as equals, so equal objects always
        // hash alike: 31 times the name hash, plus the value hash.
        int result = propertyName == null ? 0 : propertyName.hashCode();
        result = 31 * result
                + (propertyValue == null ? 0 : propertyValue.hashCode());
        return result;
    }

    // ___________________________________________________________________________
    /**
     * Returns the property details in the following format: property name =
     * property value
     * 
     * @return <code>String</code> representation of the property details
     */
    @Override
    public String toString() {

        // For example, name "mail.host" with value "localhost" gives "mail.host = localhost". A
        // null prints as "null".
        return propertyName + kEquals + propertyValue;
    }
}

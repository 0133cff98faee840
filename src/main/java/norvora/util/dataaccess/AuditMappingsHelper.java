package norvora.util.dataaccess;

import norvora.util.exception.AppException;
import norvora.util.exception.AppRuntimeException;
import norvora.util.message.INFRASTRUCTURE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Used to populate an audit mappings object with the audit data for the current
 * operation before that information is written to the audit history table.
 */
public abstract class AuditMappingsHelper {

  /**
   * Any public method whose name starts with this counts, including inherited ones, since
   * getMethods also returns superclass methods.
   */
  private static final String kSetterNamePrefix = "set";

  /**
   * setterMethods array
   */
  private Method[] setterMethods;

  /**
   * The setter method with flags
   */
  private Method setterMethodWithFlags;

  /**
   * Returns an audit mappings object used to perform insert, modify or delete
   * auditing.
   * 
   * @return An instance of the audit mapping object used to perform insert,
   *         update or delete auditing.
   */
  public abstract Object createAuditMappingsInstance();

  /**
   * Returns true if the field is one of the audit fields. If this method
   * returns true, the field should not be included in the database statement,
   * either insert, modify or delete statement.
   * 
   * @param fieldName
   *          name of the field
   * @param isInsert
   *          true for insert
   * @param isModify
   *          true for modify
   * @return true if the field should be excluded from the database statement
   */
  public abstract boolean shouldExcludeFieldFromStatement(String fieldName,
      boolean isInsert, boolean isModify);

  /**
   * Caches the public setter methods of the given audit mappings class: those
   * with no parameters, and the single one taking two boolean flags.
   * 
   * @param auditMappingsClass
   *          the audit mappings class to inspect
   * @throws AppRuntimeException when ambiguos auditmapping setter
   */

  protected void initializeSetters(Class<? extends Object> auditMappingsClass)
      throws AppRuntimeException {

    // Iterate through the methods of the audit mappings class, looking for setters.
    Method[] methods = auditMappingsClass.getMethods();

    // Setup an arraylist to hold the methods - we add the methods to the
    // list then copy then to an array for optimum lookup (compared to an
    // arraylist)
    ArrayList<Method> setterMethodsList = new ArrayList<Method>(
        methods.length);

    // Attempt to cache interesting set methods from all methods we have
    // found
    for (int i = 0; i < methods.length; i++) {

      // Get current method to check
      Method currentMethod = methods[i];

      // If this is a public set method, cache it
      if (currentMethod.getName().startsWith(kSetterNamePrefix)
          && Modifier.isPublic(currentMethod.getModifiers())) {

        // Get parameters
        Class<?>[] parameterTypes = currentMethod.getParameterTypes();

        // Add no args methods to setterMethods[] list
        if (parameterTypes.length == 0) {

          // Cache no args method
          setterMethodsList.add(currentMethod);

        } else if (parameterTypes.length == 2
            && parameterTypes[0].equals(boolean.class)
            && parameterTypes[1].equals(boolean.class)) {

          // Do we already have a setter with flags
          if (setterMethodWithFlags != null) {

            // At most one setter may take two boolean flags; a second one fails initialisation
            // instead of one being picked. Public set methods with any other parameter list are
            // ignored.
            AppException ae = new AppException(
                INFRASTRUCTURE.RUN_ID_ERROR_AMBIGUOUS_AUDITMAPPING_SETTER_METHOD);

            throw new AppRuntimeException(ae);
          }
          // Kept apart from the no-argument list because callSetters invokes it first, with the
          // insert and modify flags.
          setterMethodWithFlags = currentMethod;

        }
      }
    }

    // Map to array
    setterMethods = new Method[setterMethodsList.size()];
    // Order follows getMethods, which Java leaves unspecified, so no-argument setters must not
    // depend on running in a given order.
    setterMethodsList.toArray(setterMethods);
  }

  /**
   * This helper method is used to call the setters on an audit mappings object
   * given to use. The setter taking the insert/modify flags, if any, is called
   * first, followed by all setters with no arguments.
   * 
   * @param auditMappingsInstance An instance of the audit mapping object used to
   *          perform insert, update or delete auditing.
   * @param isInsert boolean to indicate whether record is for insert
   * @param isModify boolean to indicate whether record is for modify
   */
  void callSetters(Object auditMappingsInstance, boolean isInsert,
      boolean isModify) throws AppRuntimeException {

    // Do call for setter method with insert/modify parameters
    if (setterMethodWithFlags != null) {

      // Setup flags
      Object[] flagsInsertUpdate = new Object[2];
      // The flags are autoboxed to Boolean for reflection and passed in parameter order: insert
      // first, then modify.
      flagsInsertUpdate[0] = isInsert;
      flagsInsertUpdate[1] = isModify;
      try {

        // A failure here, including an exception thrown by the setter itself, stops the call
        // before any no-argument setter runs.
        setterMethodWithFlags.invoke(auditMappingsInstance,
            flagsInsertUpdate);

      } catch (IllegalAccessException e) {

        // Wrap and rethrow
        AppException ae = new AppException(
            INFRASTRUCTURE.RUN_ID_RUNTIME, e);

        ae.arg(e.getMessage());

        // Both reflection failures become the same runtime error carrying the original message.
        throw new AppRuntimeException(ae);

      } catch (InvocationTargetException e) {

        // Wrap and rethrow
        AppException ae = new AppException(
            INFRASTRUCTURE.RUN_ID_RUNTIME, e);

        ae.arg(e.getMessage());

        throw new AppRuntimeException(ae);

      }
    }

    // If we dont have any setter methods then we are done
    if (setterMethods == null) {

      // Null only if initializeSetters was never called; after it the array exists, possibly
      // empty.
      return;
    }

    // empty args array
    Object dummyArgs[] = new Object[0];

    for (int i = 0; i < setterMethods.length; i++) {

      try {

        // Stops at the first failing setter; setters already called keep their effect on the
        // instance.
        setterMethods[i].invoke(auditMappingsInstance, dummyArgs);

      } catch (IllegalAccessException e) {

        // Wrap and rethrow
        AppException ae = new AppException(
            INFRASTRUCTURE.RUN_ID_RUNTIME, e);

        ae.arg(e.getMessage());

        throw new AppRuntimeException(ae);

      } catch (InvocationTargetException e) {

        // Wrap and rethrow
        AppException ae = new AppException(
            INFRASTRUCTURE.RUN_ID_RUNTIME, e);

        ae.arg(e.getMessage());

        throw new AppRuntimeException(ae);

      }
    }
  }

  /**
   * Returns an array of fields that can be updated in an insert or modify
   * audit. Audit specific fields should not be returned. Use the
   * shouldExcludeFieldFromStatement() method to identify these fields.
   * 
   * @return the names of the fields that can be updated
   */
  public abstract String[] getFieldNames();

}

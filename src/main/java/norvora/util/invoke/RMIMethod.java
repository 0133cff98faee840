package norvora.util.invoke;

/**
 * Interface for server methods which the client can programmatically invoke on
 * the server over RMI.
 * 
 * 
 */
public interface RMIMethod extends Method {

}

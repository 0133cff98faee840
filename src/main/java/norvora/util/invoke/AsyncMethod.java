package norvora.util.invoke;

/**
 * Interface for server object methods which the client can programmatically
 * invoke on the server asynchronously.
 *
 */
public interface AsyncMethod extends Method {

}

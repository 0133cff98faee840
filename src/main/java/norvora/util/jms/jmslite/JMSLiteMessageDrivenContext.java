/*
 * Supplies an EJB message-driven context whose only state is a rollback-only flag. Every other
 * method returns null or false, so nothing can be looked up or checked through it, and none of
 * them throws. The flag starts false and is set by setRollbackOnly(); it can be cleared again only
 * through the boolean overload.
 */
package norvora.util.jms.jmslite;

import java.security.Identity;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

public class JMSLiteMessageDrivenContext implements MessageDrivenContext {

  /**
   * False until one of the setRollbackOnly methods changes it.
   */
  private boolean rollbackOnly;

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getCallerIdentity()
   */
  @Deprecated
  public Identity getCallerIdentity() {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getCallerPrincipal()
   */
  public Principal getCallerPrincipal() {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getEJBHome()
   */
  public EJBHome getEJBHome() {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getEJBLocalHome()
   */
  public EJBLocalHome getEJBLocalHome() {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getEnvironment()
   */
  @Deprecated
  public Properties getEnvironment() {

    return null;
  }

  public TimerService getTimerService() {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getRollbackOnly()
   */
  @Override
  public boolean getRollbackOnly() throws IllegalStateException {

    // Returns the flag without checking for a transaction, so it never throws
    // IllegalStateException despite the declaration.
    return this.rollbackOnly;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getUserTransaction()
   */
  public UserTransaction getUserTransaction() throws IllegalStateException {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#isCallerInRole(java.security.Identity)
   */
  @Deprecated
  public boolean isCallerInRole(Identity role) {

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#isCallerInRole(java.lang.String)
   */
  public boolean isCallerInRole(String role) {

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#setRollbackOnly()
   */
  @Override
  public void setRollbackOnly() throws IllegalStateException {

    this.rollbackOnly = true;
  }

  /**
   * Unlike the interface method, this overload can also reset the flag: passing false returns the
   * context to not rollback-only.
   */
  public void setRollbackOnly(boolean rollbackOnly) throws IllegalStateException {

    this.rollbackOnly = rollbackOnly;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#lookup(java.lang.String)
   */
  public Object lookup(String arg) {

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.ejb.EJBContext#getContextData()
   */
  public Map<String, Object> getContextData() {

    return null;
  }
}

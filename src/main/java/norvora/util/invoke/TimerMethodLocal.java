package norvora.util.invoke;

import javax.ejb.Local;

/**
 * The local view of the timer bean ("JDETimer").
 */
@Local
public interface TimerMethodLocal extends TimerMethodBase {

}

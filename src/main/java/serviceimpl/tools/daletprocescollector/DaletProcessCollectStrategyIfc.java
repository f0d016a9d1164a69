/*
 * Strategy contract: return the collected process ids as a set, or throw
 * FailedCollectingDaletProcessException.
 */
package serviceimpl.tools.daletprocescollector;

import java.util.Set;

public interface DaletProcessCollectStrategyIfc

{
    public Set<Long> collectDaletProcess() throws FailedCollectingDaletProcessException;
    
    
}

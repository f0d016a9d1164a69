/*
 * Callback that receives events, such as VersionUpdatedEvent, from live normalization.
 */
package serviceimpl.tools.versionnormalization;

public interface MainNormalizerObserverIfc {

	void notifyEvent(Object notifyObject) throws InterruptedException;

}

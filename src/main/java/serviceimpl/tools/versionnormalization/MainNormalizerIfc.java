/*
 * Adds background live normalization and observer registration to the normalizer contract.
 */
package serviceimpl.tools.versionnormalization;

public interface MainNormalizerIfc extends NormalizerIfc {
	
	void startLiveNormalization();

	void stopLiveNormalization();

	void addObserver(MainNormalizerObserverIfc observer);

	void removeObserver(MainNormalizerObserverIfc observer);
}

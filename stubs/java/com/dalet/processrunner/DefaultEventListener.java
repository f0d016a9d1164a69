// Stand-in for the maker's process-runner library (com.dalet.processrunner.DefaultEventListener); written for this build.
package com.dalet.processrunner;

import com.dalet.processrunner.outputmessages.OutputMessage;

/**
 * Receives the messages of a process run by ProcessRunner; ignores them unless overridden.
 */
public class DefaultEventListener {

	public void onOutputMessage(OutputMessage message) throws Exception {
		// nothing by default
	}
}

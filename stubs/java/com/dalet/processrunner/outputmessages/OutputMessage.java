// Stand-in for the maker's process-runner library (com.dalet.processrunner.outputmessages.OutputMessage); written for this build.
package com.dalet.processrunner.outputmessages;

/**
 * Something a running process reported, handed to a listener.
 */
public interface OutputMessage {
}

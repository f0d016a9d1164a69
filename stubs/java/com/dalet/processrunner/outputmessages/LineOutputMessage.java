// Stand-in for the maker's process-runner library (com.dalet.processrunner.outputmessages.LineOutputMessage); written for this build.
package com.dalet.processrunner.outputmessages;

/**
 * One line of a process's output, without its line break.
 */
public class LineOutputMessage implements OutputMessage {

	private final String line;

	public LineOutputMessage(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}

	@Override
	public String toString() {
		return line;
	}
}

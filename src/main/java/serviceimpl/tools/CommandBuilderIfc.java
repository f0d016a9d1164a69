/*
 * Supplies a command as a list of argument strings, built on each call.
 */
package serviceimpl.tools;

import java.util.List;

public interface CommandBuilderIfc {

	List<String> buildCommand();

}

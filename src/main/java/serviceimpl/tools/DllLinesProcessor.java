/*
 * Collects a process's output lines, recording every non-null line in registrationMessage. Lines
 * that report a failure also add their quoted file name, with the line itself, to errorFileNames.
 */
package serviceimpl.tools;

import com.dalet.processrunner.DefaultEventListener;
import com.dalet.processrunner.outputmessages.LineOutputMessage;
import com.dalet.processrunner.outputmessages.OutputMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DllLinesProcessor extends DefaultEventListener {
	private List<String> errorFileNames = new LinkedList<>();
	private List<String> registrationMessage = new LinkedList<>();
	/**
	 * matches() needs the whole line to be a quoted part followed later by "failed"
	 * (case-sensitive); for example, Registration of "a.dll" failed gives group 2 a.dll. The
	 * greedy first group makes the last suitable pair of quotes win.
	 */
	private static final String ERROR_PATTERN = "(.*)\"(.*)\"(.*)failed(.*)";
	Pattern errorPattern = Pattern.compile(ERROR_PATTERN);

	@Override
	public void onOutputMessage(OutputMessage message) throws Exception {
		if (message != null) {
			final String s = ((LineOutputMessage) message).getLine();
			if (s != null) {
				Matcher matcher = errorPattern.matcher(s);
				registrationMessage.add("registrationMessage is: " + s + "\n");
				if (matcher.matches()) {
					String fileName = matcher.group(2);
					errorFileNames.add(fileName + " the error is: " + s +"\n");
				}
			}
		}
		
	}
	
	/**
	 * Both getters return the lists themselves, so callers see lines added later.
	 */
	public List<String> getErrorFileNames(){
		return errorFileNames;
	}
	
	public List<String> getRegistrationMessage(){
		return registrationMessage;
	}
}

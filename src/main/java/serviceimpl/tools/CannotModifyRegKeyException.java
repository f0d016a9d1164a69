/*
 * Message-carrying Throwable that extends Throwable directly, so catch (Exception) blocks do not
 * catch it.
 */
package serviceimpl.tools;

public class CannotModifyRegKeyException extends Throwable {

	public CannotModifyRegKeyException(String s) {
		super(s);
	}

}

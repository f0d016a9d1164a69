/*
 * Carries the id of the version that a live pass has just finished.
 */
package serviceimpl.tools.versionnormalization;

public class VersionUpdatedEvent {
	
	private long versionID;
	
	public VersionUpdatedEvent(long versionID) {
		this.versionID=versionID;
	}
	
	public long getVersionID() {
		return versionID;
	}

}

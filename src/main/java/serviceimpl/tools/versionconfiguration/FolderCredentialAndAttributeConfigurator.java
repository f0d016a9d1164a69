/*
 * Copies ACL and DOS attributes from each directory and file under the source version's data path
 * onto the same relative path under the target version's data path. Attributes are copied only
 * where the target path already exists. The walk follows links and has no depth limit.
 * FolderIterator maps each visited path into the target tree and writes every failure into the one
 * shared report, so the walk goes on past errors. This configurator is not mandatory, always
 * reports itself as unconfigured, and adds nothing to the configuration state.
 */
package serviceimpl.tools.versionconfiguration;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.util.EnumSet;

import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;

import serviceimpl.tools.report.ActionReport;

public class FolderCredentialAndAttributeConfigurator extends ConfiguratorBase{
	
	@Override
	public ActionReport configureVersion(long id, long fromVersion, boolean force){
		// The report is returned in every case; a failure to resolve either data path becomes an
		// error item here instead of an exception.
		ActionReport report = new ActionReport();	
		try {
			Path source = Paths.get(versionDirUtils.getVersionDataPath(fromVersion));
			Path target = Paths.get(versionDirUtils.getVersionDataPath(id));
			// Both roots come from the same inherited lookup, so the walk pairs the source
			// version's tree with the target's tree by relative path.
			copyAllDirectoryAttributes(source, target, report);
		} catch (IllegalInstallationStateException e) {
			report.addErrorItem("[Credential and Attribute Configurator]"
					+ " Could not configure version (" + id
					+ ") from version (" + fromVersion + ") (IllegalInstallationStateException) because of the followig error : "
					+ e.getMessage(), e);
		} 
		return report;
	}
	
	private void copyAllDirectoryAttributes(Path source, Path target, ActionReport report){
		try {
			// FOLLOW_LINKS makes the walk enter linked directories, and Integer.MAX_VALUE puts no
			// limit on depth. Errors on single entries are reported by the visitor, so this catch
			// only handles what walkFileTree itself throws.
			Files.walkFileTree(source, EnumSet.of(FileVisitOption.FOLLOW_LINKS),
	                Integer.MAX_VALUE, new FolderIterator(source, target, report));
		} catch (IOException e) {
			report.addErrorItem("[Credential and Attribute Configurator] failed to iterate", e);
		}
	}
	
	@Override
	public boolean isVersionConfigured(long id)
			throws OperationFailedException {
		// Always false, but MainConfigurator only asks mandatory configurators, and this one is
		// not mandatory.
		return false;
	}
	
	@Override
	public boolean isMandatory() {
		return false;
	}
	
	@Override
	public void fillVersionConfigurationState(InstallationConfigurationState configurationState, long id, String daletVersion) throws OperationFailedException {
		// do nothing
	}
	
	public class FolderIterator implements FileVisitor<Path>{
		Path source;
        Path target;
        ActionReport report;
        
        public FolderIterator(Path source, Path target, ActionReport report) {
			this.source = source;
			this.target = target;
			this.report = report;
		}
		
		@Override
		public FileVisitResult preVisitDirectory(Path sourceDir, BasicFileAttributes sourceBasic) {
			// Maps a source path into the target tree, e.g. with source S and target T, S/conf/a
			// is relativized to conf/a and resolved to T/conf/a.
			Path targetDir = target.resolve(source.relativize(sourceDir));
			// A directory missing in the target is skipped without a report, but CONTINUE still
			// lets the walk visit its children, each of which is checked on its own.
			if(Files.exists(targetDir)){
				copyAttributes(sourceDir, targetDir);
	        }
	        return FileVisitResult.CONTINUE;
		}
		
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
			Path targetFile = target.resolve(source.relativize(file));
			if(Files.exists(targetFile)){
				copyAttributes(file, targetFile);
	        }
	        return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException e) {
			 // Records the unreadable entry and keeps walking, so one bad file does not stop the
			 // rest.
			 report.addErrorItem("[Credential and Attribute Configurator] failed to iterate " + file, e);
			 return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
			// e is non-null when listing this directory's entries ended early; the directory's own
			// attributes were already handled in preVisitDirectory.
			if(e != null){
				report.addErrorItem("[Credential and Attribute Configurator] failed to iterate (postVisitDirectory) " + dir, e);
			}
			return FileVisitResult.CONTINUE;
		}
		
		/**
		 * Called for directories and, from visitFile, for regular files too.
		 */
		private void copyAttributes(Path sourcePath, Path targetPath){
			try {
				// getFileAttributeView returns null when the file system does not support the
				// view. When ACLs are supported, the source's whole ACL list replaces the
				// target's.
				AclFileAttributeView acl = Files.getFileAttributeView(sourcePath, AclFileAttributeView.class);
				if(acl != null){
					Files.getFileAttributeView(targetPath, AclFileAttributeView.class).setAcl(acl.getAcl());
				}
				

				// The four DOS flags (archive, hidden, read-only, system) are read once from the
				// source and then set one at a time on the target.
				DosFileAttributeView dosAttrs = Files.getFileAttributeView(sourcePath, DosFileAttributeView.class);
				if(dosAttrs != null){
					DosFileAttributes sourceDosAttrs = null;
					sourceDosAttrs = dosAttrs.readAttributes();
					
					DosFileAttributeView targetDosAttrs = Files.getFileAttributeView(targetPath, DosFileAttributeView.class);
					targetDosAttrs.setArchive(sourceDosAttrs.isArchive());
					targetDosAttrs.setHidden(sourceDosAttrs.isHidden());
					targetDosAttrs.setReadOnly(sourceDosAttrs.isReadOnly());
					targetDosAttrs.setSystem(sourceDosAttrs.isSystem());
				}
				
			} catch (IOException e) {
				// An IOException on one path is reported and the walk carries on with the next
				// entry.
				report.addErrorItem("[Credential and Attribute Configurator] failed to copy attributes from "+ sourcePath + " to " + targetPath, e);
			}
		}
	}
}

// Stand-in for the maker's resource locator (com.dalet.resourcelocator.ResourceLocator); written for this build.
package com.dalet.resourcelocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds resource files in folders given relative to the working directory.
 */
public class ResourceLocator {

	private static final Logger logger = LoggerFactory.getLogger(ResourceLocator.class);

	private final List<String> relativeDirs = new ArrayList<>();

	/**
	 * Adds a folder, relative to the working directory, to search in; returns this locator.
	 */
	public ResourceLocator withRelativeSearchStrategy(String dir) {
		relativeDirs.add(dir);
		return this;
	}

	/**
	 * The first {@code <working dir>/<dir>/<name>} that exists, in the order the folders were
	 * added; throws IllegalStateException when there is none.
	 */
	public File locateResource(String name) {
		File workingDir = new File(System.getProperty("user.dir"));
		for (String dir : relativeDirs) {
			File candidate = new File(new File(workingDir, dir), name);
			if (candidate.exists()) {
				logger.debug("Resource {} found at {}", name, candidate.getAbsolutePath());
				return candidate;
			}
		}
		throw new IllegalStateException("Resource " + name + " not found in " + relativeDirs + " under "
				+ workingDir.getAbsolutePath());
	}
}

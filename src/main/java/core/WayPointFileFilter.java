/*
 * Accepts only regular files whose name ends in ".wpt", for use with File.listFiles; every kind
 * value takes the same path.
 */
package core;

import java.io.File;
import java.io.FileFilter;

public final class WayPointFileFilter implements FileFilter {

	public final int kind;

	public WayPointFileFilter(int kind) {
		this.kind = kind;
	}

	@Override
	public final boolean accept(File file) {
		switch (kind) {
			default:
				// Kind 0: waypoint files.
				return file.isFile() && file.getName().endsWith(".wpt");
		}
	}
}

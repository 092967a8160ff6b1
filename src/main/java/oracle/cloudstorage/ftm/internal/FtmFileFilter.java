package oracle.cloudstorage.ftm.internal;

import java.io.File;
import java.io.FileFilter;

/**
 * FtmFileFilter provides a simple file filter
 * <p>
 * This rejects directories and, optionally, hidden files
 *
 */
public class FtmFileFilter implements FileFilter{

	private boolean excludeHiddenFiles;

	public FtmFileFilter(boolean excludeHiddenFiles){
		this.excludeHiddenFiles = excludeHiddenFiles;
	}


	@Override
	public boolean accept(File pathname) {
		if (pathname.isDirectory()) {			
				return false;
		}

		if(excludeHiddenFiles && pathname.isHidden()) {
				return false;
		}

		return true;
	}

}

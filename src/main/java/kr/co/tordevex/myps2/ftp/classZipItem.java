/*
 * Immutable record of one archive entry: its path, a folder flag and a size. The two-argument
 * constructor sets the size to 0.
 */
package kr.co.tordevex.myps2.ftp;

public class classZipItem {
	private final String PATH;
	private final Boolean IS_FOLDER;
	private final long FILE_SIZE;
	
	public classZipItem(Boolean isFolder, String path) {
		this.PATH = path;
		this.IS_FOLDER = isFolder;
		FILE_SIZE = 0;
	}
	
	public classZipItem(Boolean isFolder, String path, long size) {
		this.PATH = path;
		this.IS_FOLDER = isFolder;
		this.FILE_SIZE = size;
	}
	
	public String getPath()
	{
		return PATH;
	}
	
	/**
	 * Returns the Boolean object it was given, so a null flag comes back as null.
	 */
	public Boolean isDirectory()
	{
		return IS_FOLDER;
	}
	
	public long getSize()
	{
		return FILE_SIZE;
	}
}

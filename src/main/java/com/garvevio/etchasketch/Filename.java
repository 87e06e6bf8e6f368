package com.garvevio.etchasketch;

//
// helper class splitting a file path into its parts
//
class Filename {
	private String fullPath;
	private char pathSeparator;

	/**
	 * The extension separator is taken for the path's form; only the folder part is read here.
	 */
	public Filename(String str, char sep, char ext) {
		fullPath = str;
		pathSeparator = sep;
	}

	// the folder part, without the last separator and the file name
	public String path() {
		int sep = fullPath.lastIndexOf(pathSeparator);
		return sep < 0 ? "" : fullPath.substring(0, sep);
	}
}

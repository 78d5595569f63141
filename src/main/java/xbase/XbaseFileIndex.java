/*
 * Records one index file's path, key name and key, opening it as an NTXFile only on the first open
 * call and keeping that handle until close.
 */
package xbase;

import java.io.IOException;

class XbaseFileIndex {

	private NTXFile file;

	XbaseKey key;
	String keyName;
	String fileName;

	public void open(int[] encryptKey) throws IOException {
		if (this.file == null) {
			try {
				this.file = new NTXFile(fileName, encryptKey);
			}
			catch (IOException e) {
				throw new IOException("Cannot open "+fileName);
			}
		}
	}

	public void close() throws IOException {
		if (file != null) {
			file.close();
			// Clearing the handle lets a later open call reopen the file.
			file = null;
		}
	}

	public NTXFile getFile() {
		return file;
	}

	public XbaseFileIndex(String fileName, String keyName, XbaseKey key) {
		this.fileName = fileName;
		this.keyName = keyName;
		this.key = key;
	}

}

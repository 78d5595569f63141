package xbase;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for a typed view of one Xbase table; subclasses map raw record bytes to fields via
 * loadFields and saveFields.
 */
public abstract class XbaseFile {

	public final static int READ = 1;
	public final static int WRITE = 2;
	public final static int CREATE = 3;

	private static final String spaces = "                                                                                ";
  
	private Vector fieldSpecs = new Vector();
	private Vector indexes = new Vector();
	/**
	* The Xbase file (DBFile), for internal use of derived classes
	*/
	protected DBFile dbfile;
	private int[] encryptKey;

	/**
	* The path of the Xbase file as specified when constructed.
	*/
	private String path;
	private byte[] buffer;		// Used for I/O
	private Vector indexFreePool;
  
  
	public void close() throws IOException {
		dbfile.close();
	  
		Enumeration enume = indexes.elements();
		while (enume.hasMoreElements())
			((XbaseFileIndex) enume.nextElement()).close();
	}
	
	public String getFileName() {
		return path;
	}
	
	protected void addIndex(String indexfile, String keyName, XbaseKey key) throws IOException {
		
		String separator = System.getProperty("file.separator");
		String fullpath;
		// Index files are resolved relative to the table's directory; with no separator in the
		// path the name is used as given.
		int seppos = path.lastIndexOf(separator);
		
		if (seppos == -1) {
			fullpath = indexfile;
		}
		else {
			fullpath = path.substring(0,seppos+1)+indexfile;
		}

		XbaseFileIndex index = new XbaseFileIndex(fullpath, keyName, key);

		indexes.addElement(index);		
	}
	

	public XbaseIndex getIndex(String key) throws IOException {
		
		// Look in pool
		for (int i = 0; i < indexFreePool.size(); i++) {
			XbaseIndex index = (XbaseIndex) indexFreePool.elementAt(i);

			if (index.getIndexKeyName().equals(key)) {
				indexFreePool.removeElementAt(i);
				return index;
			}
		}

		// Look in file list
		for (int i = 0; i < indexes.size(); i++) {
			
			XbaseFileIndex index = (XbaseFileIndex) indexes.elementAt(i);
		
			if (index.keyName.equals(key)) {

				// open only creates the NTXFile on first use; later calls share the same open file
				// across index objects.
				index.open(encryptKey);
				return new NTXIndex(this, index.getFile(), index.key, key);
			}
		}
		
		// An unknown key name is a caller error, not an I/O failure.
		throw new IllegalArgumentException("bad key:"+key);

	}
	
	public void releaseIndex(XbaseIndex index) {

		if (index.getFile() != this)
			throw new IllegalArgumentException("Index not from this file");

		// The pool keeps at most three released indexes; extra ones are simply dropped.
		if (indexFreePool.size() < 3)
			indexFreePool.addElement(index);

	}

	/**
	* Formats a number with leading zeroes
	*/
	public static String pad(int i, int len) {
		StringBuffer sb = new StringBuffer();
    
		sb.append(i);
    
		// Too many digits keeps the rightmost len, e.g. pad(12345, 3) gives "345"; pad(7, 3) gives
		// "007".
		if (sb.length() > len)
			return sb.toString().substring(sb.length() - len);

		while (sb.length() < len)
			sb.insert(0, '0');
    
		return sb.toString();

	}
  
	public static String spacePad(String s, int len) {
		if (s.length() == len)
			return s;
		else if (s.length() > len)
			return s.substring(0, len);
    
		// The spaces constant is 80 characters long, so len above 80 fails on short strings.
		return s + spaces.substring(0, len - s.length());

	}
  
	/**
	* Returns the number of records.
	*/
	public int getNumberOfRecords() {
		return dbfile.getNumberOfRecords();
	}
	
	/**
	* Returns the number of undeleted records.
	*/
	public int getNumberOfUndeletedRecords() {
		return dbfile.getNumberOfUndeletedRecords();
	}
	
	/**
	* Reads a Xbase record by its record number and sets its deleted flag.
	* @return false if the record could not be read.
	*/
	public synchronized boolean read(XbaseRecord rec, int recno)
	throws IOException {
	
		// The shared buffer makes this method synchronized; loadFields must copy what it needs
		// before the next read.
		if (!dbfile.read(buffer, recno))
			return false;

		loadFields(buffer, rec);

		// Byte 0 of every record is the deletion flag, '*' meaning deleted.
		if (buffer[0] == '*')
			rec.deleted = true;
		else
			rec.deleted = false;
	    
		return true;
	}
	
	protected abstract void loadFields(byte[] buffer, XbaseRecord rec);
  
	protected void saveFields(byte[] buffer, XbaseRecord rec)
	throws IOException {
		throw new IOException("Write not supported");
	}
  
	/**
	* Update record. The record is always stored as undeleted.
	*/
	public synchronized void write(XbaseRecord rec, int recno)
	throws IOException {
	
		// A fresh buffer is used so a write never disturbs the shared read buffer.
		byte[] buffer = new byte[dbfile.getRecordLength()];

		buffer[0] = ' ';	// Force undeleted

		saveFields(buffer, rec);

		dbfile.write(buffer, recno);
	}
  
	/**
	* Append a new record. The record is always stored as undeleted.
	*/
	public synchronized void write(XbaseRecord rec) throws IOException {
		// Record numbers start at 1, so the next record number is the count plus one.
		write(rec, dbfile.getNumberOfRecords()+1); 
	}
  
	protected int getIntField(byte[] buffer, int x) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);
    
		if (spec.dataType != 'N' && spec.dataType != 'D')
			throw new IllegalArgumentException("Field is not numeric");

		int val;
		int i = spec.displacement;
		int len = spec.length;

		// Leading blanks are skipped; the remaining bytes are taken as decimal digits with no sign
		// or point handling, e.g. "  42" gives 42.
		while (i < spec.displacement + len && buffer[i] == ' ')
			i++;

		val = 0;
	    
		while (i < spec.displacement + len) {
			val *= 10;
			val += (buffer[i++] - '0');
		}
	    
		return val;
	}
  
	protected void setIntField(byte[] buffer, int x, int value) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);
      
		if (spec.dataType != 'N' && spec.dataType != 'D')
			throw new IllegalArgumentException("Field is not numeric");
    
		int i = spec.displacement;
		int len = spec.length;
      
		padl(String.valueOf(value), buffer, i, len);
	}
  
	protected String getStringField(byte[] buffer, int x) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);

		switch (spec.dataType) {
			case 'M':
				// A memo field holds a reference to text stored elsewhere; an I/O error there
				// yields an empty string.
				String smemoref = new String(
					buffer, spec.displacement, spec.length
				);
				try {
					return dbfile.readMemoField(smemoref);
				}
				catch (IOException e) {
					return "";
				}

			default:
				// Trailing blanks are trimmed; an all-blank field gives an empty string. The length
				// byte is unsigned, so a field may be up to 255 bytes.
				int i = spec.displacement+(spec.length & 0xff)-1;
				while (i >= spec.displacement && buffer[i] == ' ')
					i--;
	      
				return new String(buffer, spec.displacement, i-spec.displacement+1);
		}
	}
	
	protected void setStringField(byte[] buffer, int x, String value) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);

		switch (spec.dataType) {
			case 'M':
				// Write of memo fields not supported!!!
				throw new Error("Memo field writing not supported");
			default:
				padr(value, buffer, spec.displacement, spec.length & 0xff);
		}
	}
  	
	protected boolean getBooleanField(byte[] buffer, int x) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);
    
		if (spec.dataType != 'L')
			throw new IllegalArgumentException("Field is not boolean");
      
		// Only 'T' counts as true; any other byte reads as false.
		if (buffer[spec.displacement] == 'T')
			return true;
		else
			return false;
	}
  
	protected void setBooleanField(byte[] buffer, int x, boolean b) {
		XbaseFieldSpec spec = dbfile.getFieldSpec(x);

		if (spec.dataType != 'L')
			throw new IllegalArgumentException("Field is not boolean");
      
		buffer[spec.displacement] = b ? (byte) 'T' : (byte) 'F';
	}
  
	/**
	* Copies a string to a buffer, padding from the left. If
	* the string is longer than len, the string is truncated to
	* its rightmost len characters.
	*/
	protected void padl(String s, byte[] buffer, int offset, int len) {
		// Bytes use the platform default charset, so len counts bytes, not characters.
		byte[] bs = s.getBytes();
		int i;
      
		if (bs.length < len) {
			for (i = 0; i < len-bs.length; i++)
				buffer[offset++] = ' ';

			System.arraycopy(bs, 0, buffer, offset, bs.length);
		}
		else {
			// Truncation keeps the rightmost len bytes, e.g. "12345" into 3 gives "345".
			System.arraycopy(bs, bs.length-len, buffer, offset, len);
		}
	}

  
	/**
	* Copies a string to a buffer, padding from the right. If
	* the string is longer than len, the string is truncated to
	* its leftmost len characters.
	*/
	protected void padr(String s, byte[] buffer, int offset, int len) {
		byte[] bs = s.getBytes();
		int i;
      
		if (bs.length < len) {
			System.arraycopy(bs, 0, buffer, offset, bs.length);
	
			for (i = bs.length; i < len; i++)
				buffer[offset + i] = ' ';
		}
		else {
			// Truncation keeps the leftmost len bytes.
			System.arraycopy(bs, 0, buffer, offset, len);
		}
	}

  
	/**
	* This method supports the creation of a file. Override and return
	* an array of field specifications.
	*/
	protected XbaseFieldSpec[] getFieldSpec() {
		return null;
	}
	
	public void writeNumberOfDeletedRecords(int n) throws IOException {
		// Offset 12 in the table header holds this count as a little-endian short.
		dbfile.dbf.seek(12);
		dbfile.dbf.writeBackwardsShort(n);
	}
  
	public XbaseFile(String path, int[] encryptKey) throws IOException {
		this(path, encryptKey, READ);
	}
  
	public XbaseFile(String path, int[] encryptKey, int fmode) throws IOException {

		this.encryptKey = encryptKey;
		
		this.path = path;

		this.dbfile = new DBFile(encryptKey);

		if (fmode == CREATE) {
			// getFieldSpec is called from the constructor, so a subclass override must not depend
			// on its own instance fields.
			XbaseFieldSpec[] fieldSpec = getFieldSpec();
			if (fieldSpec == null)
				throw new IOException("File creation not supported for "+path);
			dbfile.create(path, fieldSpec);
		}
		else if(fmode == WRITE)
			dbfile.open(path, true);
		else
			dbfile.open(path, false);
			
		// The read buffer is sized once from the record length, which stays fixed while the file
		// is open.
		buffer = new byte[dbfile.getRecordLength()];
		indexFreePool = new Vector();
	}

}

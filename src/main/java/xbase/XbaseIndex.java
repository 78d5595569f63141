package xbase;

import java.io.IOException;

public abstract class XbaseIndex {

	public final static int LE = 1;
	public final static int EQ = 2;
	public final static int GE = 3;
  
	private XbaseFile xfile;
	private XbaseKey keyDescription;
	private String keyName;

	/**
	* For internal use of derived classes.
	*/
  
	protected int debug;
  
  
	/**
	* Gets the physical record number of the current record.
	* This only applies for an index where seek, top, bottom,
	* next or previous has successfully been performed.
	*/
	public abstract int getRecordNumber();

	/**
	* Locates the first key (in index order).
	* @return the record number
	*/
	protected abstract int top() throws IOException;

	/**
	* Locates the last key (in index order).
	* @return the record number
	*/
	protected abstract int bottom() throws IOException;

	/**
	* Go to next key (in index order).
	* @return the record number
	*/
	protected abstract int next() throws IOException;

	/**
	* Go to previous key (in index order).
	* @return the record number
	*/
	protected abstract int previous() throws IOException;

	/**
	* Locates key, returns its record number.
	* @param mode
	* 	LE - returns record number of found key <= <b>key</b>,
	* 	GE - returns record number of found key >= <b>key</b>,
	* 	EQ - returns record number of found key equal to <b>key</b>,
	* @return record number or -1
	*/
	protected abstract int seek(String key, int mode) throws IOException;

	public void setDebug(int debug) {
		this.debug = debug;
	}

	/**
	* Reads the index record with an index key (mode = EQ).
	*/
	public boolean read(XbaseRecord rec)
	throws IOException {
		return read(rec, EQ);
	}

	/**
	* Reads the undeleted index record with index key.
	*/
	public boolean read(XbaseRecord rec, int mode)
	throws IOException {

		String key = keyDescription.getKey(rec);

		int recno = seek(key, mode);

		if (recno == -1)
			return false;

		if (!xfile.read(rec, recno))
			return false;

		// A deleted hit is skipped in the search direction; for EQ the next live record must still
		// carry the same key.
		if (!rec.deleted)
			return true;
		else if (mode == LE)
			return previous(rec);
		else if (mode == GE)
			return next(rec);
		else if (!next(rec))
			return false;
	
		// Keys are compared exactly as built by getKey, so its padding must match the index.
		if (key.equals(keyDescription.getKey(rec)))
			return true;
		else
			return false;
	}
  
	/**
	* Update the record.
	*/
	public void rewrite(XbaseRecord rec)
	throws IOException {
		// Rewrites whatever record the last successful positioning left current.
		int recno = getRecordNumber();
		xfile.write(rec, recno);
	}

	/**
	* Reads the first undeleted record.
	*/
	public boolean first(XbaseRecord rec)
	throws IOException {
	
		int recno = top();
	
		if (recno == -1)
			return false;

		if (!xfile.read(rec, recno))
			return false;
	
		if (!rec.deleted)
			return true;
		else
			return next(rec);
	}

	/**
	* Reads the last undeleted record.
	*/
	public boolean last(XbaseRecord rec)
	throws IOException {

		int recno = bottom();

		if (recno == -1)
			return false;

		if (!xfile.read(rec, recno))
			return false;
	
		if (!rec.deleted)
			return true;
		else
			return previous(rec);
	}

	/**
	* Reads the next undeleted record.
	*/
	public boolean next(XbaseRecord rec)
	throws IOException {
		int recno;

		// Loops until a live record is found, the index ends, or a read fails.
		for(;;) {
			recno = next();

			if (debug > 0)
				System.err.println("XbaseIndex: next recno "+String.valueOf(recno));

			if (recno == -1)
				return false;

			if (!xfile.read(rec, recno))
				return false;

			if (!rec.deleted)
				return true;
		}
	}

	/**
	* Reads the previous undeleted record.
	*/
	public boolean previous(XbaseRecord rec)
	throws IOException {
		int recno;

		for(;;) {
			recno = previous();

			if (recno == -1)
				return false;

			if (!xfile.read(rec, recno))
				return false;

			if (!rec.deleted)
				return true;
		}
	}

	public String getIndexKeyName() {
		return keyName;
	}

	public XbaseFile getFile() {
		return xfile;
	}

	public XbaseIndex(XbaseFile xfile, XbaseKey key, String keyName) {
		this.xfile = xfile;
		this.keyDescription = key;
		this.keyName = keyName;
		this.debug = 0;
	}

}

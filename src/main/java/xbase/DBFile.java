package xbase;

import java.io.File;
import java.io.IOException;

/**
 * The DBFile provides read and write operations for Xbase (foxpro, dbaseIII)
 * files. It currently supports dBase III, and FoxPro files.
 */

public class DBFile {

    /**
     * Filename without extension
     */
    String dbName;

    /**
     * file type
     */
    int dbfType;
    /**
     * These are the three date bytes at header offsets 1 to 3. They are read but never written
     * back except as zeros by create.
     */
    byte dbfLastUpdateYear, dbfLastUpdateMonth, dbfLastUpdateDay;

    /**
     * Number of records
     */
    int dbfNumberRecs;
    int dbfDataPosition;
    int dbfDataLength;
    int dbfNumberFields;
    int dbfDeletedRecords;
    /**
     * Index 0 is a synthetic "Status" field for the deleted-flag byte, so real fields start at 1.
     */
    XbaseFieldSpec[] dbfFields;

    EncryptFile dbf = null;

    EncryptFile memo = null;
    int memoNextFreeBlock;
    int memoBlockSize;

    /**
     * The encryption key is optional, set it to null if no encryption is
     * required or use defaults of null.
     */
    int[] encryptKey;

    /**
     * Position of the number of records field in the header, saved so that
     * the record count can be patched in later when writing.
     */
    long numberRecsOffset;

    /**
     *  Conclude operations on the file.
     *  @exception IOException if an I/O error occurs.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Opens a database.
     * @param filename the name of the database file
     * @exception IOException if an I/O error occurs
     */
    public synchronized void open( String filename ) throws IOException {
        open(filename, false);
    }

    /**
     * Open a database and associated memo if it exists.
     * <p>The file name is given without extension. An encrypted .DBE file is
     * used in preference to .DBF when an encryption key is set.
     * @param filename the name of the database file
     * @param readWrite <B>true</B> to allow read/write operations
     * @exception IOException if an I/O error occurs
     */
    public synchronized void open( String filename, boolean readWrite ) throws IOException {

    dbName = filename;

    try {
    openDBF( filename, readWrite );

    // Type 0x83 has a dBase III memo and 0xF5 has a FoxPro memo. Any other type opens with no
    // memo, and memo stays null.
    switch ( dbfType ) {
    case 0x83:
        open_III_memo( filename, readWrite );
        break;
    case 0xF5:
        open_pro_memo( filename, readWrite );
        break;
    default:
    }
    } catch ( IOException e ) {
    // a table that fails to open leaves no file open
    if ( dbf != null )
        close();
    throw e;
    }
    }

    /**
     * Closes this database, releasing any associated resources.
     *
     * @exception IOException  if an I/O error occurs.
     */
    public synchronized void close() throws IOException {
    if ( memo != null )
        memo.close();

    dbf.close();
    }

    private final void open_pro_memo( String filename, boolean readWrite ) throws IOException {

    String access = readWrite ? "rw" : "r";
    String fullName;

    // with a key set, an existing .FPU file is used in preference to .FPT
    fullName = filename + ".FPU";
    if ( encryptKey != null && new File(fullName).exists()) {
        memo = new EncryptFile( fullName, access );
        memo.setKey( encryptKey );
    } else {    // read from .FPT
        fullName = filename + ".FPT";
        if ( new File(fullName).exists() )
        memo = new EncryptFile( fullName, access );
        else
        throw new IOException( "File not found: " + fullName );
    }

    // The FoxPro memo header holds the next free block in 4 bytes, then 2 bytes are skipped, then
    // the block size.
    memoNextFreeBlock = memo.readInt();
    memo.skipBytes( 2 );
    memoBlockSize = memo.readUnsignedShort();
    }

    private final void open_III_memo( String filename, boolean readWrite ) throws IOException {

    String access = readWrite ? "rw" : "r";
    String fullName;

    // with a key set, an existing .DBU file is used in preference to .DBT
    fullName = filename + ".DBU";
    if ( encryptKey != null && new File(fullName).exists()) {
        memo = new EncryptFile( fullName, access );
        memo.setKey( encryptKey );
    } else {    // read from .DBT
        fullName = filename + ".DBT";
        if ( new File(fullName).exists())
        memo = new EncryptFile( fullName, access );
        else
        throw new IOException( "File not found: " + fullName );
    }

    memoNextFreeBlock = memo.readBackwardsInt();
    // dBase III memo blocks are fixed at 512 bytes, so no size is read from the header.
    memoBlockSize = 512;
    }

    private final void openDBF( String filename, boolean readWrite ) throws IOException {

    byte[] buf = new byte[11];
    String access = readWrite ? "rw" : "r";
    String fullName;

    // With a key set, an existing .DBE file is used in preference to .DBF. Only that file gets the
    // key, so a .DBF is read as is.
    fullName = filename + ".DBE";
    if ( encryptKey != null && new File(fullName).exists() ) {
        dbf = new EncryptFile( fullName, access );
        dbf.setKey( encryptKey );
    } else {    // read from .DBF
        fullName = filename + ".DBF";
        if ( new File(fullName).exists() )
        dbf = new EncryptFile( fullName, access );
        else
        throw new IOException( "File not found: " + fullName );
    }

    dbfType = dbf.readUnsignedByte();

    dbfLastUpdateYear = (byte) dbf.read();
    dbfLastUpdateMonth = (byte) dbf.read();
    dbfLastUpdateDay = (byte) dbf.read();

    // Save the position of the number of records field so that it can be
    // patched in later when writing.
    numberRecsOffset = dbf.getFilePointer();
    dbfNumberRecs = dbf.readBackwardsInt();

    // The header stores the data offset and record length here. Both are needed to compute every
    // record position.
    dbfDataPosition = dbf.readBackwardsUnsignedShort();
    dbfDataLength = dbf.readBackwardsUnsignedShort();

    // 32 byte header plus a 1 byte terminator, then one 32 byte descriptor per field
    dbfNumberFields = ( dbfDataPosition - 33 ) / 32;

    dbfDeletedRecords = dbf.readBackwardsUnsignedShort();

    dbf.seek( 32 );

    dbfFields = new XbaseFieldSpec[dbfNumberFields + 1];
    dbfFields[0] = new XbaseFieldSpec( "Status", 'C', 1 );
    // Displacement starts at 1 because byte 0 of each record is the deleted flag.
    int displacement = 1;

    for ( int i = 1; i <= dbfNumberFields; i++ ) {
        dbfFields[i] = new XbaseFieldSpec();
                dbf.read( buf );
        // The 11-byte name keeps its trailing zero padding in the String.
        dbfFields[i].fieldName = new String( buf );
        dbfFields[i].dataType = (char) dbf.read();

            // Each descriptor is 32 bytes: name 11, type 1, skipped 4, length 1, decimals 1,
            // skipped 14.
            dbf.skipBytes( 4 );

        dbfFields[i].displacement = displacement;
        displacement += ( dbfFields[i].length = (byte) dbf.read() ) & 0xff;
        dbfFields[i].decimal = (byte) dbf.read();

        dbf.skipBytes( 14 );
    }
    }

    private final synchronized String readCharField( int len ) throws IOException {
    byte[] b = new byte[len];
    dbf.read( b );
    StringBuffer result = new StringBuffer( len );

    // Each byte is appended as its decimal number, not as a character.
    for ( int i = 0; i < len; i++ )
        result.append( b[i] );

    return result.toString();
    }

    private final synchronized String readNumericField( int len ) throws IOException {
    byte[] b = new byte[len];
    dbf.read( b );
    return new String( b ).trim();
    }

    /**
     * Returns a character string representing the contents of a memo field.
     * @param ref the value from the memo field that identifies the contents of
     * the memo field. In dBase III this can be a string, in FoxPro it can be an int.
     * @return A string or an empty string if the memo doesn't exist.
     * @exception IOException if an I/O error occurs
     */
    public synchronized String readMemoField( String ref ) throws IOException {

        int block;
        String result;

        try {
            block = Integer.parseInt(ref.trim());
        } catch (NumberFormatException e) {
            block = 0;
        }

        // A ref that does not parse or is zero or negative gives an empty string, not an error.
        if ( block > 0 ) {
            switch ( dbfType ) {
            case 0x83:
                // A dBase III memo starts at block * 512. For example, block 3 is at offset 1536.
                memo.seek( block * memoBlockSize );
                result = memo.readMemoBlock();
                break;
            case 0xF5:
                memo.seek( block * memoBlockSize );
                memo.readInt();
                byte[] b = new byte[memo.readInt()];
                memo.read( b );
                result = new String(b);
                break;
            default:
                result = "Memo type not supported";
            }
        } else {
            result = new String();
        }

        return result;
    }

    /**
     * Returns the total number of records in the database. This includes deleted
     * records.
     * @return The number of records in the database.
     */
    public int getNumberOfRecords() {
    return dbfNumberRecs;
    }

    /**
     * Returns the total number of non-deleted records in the database.
     * @return The number of records in the database.
     */
    public int getNumberOfUndeletedRecords() {
    return dbfNumberRecs - dbfDeletedRecords;
    }

    /**
     * Appends a blank record to the dbase file and increases the record count
     * held in memory.
     */
    public void append() throws IOException {
        // The new record goes at the current count, just after the last record. The header count
        // is not rewritten here, only the in-memory count.
        int recnum = dbfNumberRecs;

        dbf.seek( dbfDataPosition + recnum * dbfDataLength );

        byte[] b = new byte[dbfDataLength + 1];
        int i;
        for ( i = 0; i < dbfDataLength; i++ ) {
        b[i] = (byte) 32;
        }
        b[i] = (byte) 13;

        dbf.write( b );

        dbfNumberRecs++;
    }

    /**
     * Returns the length of a record.
     * @return The length of a record.
     */
    public int getRecordLength() {
    return dbfDataLength;
    }

    /**
     * Reads the contents of an entire record into a buffer.
     * @param buf A buffer to read the data into.
     * @param recnum The record number to read.
     * @return <B>true</B> if the record was read, <B>false</B> if the
     * record was beyond the end of the file.
     * @exception IOException if an I/O error occurs
     */
    public boolean read( byte[] buf, int recnum) throws IOException {

        if ( recnum < 1 || recnum > getNumberOfRecords() )
            return false;

        // Records are 1-based. Record 1 starts at dbfDataPosition.
        dbf.seek( dbfDataPosition + (recnum-1) * dbfDataLength );

        // A short read, such as a truncated file, reports false just like an out-of-range number.
        return dbf.read(buf) == dbfDataLength;
    }

    /**
     * Returns an <b>XbaseFieldSpec</b> object containing the specification of
     * a database file column.
     * @param num The field number, numbering starts at zero.
     * @return A field specification.
     */
    public XbaseFieldSpec getFieldSpec( int num ) {

        if ( num < 0 || num >= dbfNumberFields )
            throw new IllegalArgumentException( "Invalid field number" );

        // Field 0 for callers is dbfFields[1], because slot 0 holds the Status field.
        return dbfFields[num+1];
    }

    /**
     * Convert a string to it's ascii representation by replacing invalid
     * characters with <nn> where <nn> is number of the character.
     * @param s A string to convert
     */
    public static String ascii( String s ) {
    StringBuffer b = new StringBuffer();
    for ( int i = 0; i < s.length(); i++ ) {
        if ( s.charAt(i) < 32 || s.charAt(i) >= 128 ) {
            b.append( '<' );
            b.append( String.valueOf( (int) s.charAt(i) ) );
            b.append( '>' );
        } else
            b.append( s.charAt(i) );
        }
    return b.toString();
    }

    /**
     * Creates a .DBF file with the given fields and writes its header.
     */
    public void create( String filename, XbaseFieldSpec[] fields ) throws IOException {

    dbf = new EncryptFile( filename + ".DBF", "rw" );
    // Type 3 is a plain dBase III file. A memo field sets bit 0x80, giving 0x83, which open treats
    // as a dBase III memo.
    dbfType = 3;
    dbfNumberFields = fields.length;
        dbfFields = new XbaseFieldSpec[dbfNumberFields+1];
    dbfFields[0] = new XbaseFieldSpec( "Status", 'C', 1 );
    System.arraycopy( fields, 0, dbfFields, 1, fields.length );
    dbfDataLength = 1;  // It is 1 rather than 0 because it must add
            // the space for the deleted flag at the start
        dbName = filename;

        for ( int i = 0; i < fields.length; i++ ) {

            if ( fields[i].dataType == 'M' )
                dbfType |= 0x80;

        fields[i].displacement = dbfDataLength;
        // The length is masked so that byte values above 127 count as up to 255.
        dbfDataLength += (fields[i].length & 0xff);
    }

        // This is the 32-byte header, one 32-byte descriptor per field, the 0x0D terminator and
        // the extra 0x00 byte. For 3 fields that is 32 + 1 + 1 + 96 = 130.
        dbfDataPosition = 32 + 1 + 1 + dbfNumberFields * 32;

    dbf.write( dbfType );
    dbf.write( 0 ); // lastUpdateYear
    dbf.write( 0 ); // lastUpdateMonth
    dbf.write( 0 ); // lastUpdateDay

    // Save the position of the number of records field so that it can be
    // patched in later when writing.
    numberRecsOffset = dbf.getFilePointer();

    dbf.writeBackwardsInt( 0 ); // number records (patch this in later!)
    dbf.writeBackwardsShort( dbfDataPosition );
    dbf.writeBackwardsShort( dbfDataLength );
    dbf.writeBackwardsShort( 0 ); // reserved
    dbf.write( 0 ); // Incomplete transaction
    dbf.write( 0 ); // Dbase IV roll back on/off
    dbf.writeBackwardsInt( 0 ); // multi-user stuff
    dbf.writeBackwardsInt( 0 ); // multi-user stuff
    dbf.writeBackwardsInt( 0 ); // reserved
    dbf.write( 0 ); // mark index?
    dbf.write( 0 ); // language driver/codepage
    dbf.writeBackwardsShort( 0 ); // reserved


    for ( int i = 0; i < fields.length; i++ ) {
            // The name is padded or cut to 10 bytes, and the next zero byte makes up the 11-byte
            // name slot.
            dbf.write( pad( fields[i].fieldName.toUpperCase(), 10, (byte) 0 ));
        dbf.write( 0 );
        dbf.write( (byte) fields[i].dataType );
            dbf.writeBackwardsInt( 0 );
        dbf.write( fields[i].length );
        dbf.write( fields[i].decimal );
            dbf.write( new byte[14] );
    }

    // end of dbf descriptor record marker
    dbf.write( 0x0d );

    // beginning of database marker
    dbf.write( 0x00 );

    // A memo field needs its .DBT: a 512 byte header whose first int is the next free block, 1.
    if ( dbfType == 0x83 ) {
        memo = new EncryptFile( filename + ".DBT", "rw" );
        memo.writeBackwardsInt( 1 );
        memo.write( new byte[508] );
    }
    }

    /**
     * Returns exactly len bytes, cutting longer strings and filling shorter ones with pad.
     */
    private final byte[] pad( String s, int len, byte pad ) {
        byte[] b = s.getBytes();
        byte [] c = new byte[len];
        if ( len > b.length ) {
            System.arraycopy( b, 0, c, 0, b.length );
            for ( int i = b.length; i < len; i++ )
                c[i] = pad;
        } else
            System.arraycopy( b, 0, c, 0, len );

        return c;
    }

    /**
     * Writes an entire record from the byte array at the given record number,
     * updating the record count in the header if the file grows.
     */
    public void write( byte[] b, int recnum) throws IOException {

        // Writing past the end updates both the in-memory count and the header count at
        // numberRecsOffset, so a reopened file sees the new record.
        if ( recnum > dbfNumberRecs ) {
        dbf.seek( numberRecsOffset );
        dbfNumberRecs = recnum;
        dbf.writeBackwardsInt( dbfNumberRecs );
        }

        dbf.seek( dbfDataPosition + (recnum-1) * dbfDataLength );
        dbf.write( b );
    }

    /**
     * Writes an entire record from the byte array at the end of the file.
     */
    public void write( byte[] b ) throws IOException {
        write( b, dbfNumberRecs + 1 );
    }

    public DBFile() {}

    /**
     * @param encryptionKey An encryption key, this can be null, in which case
     * no encryption/decryption is used when accessing the file.
     */
    public DBFile( int[] encryptionKey ) {
        if ( encryptionKey != null ) {
            encryptKey = new int[encryptionKey.length];
            System.arraycopy( encryptionKey, 0, encryptKey, 0, encryptionKey.length );
        }
    }
}

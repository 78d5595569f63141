package xbase;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An extension of RandomAccessFile which knows about xbase file encryption.
 * <p>
 * When a key is set, data is decrypted on reading and encrypted on writing.
 * It has special reading and writing code for low to high order short and int.
 * <p>
 *
 * @see java.io.RandomAccessFile
 */
public class EncryptFile extends RandomAccessFile {

  /**
   * Buffer capacity; a single read or write spanning more than this many bytes after 8-byte
   * alignment overruns buf.
   */
  private final static int BSIZE=1024*4;

  /**
   * I/O buffer. buf2 holds the encrypted copy when writing.
   */
  private byte[] buf=new byte[BSIZE];
  private byte[] buf2=new byte[BSIZE];
  /**
   * Scratch for the backwards short and int writers; 8 bytes covers both.
   */
  private byte[] shortBuf=new byte[8];

  /**
   * File position of 1st byte of buffer.
   */
  private long bufPosition=0;

  /**
   * How much we have read into the buffer.
   */
  private int bufSize=0;

  /**
   * xf1 encryption key.
   */
  private int[] key=null;

  /**
   * file name of this file.
   */
  private String fileName;

  /**
   * Copies the first four entries so later changes to the caller's array do not affect this file;
   * needs at least four entries.
   */
  public void setKey(int[] newKey) {
    key=new int[4];
    key[0]=newKey[0];
    key[1]=newKey[1];
    key[2]=newKey[2];
    key[3]=newKey[3];
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * Reads through the decrypting buffer, then moves the pointer past the byte itself because
   * loadBuffer leaves it at the block end. Returns -1 at end of file.
   */
  public synchronized int read() throws IOException {
    long pos=getFilePointer();
    if (pos>=length()) return -1;
    int buffPos=loadBuffer(1);
    seek(pos+1);
    return buf[buffPos]&255;
  }

  /**
   * Always reports len bytes; at end of file the tail of the copy comes from stale buffer contents
   * rather than returning -1.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    long pos=getFilePointer();
    int buffPos=loadBuffer(len);
    System.arraycopy(buf, buffPos, b, off, len);
    seek(pos+len);
    return len;
  }

  public synchronized void write(int b) throws IOException {
    shortBuf[0]=(byte)b;
    write(shortBuf, 0, 1);
  }

  public synchronized void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Read-modify-write: the surrounding aligned blocks are loaded and decrypted first so the whole
   * 8-byte block can be re-encrypted.
   */
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    long pos=getFilePointer();
    int buffPos=loadBuffer(len);
    System.arraycopy(b, off, buf, buffPos, len);
    saveBuffer();
    seek(pos+len);
  }

  public synchronized int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Loads and decrypts the 8-byte aligned span covering [pos, pos+len) and returns pos's offset in
   * buf. Example: pos 13, len 2 gives beg 8, end 16, return 5.
   */
  private final /*inline*/ int loadBuffer(int len) throws IOException {
    long pos=getFilePointer();
    long mask=0x8ffffffffffffff8L;
    long beg=pos&mask,end=(pos+len+7)&mask;
    // Reuses the buffer when it already covers the aligned span, avoiding a reread.
    if (bufPosition<=beg&&bufPosition+bufSize>=end) return (int)(pos-bufPosition);
    bufPosition=beg;
    seek(bufPosition); // encryption is on 8 byte boundary
    // Up to 7 bytes before and after the request are included so each block decrypts whole.
    bufSize=(int)(end-beg); // may 'waste' up to 7 bytes
    int n=super.read(buf, 0, bufSize);
    if (key!=null) {
      // Each 8-byte block is decrypted with its own file offset, so blocks must stay at their
      // aligned positions.
      for (int p=0; p<n; p+=8) DataFormat.out(bufPosition+p, key, buf, p);
    }
    return (int)(pos-bufPosition);
  }

  private final void saveBuffer() throws IOException {
    // note that we don't check for writing past eof, or reading past eof.
    seek(bufPosition);
    // Encrypts a copy so buf keeps plaintext for later cached reads.
    System.arraycopy(buf, 0, buf2, 0, bufSize);
    if (key!=null) {
      for (int p=0; p<bufSize; p+=8) DataFormat.in(bufPosition+p, key, buf2, p);
    }
    super.write(buf2, 0, bufSize);
  }

  private final void dump(byte[] buf, int pos, int sz) {
    for (int i=pos; i<pos+sz; i+=24) {
      for (int j=i; j<i+24&&j<pos+sz; j++)
        System.out.print(pad0(Integer.toHexString(buf[j]&255), 2)+" ");
      System.out.println("");
    }
  }

  private final String pad0(String n, int len) {
    if (n.length()<len) n="0000000000".substring(0, len-n.length())+n;
    return n;
  }

  /**
   * Read a 16-bit integer, low-order byte first.
   */
  public short readBackwardsShort() throws IOException {
    // read() returns -1 at end of file, so the check below throws there.
    int ch1=read();
    int ch2=read();
    if ((ch1|ch2)<0)
      throw new EOFException("End of file");
    return (short)((ch2<<8)+ch1);
  }

  public void writeBackwardsShort(int value) throws IOException {
    shortBuf[0]=(byte)value;
    shortBuf[1]=(byte)(value>>8);
    write(shortBuf, 0, 2);
  }

  /**
   * Read a 16-bit integer, high-order byte first.
   */
  public short readForwardsShort() throws IOException {
    int ch1=read();
    int ch2=read();
    if ((ch1|ch2)<0)
      throw new EOFException("End of file");
    return (short)((ch1<<8)+ch2);
  }

  public int readBackwardsUnsignedShort() throws IOException {
    int ch1=read();
    int ch2=read();
    if ((ch1|ch2)<0)
      throw new EOFException("End of file");
    return ((ch2<<8)+ch1);
  }

  /**
   * Read a 32-bit integer, low-order byte first.
   */
  public int readBackwardsInt() throws IOException {
    int ch1=read();
    int ch2=read();
    int ch3=read();
    int ch4=read();
    if ((ch1|ch2|ch3|ch4)<0)
      throw new EOFException("End of file");
    return (ch4<<24)+(ch3<<16)+(ch2<<8)+ch1;
  }

  public void writeBackwardsInt(int value) throws IOException {
    shortBuf[0]=(byte)value;
    shortBuf[1]=(byte)(value>>8);
    shortBuf[2]=(byte)(value>>16);
    shortBuf[3]=(byte)(value>>24);
    write(shortBuf, 0, 4);
  }

  /**
   * Read a 32-bit integer, high-order byte first.
   */
  public int readForwardsInt() throws IOException {
    int ch1=read();
    int ch2=read();
    int ch3=read();
    int ch4=read();
    if ((ch1|ch2|ch3|ch4)<0)
      throw new EOFException("End of file");
    return (ch1<<24)+(ch2<<16)+(ch3<<8)+ch4;
  }

  /**
   * Reads bytes from the file until the first of:
   * a CTRL-Z, a null byte, or end of file.
   * This may be useful for reading string from
   * memo files.
   * Does not return the end character, just what
   * has been read in so far.
   * Returns as a String.
   */
  public String readMemoBlock() throws IOException {
    int ch;
    StringBuffer memo=new StringBuffer();
    // ch is 0..255, so comparing with (byte)0x1a, value 26, and (byte)0, value 0, matches those
    // bytes.
    while (((ch=read())!=-1)&&(ch!=(byte)0x1a)&&(ch!=(byte)0x00))
      memo.append((char)ch);
    return memo.toString();
  }

  public EncryptFile(String name, String attrs) throws IOException {
    super(name, attrs);
    fileName=name;
  }
}

/*
 * Reads one index page into a byte buffer and answers questions about its keys from that buffer.
 * The page starts with a key count stored low byte first, then a table of numKeys+1 offsets. Each
 * offset points to an entry holding a child location, a record number and the key bytes, and the
 * last offset points to the right-node location. The constructor sizes the buffer from maxKeys and
 * keyLength, then load fills and checks it, and the getters read straight from the buffer after
 * that.
 */
package xbase;

import java.io.IOException;

/**
 * Internal dbf/ntx class. Represents an NTX node.
 */
class NTXNode {

  /**
   * Number of keys in this block
   */
  private int numKeys;

  private EncryptFile idxFile;
  private int keyLength;
  private int maxKeys;
  private int rightNode;
  private int nodeLoc;

  // debug, 0 is none, 1 is some, 2 is more.
  private int debug=0;

  private byte[] keyBuffer;
  private short[] keyOffsets;
  private byte[] buf;
  private int blockSize;

  public void print() {
    System.out.println("Node Info:");
    System.out.println(new StringBuffer("Number of Keys:").append(numKeys).toString());
  }

  /**
   * Reads the count, the offsets and the right node straight from the file rather than through
   * buf, and fills in no key bytes.
   */
  private final synchronized void loadOld(EncryptFile idxFile, int nodeLoc, int maxKeys, int keyLength) throws IOException {
    keyBuffer=new byte[keyLength];
    idxFile.seek(nodeLoc);
    numKeys=idxFile.readBackwardsShort();
    if (debug>2)
      System.err.println("NTXNode.load: loc "+nodeLoc+" number of keys "+numKeys+" max "+maxKeys);
    if (numKeys>maxKeys) throw new IOException("Invalid # of keys in a block: was "+numKeys+" max "+maxKeys);
    keyOffsets=new short[numKeys+1];
    for (int i=0; i<numKeys+1; i++) {
      keyOffsets[i]=idxFile.readBackwardsShort();
      if (keyOffsets[i]==0) throw new IOException("Corrupt index");
    }
    idxFile.seek(nodeLoc+keyOffsets[numKeys]);
    rightNode=idxFile.readBackwardsInt();
  }

  private final synchronized void load(EncryptFile idxFile, int nodeLoc, int maxKeys, int keyLength) throws IOException {
    idxFile.seek(nodeLoc);
    idxFile.read(buf, 0, blockSize);
    numKeys=getBackwardsShort(buf, 0);
    if (debug>2)
      System.err.println("NTXNode.load: loc "+nodeLoc+" number of keys "+numKeys+" max "+maxKeys);
    if (numKeys>maxKeys) throw new IOException("Invalid # of keys in a block: was "+numKeys+" max "+maxKeys);
    if (numKeys<0) throw new IOException("Invalid # of keys in a block: was "+numKeys+" max "+maxKeys);
    // Every offset is checked against blockSize before any getter uses it. A key entry needs
    // keyLength+8 bytes for the child location, record number and key, and the final right-node
    // entry needs 4 bytes.
    for (int i=0; i<=numKeys; i++) {
      int offset=getKeyOffset(i);
      int entryLength=(i<numKeys) ? keyLength+8 : 4;
      if (offset<0||offset+entryLength>blockSize) throw new IOException("Corrupt index");
    }
    rightNode=getBackwardsInt(buf, getKeyOffset(numKeys));
  }

  /**
   * Offset slots start after the 2-byte count, so index 0 is read at byte 2 and index 3 at byte 8.
   */
  private final short getKeyOffset(int index) {
    return getBackwardsShort(buf, (index+1)*2);
  }

  private final short getBackwardsShort(byte[] buf, int pos) {
    return (short)(((buf[pos+1]&0xff)<<8)+(buf[pos]&0xff));
  }

  public int getBackwardsInt(byte[] buf, int pos) {
    int ch1=buf[pos]&255;
    int ch2=buf[pos+1]&255;
    int ch3=buf[pos+2]&255;
    int ch4=buf[pos+3]&255;
    return (ch4<<24)+(ch3<<16)+(ch2<<8)+ch1;
  }

  public int getKeyCount() {
    return (numKeys);
  }

  /**
   * A child location of 0 means the entry has no child, and NTXIndex treats such an entry as a
   * leaf.
   */
  public int getLoc(int index) {
    if (index<0||index>=numKeys)
      throw new IllegalArgumentException("key index of "+index+" must be from 0 to "+(numKeys-1));
    return (getBackwardsInt(buf, getKeyOffset(index)));
  }

  public int getRecNo(int index) {
    if (index<0||index>=numKeys)
      throw new IllegalArgumentException("key index of "+index+" must be from 0 to "+(numKeys-1));
    return (getBackwardsInt(buf, getKeyOffset(index)+4));
  }

  public String getKey(int index) {
    if (index<0||index>=numKeys)
      throw new IllegalArgumentException("key index of "+index+" must be from 0 to "+(numKeys-1));
    return new String(buf, getKeyOffset(index)+8, keyLength);
  }

  public int getRightNode() {
    return rightNode;
  }

  public int getNodeLoc() {
    return nodeLoc;
  }

  public String toString() {
    StringBuffer sb=new StringBuffer("NTXNode[");
    sb.append("loc=");
    sb.append(nodeLoc);
    sb.append(",keys=");
    sb.append(numKeys);
    sb.append('/');
    sb.append(maxKeys);
    for (int i=0; i<numKeys; i++) {
      sb.append(",k"+i+"=(");
      sb.append(getKeyOffset(i)+";"+getLoc(i)+";"+getRecNo(i)+";"+getKey(i).trim());
      sb.append(")");
    }
    sb.append(",rightnode=");
    sb.append(rightNode);
    sb.append("]");
    return sb.toString();
  }

  public NTXNode(EncryptFile idxFile, int nodeLoc, int maxKeys, int keyLength) throws IOException {
    this.keyLength=keyLength;
    this.idxFile=idxFile;
    this.nodeLoc=nodeLoc;
    this.maxKeys=maxKeys;
    if (keyLength<0||maxKeys<0) throw new IOException("Corrupt index");
    // The size covers the count, the offset table, the entries and a trailing int. For example,
    // maxKeys 10 and keyLength 10 give 2 + 22 + 11*18 + 4 = 226 bytes.
    blockSize=2+((maxKeys+1)*2)+((maxKeys+1)*(keyLength+8))+4;
    // This bounds the buffer by the file length, so a corrupt header cannot ask for an array
    // larger than the file.
    if (blockSize>idxFile.length()) throw new IOException("Corrupt index");
    buf=new byte[blockSize];
    load(idxFile, nodeLoc, maxKeys, keyLength);
  }
}

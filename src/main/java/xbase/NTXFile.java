/*
 * Opens an NTX index and reads its header low byte first to get the root node location, key length
 * and maximum keys per page, then loads the root node. Every node, root included, is an NTXNode
 * read through the same EncryptFile, and getNode builds a fresh one on each call.
 */
package xbase;

import java.io.IOException;

/**
 * NTX index file support.
 */
public class NTXFile {

  // header info
  private int rootNodeLoc;
  private int keyLength;

  // primary header block
  private int keyEntryLength;
  private int keyDecimals;
  private int maxKeysInPage;

  private EncryptFile idx;

  private int freeNodes;
  private int eofLoc;

  // secondary header block
  private int options;
  private int signature;
  private int indexVersion;
  private String keyExpr;

  NTXNode rootNode;

  private int debug;

  private int[] encryptKey;

  public void close() throws IOException {
    idx.close();
  }

  public synchronized NTXNode getNode(int nodeLoc) throws IOException {
    return new NTXNode(idx, nodeLoc, maxKeysInPage, keyLength);
  }

  public NTXNode getRootNode() throws IOException {
    return rootNode;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public NTXFile(String fname, int[] key) throws IOException {
    byte[] exprBuf=new byte[256];
    if (key!=null) {
      encryptKey=new int[key.length];
      System.arraycopy(key, 0, encryptKey, 0, key.length);
    }
    debug=0;
    // The .NTE file is tried first and only it gets the key; any IOException while opening it
    // falls back to the .NTX file, which is then read with no key.
    try { // primary header block
      idx=new EncryptFile(fname+".NTE", "r");
      if (encryptKey!=null) idx.setKey(encryptKey);
    } catch (IOException e) {
      idx=new EncryptFile(fname+".NTX", "r");
    }
    signature=idx.readBackwardsShort();
    indexVersion=idx.readBackwardsShort();
    rootNodeLoc=idx.readBackwardsInt();
    // This int and the short after the page size are read only to move the file pointer past them.
    idx.readBackwardsInt();
    keyEntryLength=idx.readBackwardsShort();
    keyLength=idx.readBackwardsShort();
    keyDecimals=idx.readBackwardsShort();
    maxKeysInPage=idx.readBackwardsShort();
    idx.readBackwardsShort();

    // secondary header block
    idx.read(exprBuf);
    keyExpr=new String(exprBuf);

    rootNode=new NTXNode(idx, rootNodeLoc, maxKeysInPage, keyLength);
  }
}

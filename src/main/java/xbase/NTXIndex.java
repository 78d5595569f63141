package xbase;

import java.io.IOException;

/**
 * Represents an index in an NTX index file.
 * As such it knows all about those index files.
 */
public class NTXIndex extends XbaseIndex {

  NTXFile file;
  int keyLength;

  // for iterating through the tree
  NTXNode rootNode;
  NTXNode[] nodeStack;
  int[] curIndexStack;
  int curDepth;

  /**
   * Returns the current record number.
   * <p>Note that this method returns the current record number in this
   * object, and it may or may not be the same as that of the
   * underlying database file.</p>
   *
   * @return current record number
   */
  public int getRecordNumber() {
    return (nodeStack[curDepth].getRecNo(curIndexStack[curDepth]));
  }

  /**
   * Reuses the cached node at this depth when it is the same location, keeping its index; a new
   * node starts at index 0.
   */
  private final /*inline*/ NTXNode setStackNode(int nodeLoc, int depth) throws IOException {
    if ((nodeStack[depth]!=null)&&(nodeStack[depth].getNodeLoc()==nodeLoc)) {
      return (nodeStack[depth]);
    }
    nodeStack[depth]=file.getNode(nodeLoc);
    curIndexStack[depth]=0;
    return (nodeStack[depth]);
  }

  /**
   * Helper routine to find the far left node in the tree.
   * Sets the node stack and index stack as it operates
   */
  private final NTXNode farLeft(int loc) throws IOException {
    NTXNode curNode;
    while (true) {
      // Each step goes one level deeper; the stacks hold 20 levels, so deeper trees overflow.
      curNode=setStackNode(loc, ++curDepth);
      curIndexStack[curDepth]=0;
      // This node is a leaf if the first in the list is 0
      if ((loc=curNode.getLoc(0))==0) break;
    }
    return (curNode);
  }

  /**
   * Helper routine to find the far right node in the tree.
   * Sets the node stack and index stack as it operates.
   */
  private final NTXNode farRight(int loc) throws IOException {
    NTXNode curNode;
    while (true) {
      curNode=setStackNode(loc, ++curDepth);
      // Nonzero right node: the key count marks this level as past its last key, so previous()
      // revisits it correctly.
      curIndexStack[curDepth]=curNode.getKeyCount();
      // This node is a leaf if it has no right node
      if ((loc=curNode.getRightNode())==0) break;
    }
    // Leaf reached: points at its last key.
    curIndexStack[curDepth]=curNode.getKeyCount()-1;
    return (curNode);
  }

  /**
   * Go to the top of the index.
   *
   * @return record number at the top of the index,
   * -1 if the index is empty
   */
  protected int top() throws IOException {
    // Depth 0 is the root; descent rebuilds the stacks from there.
    curDepth=0;
    int result=0;
    if (rootNode.getKeyCount()==0) {
      result=-1;
    } else if (rootNode.getLoc(0)==0) {
      curIndexStack[0]=0;
      result=getRecordNumber();
    } else {
      curIndexStack[0]=0;
      farLeft(rootNode.getLoc(0));
      result=getRecordNumber();
    }
    return (result);
  }

  /**
   * Go to the bottom of the index.
   * @return record number at the bottom of the index,
   * -1 if the index is empty
   */
  protected int bottom() throws IOException {
    int result=0;
    curDepth=0;
    if (rootNode.getKeyCount()==0) {
      result=-1;
    } else if (rootNode.getRightNode()==0) {
      curIndexStack[0]=rootNode.getKeyCount()-1;
      result=getRecordNumber();
    } else {
      curIndexStack[0]=rootNode.getKeyCount();
      farRight(rootNode.getRightNode());
      result=getRecordNumber();
    }
    return (result);
  }

  /**
   * Go to the next record in the index,
   * and return the associated record number.
   * @return record number -1 if there is no next record
   */
  protected int next() throws IOException {
    int result=0;
    // The index is advanced before it is checked; walking up to parents reuses their saved index.
    int index=++curIndexStack[curDepth];
    if (debug>1)
      System.err.println("next: depth="+String.valueOf(curDepth)+" index="+String.valueOf(index));
    NTXNode curNode=nodeStack[curDepth];
    if (index<curNode.getKeyCount()) {
      // easy case: the next record is just the next key in the current block.
      // See if the one at this position has a child, and if so, go to the
      // far left node on that child.
      if (curNode.getLoc(index)!=0) {
        farLeft(curNode.getLoc(index));
      }
      result=getRecordNumber();
    } else if (curNode.getRightNode()!=0) {
      // next one is in a right node. Go there.
      farLeft(curNode.getRightNode());
      result=getRecordNumber();
    } else {
      // next one is in a parent node.
      while (true) {
        if (index>=curNode.getKeyCount()) {
          if (curDepth==0) {
            result=-1;
            break;
          }
          // A parent index below its key count names the key that follows the child just finished.
          index=curIndexStack[--curDepth];
          curNode=nodeStack[curDepth];
        } else {
          result=getRecordNumber();
          break;
        }
      }
    }
    return (result);
  }

  /**
   * Go to the previous record in the index,
   * and return the associated record number.
   * @return record number -1 if there is no previous record
   */
  protected int previous() throws IOException {
    int result=0;
    int index=curIndexStack[curDepth];
    NTXNode curNode=nodeStack[curDepth];
    // A child at this index holds keys lower than this key, so the previous key is that child's
    // rightmost.
    if ((index>=0)&&(curNode.getLoc(index)!=0)) {
      // easy case: the previous is the far right of the child
      farRight(curNode.getLoc(index));
      result=getRecordNumber();
    } else {
      // hard: back up one, or further
      while (true) {
        if (index>0) {
          // In a parent, index i is the key after the child, so stepping to i-1 is wrong only past
          // the child; here it finds the preceding key.
          index=--curIndexStack[curDepth];
          result=getRecordNumber();
          break;
        } else {
          if (curDepth==0) {
            result=-1;
            break;
          }
          index=curIndexStack[--curDepth];
          curNode=nodeStack[curDepth];
        }
      }
    }
    return (result);
  }

  /**
   * Get the record number for this key value, using the
   * given mode to determine the best action in the case of no match.
   * Mode LE falls back to the previous lower key, EQ requires an exact
   * match and GE falls back to the next higher key.
   */
  public int seek(String key, int mode) throws IOException {
    // Search always restarts at the root regardless of the current position.
    NTXNode curNode=nodeStack[0];
    String curKey="";
    String searchKey;
    curDepth=0;
    // Keys are compared as fixed-length strings: longer input is cut, shorter is padded with
    // spaces. Example: keyLength 5, "AB" becomes "AB   ".
    if (key.length()==keyLength) {
      searchKey=key;
    } else if (key.length()>keyLength) {
      searchKey=key.substring(0, keyLength);
    } else {
      StringBuffer sb=new StringBuffer(key);
      while (sb.length()<keyLength) sb.append(' ');
      searchKey=sb.toString();
    }
    if (debug>0) System.err.println("seek: for "+searchKey);
    outerw:
      while (true) {
        if (debug>1)
          System.err.println("at depth "+String.valueOf(curDepth)+
              " keys in block "+curNode.getKeyCount()+" node location "+curNode.getNodeLoc());
        for (int i=0; i<curNode.getKeyCount(); i++) {
          curKey=curNode.getKey(i);
          if (debug>1)
            System.err.println("seek: comparing to key "+i+": "+curKey+" recno "+curNode.getRecNo(i));
          if (curKey.equals(searchKey)) {
            curIndexStack[curDepth]=i;
            if (debug>0) System.err.println("seek: match found");
            return (getRecordNumber());
          } else if (curKey.compareTo(searchKey)>0) {
            if (debug>1) System.err.println("seek: past, next="+String.valueOf(curNode.getLoc(i)));
            // past it
            curIndexStack[curDepth]=i;
            if (curNode.getLoc(i)==0) {
              if (mode==EQ) {
                return (-1);
              } else if (mode==GE) {
                return (getRecordNumber());
              } else if (mode==LE) {
                // Leaves the index on the first greater key and steps back one to reach the lower
                // neighbour.
                return (previous());
              }
              return (-1);
            } else {
              curNode=setStackNode(curNode.getLoc(i), ++curDepth);
              continue outerw;
            }
          }
        } // end of for
        // ends up here if not found, but not past
        if (curNode.getRightNode()!=0) {
          if (debug>1) System.err.println("seek: right node "+String.valueOf(curNode.getRightNode()));
          // Records the parent as past all keys, so next() climbs past it after the right subtree.
          curIndexStack[curDepth]=curNode.getKeyCount(); // marks us as starting from highest index
          curNode=setStackNode(curNode.getRightNode(), ++curDepth);
        } else {
          if (debug>1) System.err.println("seek: at bottom");
          if (mode!=LE&&mode!=GE) {
            return (-1);
          }
          curIndexStack[curDepth]=curNode.getKeyCount()-1;
          if (mode==LE) {
            return (getRecordNumber());
          }
          // Mode GE with no higher key in this node continues through next(), which may climb to a
          // parent or return -1.
          return (next());
        }
      } // end of outerw
  }

  /**
   * Writes the given key and recno into the index.
   * @return always false; writing is not supported
   */
  public boolean write(String key, int recno) {
    return (false);
  }

  public NTXIndex(XbaseFile xfile, NTXFile file, XbaseKey key, String idxFileLoc) throws IOException {
    super(xfile, key, idxFileLoc);
    this.file=file;
    this.keyLength=file.getKeyLength();
    rootNode=file.getRootNode();
    // Fixed depth limit of 20 for the traversal stacks.
    nodeStack=new NTXNode[20];
    curIndexStack=new int[20];
    this.curDepth=0;
    nodeStack[0]=rootNode;
    // Starts positioned at the first key.
    top();
  }
}

/*
 * Declares how a record yields its index key string, plus a uniqueness flag.
 */
package xbase;

public interface XbaseKey {

	public String getKey(XbaseRecord rec);
	public boolean getUnique();
  
};

package xbase;

/**
 * Base for record objects; XbaseFile sets deleted on every read.
 */
public abstract class XbaseRecord {

	/**
	* Deleted flag.
	*/
	protected boolean deleted;
}

package xbase;

/**
 * Provides the description of a single dBase field as described in the header block.
 */
public class XbaseFieldSpec {

  /**
   * Type identifier for a character (alphabetic) field.
   */
  public static final char TYPE_CHARACTER='C';
  /**
   * Type identifier for a numeric (numeric) field.
   */
  public static final char TYPE_NUMERIC='N';
  /**
   * Type identifier for a memo field.
   */
  public static final char TYPE_MEMO='M';

  /**
   * Field name.
   */
  public String fieldName;

  /**
   * Datatype of field.
   */
  public char dataType;

  /**
   * Displacement of field within record.
   */
  public int displacement;

  /**
   * Length of data, in bytes. for C, the number of ascii characters (bytes).
   * for N, the maximum field length.
   */
  public byte length;

  /**
   * Number of decimal places for field.
   */
  public byte decimal;

  public XbaseFieldSpec() {
  }

  /**
   * Create a new instance.
   */
  public XbaseFieldSpec(String fieldName, char dataType, int length, int decimal) {
    this.fieldName=fieldName;
    this.dataType=dataType;
    // Narrowed to a signed byte: lengths above 127 are stored as negative values.
    this.length=(byte)length;
    this.decimal=(byte)decimal;
  }

  /**
   * Create a new instance with no decimal places
   */
  public XbaseFieldSpec(String fieldName, char dataType, int length) {
    this.fieldName=fieldName;
    this.dataType=dataType;
    this.length=(byte)length;
    // The narrowing cast above also applies to length here.
    this.decimal=0;
  }
}

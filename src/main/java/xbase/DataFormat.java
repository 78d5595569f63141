/*
 * Transforms one 8-byte block in place with a four-int key salted by the record number. out undoes
 * in by running the same rounds backwards, with sum starting where in finished. Both copy the key,
 * so the caller's array is left unchanged. key needs at least four ints, and vr needs eight bytes
 * from offset.
 */
package xbase;

/**
 * Jazz data file records are encrypted with an XTEA-like block cipher using
 * a user key and a record number salt.
 */
public class DataFormat {

  private static final int ROUNDS = 32;
  private static final int DELTA = 0x9e3779b9;
  /**
   * TIMES sets the round count for both methods, and out's starting sum TIMES * DELTA must equal
   * the sum in ends with.
   */
  private static final int TIMES = 32;

  public static void in( long rno, int[] key, byte[] vr, int offset ) {

    int i;
    int v0, v1;
    int sum = 0;
    int[] k = new int[4];
    System.arraycopy( key, 0, k, 0, 4 );

    // Adds bits 23-30, 15-22, 7-14 and 0-7 of the record number to the key words. For record 300,
    // k[3] gains 44, k[2] gains 2 and the others gain 0.
    k[0] += (int)((rno >> 23 ) & 255);
    k[1] += (int)((rno >> 15 ) & 255);
    k[2] += (int)((rno >>  7 ) & 255);
    k[3] += (int)((rno       ) & 255);

    // Packs four bytes big-endian, and the masks drop the sign extension of negative bytes.
    v0 = ((vr[offset  ]<<24) & 0xff000000) + ((vr[offset+1]<<16) & 0xff0000) + ((vr[offset+2]<<8) & 0xff00) + (vr[offset+3] & 255);
    v1 = ((vr[offset+4]<<24) & 0xff000000) + ((vr[offset+5]<<16) & 0xff0000) + ((vr[offset+6]<<8) & 0xff00) + (vr[offset+7] & 255);

    for (i = 0; i != TIMES; i++) {
      v0 += ((v1 << 4) ^ (v1 >>> 5)) + (v1 ^ sum) + k[sum & 3];
      sum += DELTA;
      v1 += ((v0 << 4) ^ (v0 >>> 5)) + (v0 ^ sum) + k[(sum >>> 11) & 3];
    }

    // Unpacks the two words back big-endian over the same eight bytes.
    vr[offset  ] = (byte)(v0 >>> 24);
    vr[offset+1] = (byte)(v0 >>> 16);
    vr[offset+2] = (byte)(v0 >>> 8);
    vr[offset+3] = (byte)(v0);
    vr[offset+4] = (byte)(v1 >>> 24);
    vr[offset+5] = (byte)(v1 >>> 16);
    vr[offset+6] = (byte)(v1 >>> 8);
    vr[offset+7] = (byte)(v1);
  }

  public static void out( long rno, int[] key, byte[] vr, int offset ) {

    int i;
    int v0, v1;
    // Starts sum at the value in reaches after its last round.
    int sum = TIMES * DELTA;
    int[] k = new int[4];
    System.arraycopy( key, 0, k, 0, 4 );

    k[0] += (int)((rno >> 23 ) & 255);
    k[1] += (int)((rno >> 15 ) & 255);
    k[2] += (int)((rno >>  7 ) & 255);
    k[3] += (int)((rno       ) & 255);

    v0 = ((vr[offset  ]<<24) & 0xff000000) + ((vr[offset+1]<<16) & 0xff0000) + ((vr[offset+2]<<8) & 0xff00) + (vr[offset+3] & 255);
    v1 = ((vr[offset+4]<<24) & 0xff000000) + ((vr[offset+5]<<16) & 0xff0000) + ((vr[offset+6]<<8) & 0xff00) + (vr[offset+7] & 255);

    for (i = 0; i != TIMES; i++) {
      // Each round undoes in's steps in reverse order, v1 first, with sum at the value in used for
      // that step.
      v1 -= ((v0 << 4) ^ (v0 >>> 5)) + (v0 ^ sum) + k[(sum >>> 11) & 3];
      sum -= DELTA;
      v0 -= ((v1 << 4) ^ (v1 >>> 5)) + (v1 ^ sum) + k[sum & 3];
    }

    vr[offset  ] = (byte)(v0 >>> 24);
    vr[offset+1] = (byte)(v0 >>> 16);
    vr[offset+2] = (byte)(v0 >>> 8);
    vr[offset+3] = (byte)(v0);
    vr[offset+4] = (byte)(v1 >>> 24);
    vr[offset+5] = (byte)(v1 >>> 16);
    vr[offset+6] = (byte)(v1 >>> 8);
    vr[offset+7] = (byte)(v1);
  }
}

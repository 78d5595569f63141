package xbase;

/**
 * Holds an estimated range: a start and a range.
 */

class EstimateRange {

  double start, range;

  public String toString() {
    return "EstimateRange: start="+String.valueOf(start)+" range="+String.valueOf(range);
  }

  /**
   * Holds a start and a range as given, with no checks.
   */
  public EstimateRange(double start, double range) {
    this.start=start;
    this.range=range;
  }
}

import xbase.XbaseRecord;

/**
 * One record of the MUSICIAN table; musId links it to the mus record of the same name.
 */
public class Musician extends XbaseRecord {

    int rid;
    String symbol;
    String lastName;
    String firstName;
    /**
     * A musId of 0 links to no mus record, as the update test expects.
     */
    int musId;

    public String getDisplayName() {
        return (firstName + " " + lastName).trim();
    }
}

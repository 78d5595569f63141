import xbase.XbaseRecord;

/**
 * One record of the MUS table.
 */
public class Mus extends XbaseRecord {

    int mid;
    String lastName;
    String firstName;

    public String getDisplayName() {
        // trim drops the joining space when either name is empty.
        return (firstName + " " + lastName).trim();
    }
}

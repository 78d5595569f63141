/*
 * Maps the MUS table's three columns onto Mus records and keeps two unique indexes on them: MUS1
 * keyed on mid through pad with 6, and MUS2 keyed on musKey5 of last and first name. loadFields
 * and saveFields address columns 0 to 2 in the table's column order, so they must stay in step
 * with each other and with that layout.
 */
import java.io.IOException;

import xbase.XbaseFile;
import xbase.XbaseKey;
import xbase.XbaseRecord;

/**
 * The MUS table (MID N 6, LASTNAME C 20, FIRSTNAME C 20) in dir, with its indexes "Id" (MUS1) and
 * "Name" (MUS2).
 */
public class MusFile extends XbaseFile {

    public MusFile(String dir, int fmode, int[] encryptKey) throws IOException {
        // dir is joined to the table name with no separator, so callers pass it ending in one, as
        // in "data" + File.separator; note the super call takes the key before the mode.
        super(dir + "MUS", encryptKey, fmode);
        addIndex("MUS1", "Id", new XbaseKey() {
            public String getKey(XbaseRecord rec) {
                return pad(((Mus) rec).mid, 6);
            }
            public boolean getUnique() {
                return true;
            }
        });
        addIndex("MUS2", "Name", new XbaseKey() {
            public String getKey(XbaseRecord rec) {
                return musKey5(((Mus) rec).lastName, ((Mus) rec).firstName);
            }
            public boolean getUnique() {
                return true;
            }
        });
    }

    /**
     * Upper-casing both names makes Name keys ignore case; MusicianFile builds its key from this
     * same method.
     */
    public static String musKey5(String lastName, String firstName) {
        return spacePad(lastName.toUpperCase(), 20) + spacePad(firstName.toUpperCase(), 20);
    }

    protected void loadFields(byte[] buffer, XbaseRecord rec) {
        Mus mus = (Mus) rec;
        mus.mid = getIntField(buffer, 0);
        mus.lastName = getStringField(buffer, 1);
        mus.firstName = getStringField(buffer, 2);
    }

    protected void saveFields(byte[] buffer, XbaseRecord rec) {
        Mus mus = (Mus) rec;
        setIntField(buffer, 0, mus.mid);
        setStringField(buffer, 1, mus.lastName);
        setStringField(buffer, 2, mus.firstName);
    }
}

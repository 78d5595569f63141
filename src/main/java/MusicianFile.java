/*
 * Maps the MUSICIAN table's five columns onto Musician records by column numbers 0 to 4 and keeps
 * one unique index. Its key is the name key that MusFile.musKey5 builds, followed by rid passed
 * through pad with 6.
 */
import java.io.IOException;

import xbase.XbaseFile;
import xbase.XbaseKey;
import xbase.XbaseRecord;

/**
 * The MUSICIAN table (RID N 6, SYMBOL C 1, LASTNAME C 20, FIRSTNAME C 20, MUSID N 6) in dir, with
 * its index "Name,Rid" (MUSICN1).
 */
public class MusicianFile extends XbaseFile {

    public MusicianFile(String dir, int fmode, int[] encryptKey) throws IOException {
        super(dir + "MUSICIAN", encryptKey, fmode);
        addIndex("MUSICN1", "Name,Rid", new XbaseKey() {
            public String getKey(XbaseRecord rec) {
                Musician m = (Musician) rec;
                // Appending rid gives two musicians with the same name distinct keys in a unique
                // index, while entries still sort by name first.
                return MusFile.musKey5(m.lastName, m.firstName) + pad(m.rid, 6);
            }
            public boolean getUnique() {
                return true;
            }
        });
    }

    protected void loadFields(byte[] buffer, XbaseRecord rec) {
        Musician m = (Musician) rec;
        m.rid = getIntField(buffer, 0);
        m.symbol = getStringField(buffer, 1);
        m.lastName = getStringField(buffer, 2);
        m.firstName = getStringField(buffer, 3);
        m.musId = getIntField(buffer, 4);
    }

    protected void saveFields(byte[] buffer, XbaseRecord rec) {
        Musician m = (Musician) rec;
        setIntField(buffer, 0, m.rid);
        setStringField(buffer, 1, m.symbol);
        setStringField(buffer, 2, m.lastName);
        setStringField(buffer, 3, m.firstName);
        setIntField(buffer, 4, m.musId);
    }
}

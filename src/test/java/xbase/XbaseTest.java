/*
 * Exercises the xbase library through a small XbaseFile subclass, Table, whose Row records hold
 * three values typed by the file's field specs. Some tests build tables with CREATE after setting
 * the shared static spec, write raw records through dbfile to set delete flags or memo block
 * numbers, and read them back through Table. Others copy sample files from basedir into a
 * temporary folder and open them with or without the encryption key. walk joins the second field
 * of each record in index order and is the common check that Name index walks give NAMES.
 */
package xbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's public calls on tables of three fields: some built here, and the sample's
 * encrypted MUS table with its two-level Name index (MUS2.NTE).
 */
public class XbaseTest {

    static final int[] KEY = {1234567, 7654321, 2468013, 1357924};
    /**
     * Last names in Name index order, each followed by one space, as walk builds them.
     */
    static final String NAMES = "Armstrong Basie Coltrane Davis Ellington Holiday Mingus Parker Young ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Row extends XbaseRecord {
        /**
         * The field values in column order: Integer for N, Boolean for L, String otherwise.
         */
        Object[] v;
    }

    static Row row(Object a, Object b, Object c) {
        Row r = new Row();
        r.v = new Object[] {a, b, c};
        return r;
    }

    /** Reads and writes its three fields by their types; spec is the layout that CREATE makes. */
    static class Table extends XbaseFile {
        /**
         * Static, so it applies to every Table opened afterwards; each test that creates a table
         * sets it first.
         */
        static XbaseFieldSpec[] spec;

        Table(String path, int[] key, int mode) throws IOException {
            super(path, key, mode);
            addIndex("MUS2", "Name", new XbaseKey() {
                public String getKey(XbaseRecord rec) {
                    Object[] v = ((Row) rec).v;
                    // Builds the same key as MusFile.musKey5, so reads by key against the sample's
                    // MUS2.NTE compare with its stored entries.
                    return spacePad(((String) v[1]).toUpperCase(), 20) + spacePad(((String) v[2]).toUpperCase(), 20);
                }
                public boolean getUnique() {
                    return true;
                }
            });
        }

        protected XbaseFieldSpec[] getFieldSpec() {
            return spec;
        }

        protected void loadFields(byte[] b, XbaseRecord rec) {
            ((Row) rec).v = new Object[3];
            for (int i = 0; i < 3; i++) {
                // The type comes from the opened file's header rather than from spec, so loading
                // follows whatever layout that file has.
                char type = dbfile.getFieldSpec(i).dataType;
                ((Row) rec).v[i] = type == 'N' ? (Object) getIntField(b, i)
                    : type == 'L' ? (Object) getBooleanField(b, i) : getStringField(b, i);
            }
        }

        protected void saveFields(byte[] b, XbaseRecord rec) {
            Object[] v = ((Row) rec).v;
            for (int i = 0; i < 3; i++) {
                // Saving picks the setter by each value's runtime type, so a row's values must
                // match the column types in order.
                if (v[i] instanceof Integer) setIntField(b, i, (Integer) v[i]);
                else if (v[i] instanceof Boolean) setBooleanField(b, i, (Boolean) v[i]);
                else setStringField(b, i, (String) v[i]);
            }
        }
    }

    private String copySample(String name) throws IOException {
        File to = new File(tmp.getRoot(), name);
        Files.copy(new File(System.getProperty("basedir"), "sample/data/" + name).toPath(), to.toPath());
        return to.getPath();
    }

    @Test
    public void createdTableKeepsItsFieldsRecordsAndDeletedFlag() throws IOException {
        // LASTNAME is longer than 127 bytes: its length byte reads as unsigned
        Table.spec = new XbaseFieldSpec[] {new XbaseFieldSpec("MID", 'N', 6),
            new XbaseFieldSpec("LASTNAME", 'C', 200), new XbaseFieldSpec("FLAG", 'L', 1)};
        String path = tmp.getRoot() + File.separator + "T";
        Table t = new Table(path, null, XbaseFile.CREATE);
        t.write(row(1, "Davis", true));
        t.write(row(2, "Parker", false));
        // Writing with a record number overwrites record 1 instead of appending, so the table
        // keeps two records, with Monk in place of Davis.
        t.write(row(42, "Monk", true), 1);
        byte[] b = new byte[t.dbfile.getRecordLength()];
        t.dbfile.read(b, 2);
        // A '*' in the first byte of a raw record is the deleted flag; read reports it through
        // r.deleted and still loads the fields.
        b[0] = '*';
        t.dbfile.write(b, 2);
        t.close();

        t = new Table(path, null, XbaseFile.READ);
        assertEquals(2, t.getNumberOfRecords());
        Row r = new Row();
        assertTrue(t.read(r, 1));
        assertEquals(Arrays.asList(42, "Monk", true), Arrays.asList(r.v));
        assertFalse(r.deleted);
        assertTrue(t.read(r, 2));
        assertEquals(Arrays.asList(2, "Parker", false), Arrays.asList(r.v));
        assertTrue(r.deleted);
        // Reading past the last record returns false rather than throwing.
        assertFalse(t.read(r, 3));
        t.close();
    }

    @Test
    public void encryptedTableRoundTrip() throws IOException {
        String dbe = copySample("MUS.DBE");
        Table t = new Table(tmp.getRoot() + File.separator + "MUS", KEY, XbaseFile.WRITE);
        // Writing without a record number appends, and the sample holds ten records, so Zawinul
        // becomes record 11.
        t.write(row(99, "Zawinul", "Joe"));
        t.close();

        t = new Table(tmp.getRoot() + File.separator + "MUS", KEY, XbaseFile.READ);
        Row r = new Row();
        assertTrue(t.read(r, 1));
        assertEquals(Arrays.asList(7, "Parker", "Charlie"), Arrays.asList(r.v));
        assertTrue(t.read(r, 11));
        assertEquals(Arrays.asList(99, "Zawinul", "Joe"), Arrays.asList(r.v));
        t.close();
        String stored = new String(Files.readAllBytes(new File(dbe).toPath()), "ISO-8859-1");
        // Neither the field name in the header nor any name in the records appears as plain text
        // in the stored file, so both are stored encrypted.
        assertFalse(stored.contains("Parker") || stored.contains("Zawinul") || stored.contains("LASTNAME"));
    }

    @Test(timeout = 10000)
    public void memoFieldsOfDBaseAndFoxPro() throws IOException {
        Table.spec = new XbaseFieldSpec[] {new XbaseFieldSpec("ID", 'N', 6),
            new XbaseFieldSpec("NAME", 'C', 10), new XbaseFieldSpec("NOTES", 'M', 10)};
        String[] memos = {"Kind of Blue", "Birth of the Cool"};
        for (int fox = 0; fox < 2; fox++) {
            String path = tmp.getRoot() + File.separator + "M" + fox;
            Table t = new Table(path, null, XbaseFile.CREATE);
            // dBase III: 512-byte blocks from block 1; FoxPro: 64-byte blocks after a 512-byte header
            int first = fox == 0 ? 1 : 8, size = fox == 0 ? 512 : 64;
            for (int i = 0; i < 2; i++)
                t.dbfile.write(("      " + (i + 1) + "Davis     " + "         " + (first + i)).getBytes("US-ASCII"), i + 1);
            t.close();
            if (fox == 0)
                new Table(path, null, XbaseFile.READ).close();  // CREATE made the memo file too
            RandomAccessFile memo = new RandomAccessFile(path + (fox == 0 ? ".DBT" : ".FPT"), "rw");
            memo.seek(6);
            // Writes the block size into the memo header at offset 6 for both formats.
            memo.writeShort(size);
            for (int i = 0; i < 2; i++) {
                memo.seek((first + i) * size);
                if (fox == 1) {
                    // A FoxPro block starts with a type int and the memo's length, so its text
                    // needs no terminator.
                    memo.writeInt(1);
                    memo.writeInt(memos[i].length());
                }
                memo.writeBytes(memos[i] + (i == 0 ? "\u001a" : ""));  // the last ends at end of file
            }
            memo.close();
            if (fox == 1) {
                RandomAccessFile dbf = new RandomAccessFile(path + ".DBF", "rw");
                // 0xF5 in the first byte marks a FoxPro table with memo, so reading it takes its
                // memos from the .FPT file.
                dbf.write(0xF5);
                dbf.close();
            }

            t = new Table(path, null, XbaseFile.READ);
            Row r = new Row();
            for (int i = 0; i < 2; i++) {
                assertTrue(t.read(r, i + 1));
                assertEquals(memos[i], r.v[2]);
            }
            t.close();
        }
    }

    @Test
    public void plainIndexNamedNteOpensWithoutAKey() throws IOException {
        for (String name : new String[] {"MUS.DBE", "MUS2.NTE"}) {
            EncryptFile in = new EncryptFile(copySample(name), "r");
            in.setKey(KEY);
            // Reading the copy byte by byte through EncryptFile with the key yields the plain
            // bytes, which are written out as MUS.DBF and, with its name unchanged, MUS2.NTE.
            byte[] b = new byte[(int) in.length()];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) in.read();
            in.close();
            Files.write(new File(tmp.getRoot(), name.replace("DBE", "DBF")).toPath(), b);
        }
        // A null key opens the decrypted copies, and the walk shows the plain .NTE is read as the
        // Name index.
        Table t = new Table(tmp.getRoot() + File.separator + "MUS", null, XbaseFile.READ);
        assertEquals(NAMES, walk(t.getIndex("Name"), true));
        t.close();
    }

    private String walk(XbaseIndex idx, boolean forward) throws IOException {
        StringBuffer sb = new StringBuffer();
        Row r = new Row();
        // Forward walks append each name and backward walks insert it at the front, so both give
        // NAMES when the index order holds in both directions.
        for (boolean ok = forward ? idx.first(r) : idx.last(r); ok; ok = forward ? idx.next(r) : idx.previous(r))
            sb.insert(forward ? sb.length() : 0, r.v[1] + " ");
        return sb.toString();
    }

    @Test
    public void twoLevelIndexWalksBothWaysFreshAndAfterASeek() throws IOException {
        copySample("MUS.DBE");
        copySample("MUS2.NTE");
        // The index is walked backward while fresh after opening, then forward after a keyed read
        // has moved its position.
        Table t = new Table(tmp.getRoot() + File.separator + "MUS", KEY, XbaseFile.READ);
        XbaseIndex idx = t.getIndex("Name");
        assertEquals(NAMES, walk(idx, false));
        assertTrue(idx.read(row(0, "Young", "Lester")));
        assertEquals(NAMES, walk(idx, true));

        // DEXTER falls between DAVIS, a key of the root, and ELLINGTON, the first of a leaf
        Row r = row(0, "Dexter", "Gordon");
        assertTrue(idx.read(r, XbaseIndex.LE));
        assertEquals("Davis", r.v[1]);
        assertFalse(idx.read(row(0, "Dexter", "Gordon"), XbaseIndex.EQ));
        // The LE read loaded Davis into r, so a fresh row is needed before the GE search.
        r = row(0, "Dexter", "Gordon");
        assertTrue(idx.read(r, XbaseIndex.GE));
        assertEquals("Ellington", r.v[1]);
        t.close();
    }
}

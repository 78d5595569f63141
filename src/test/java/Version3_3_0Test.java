/*
 * Checks the 3.3.0 data update end to end against sample files, and FileDif on its own. Before
 * each test copySample puts fresh copies of the MUS and MUSICIAN files and Jazzcd.dir into the
 * working directory, so a test that changes or deletes them leaves the next one unaffected. The
 * update test reads the results back through MusFile and MusicianFile with the same four-int key
 * that opens the encrypted tables; the failure tests look only at the UpdaterException message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.ProgressMonitor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xbase.XbaseFile;
import xbase.XbaseIndex;

/**
 * Runs the update on a copy of sample/ in the tests' working directory, target/testwork.
 */
public class Version3_3_0Test {

    /**
     * The same four ints as XbaseTest's KEY, given both to the update and to every table opened
     * here.
     */
    static final int[] KEY = {1234567, 7654321, 2468013, 1357924};
    static final File SAMPLE = new File(System.getProperty("basedir"), "sample");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void copySample() throws IOException {
        new File("data").mkdirs();
        for (String name : new String[] {"data/MUS.DBE", "data/MUS1.NTE", "data/MUS2.NTE", "data/MUSICIAN.DBE", "Jazzcd.dir"})
            Files.copy(new File(SAMPLE, name).toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void updateRenumbersMusInNameOrderAndRelinksMusicians() throws Exception {
        ZipFile zip = new ZipFile(new File(SAMPLE, "update.zip"));
        // The update must report the data as now at version 3.3.1.
        assertArrayEquals(new int[] {3, 3, 1}, new Version3_3_0().runUpdate(zip, KEY));

        // by record number; record 4 is deleted and keeps its id, record 11 is added by update.dif
        int[] mids = {9, 4, 3, 11, 1, 5, 7, 8, 2, 10, 6};
        MusFile musFile = new MusFile("data" + File.separator, XbaseFile.READ, KEY);
        Mus mus = new Mus();
        for (int i = 0; i < mids.length; i++) {
            assertTrue(musFile.read(mus, i + 1));
            assertEquals(mids[i], mus.mid);
        }
        // Record 12 not existing shows the table holds exactly the 11 records listed above.
        assertFalse(musFile.read(mus, 12));
        String[] byName = {"Louis Armstrong", "Count Basie", "John Coltrane", "Miles Davis", "Duke Ellington",
            "Bill Evans", "Billie Holiday", "Charles Mingus", "Charlie Parker", "Lester Young"};
        XbaseIndex id = musFile.getIndex("Id");
        // Looking up ids 1 to 10 through the Id index must give the names in last-name order,
        // which shows the ids were renumbered alphabetically.
        for (int i = 1; i <= byName.length; i++) {
            mus.mid = i;
            assertTrue(id.read(mus));
            assertEquals(byName[i - 1], mus.getDisplayName());
        }
        musFile.close();
        ByteArrayOutputStream shipped = new ByteArrayOutputStream();
        InputStream in = zip.getInputStream(zip.getEntry("MUS1.NTE"));
        for (int b; (b = in.read()) != -1; ) shipped.write(b);
        // The data directory's MUS1.NTE must end up byte for byte equal to the copy shipped in the
        // archive.
        assertArrayEquals(shipped.toByteArray(), Files.readAllBytes(new File("data/MUS1.NTE").toPath()));

        // marked "-", "x" and "*" (records 2, 4, 6) keep their ids; Brubeck and the deleted Monk get 0
        int[] musIds = {4, 7, 3, 8, 0, 1, 6, 10, 1, 0, 7};
        MusicianFile musicianFile = new MusicianFile("data" + File.separator, XbaseFile.READ, KEY);
        Musician m = new Musician();
        for (int i = 0; i < musIds.length; i++) {
            assertTrue(musicianFile.read(m, i + 1));
            // The display name is the assertion message, so a failure tells which musician got the
            // wrong musId.
            assertEquals(m.getDisplayName(), musIds[i], m.musId);
        }
        musicianFile.close();
    }

    @Test
    public void missingPartsStopTheUpdate() throws Exception {
        // An archive holding only MUS1.NTE lacks update.dif, and one holding only update.dif lacks
        // MUS1.NTE; each must stop with its own message.
        assertEquals("Cannot locate update.dif", failure(zip("MUS1.NTE")));
        assertEquals("Cannot locate MUS1.NTE in update", failure(zip("update.dif")));
        // Deleting Jazzcd.dir, which copySample restores before the next test, leaves the full
        // sample archive with no way to find the data directory.
        new File("Jazzcd.dir").delete();
        assertEquals("Cannot determine where the data files are stored", failure(new ZipFile(new File(SAMPLE, "update.zip"))));
    }

    @Test
    public void fileDifChangesAnExistingFileAndCreatesAMissingOne() throws IOException {
        Files.write(new File(tmp.getRoot(), "A.DBF").toPath(), "hello world".getBytes("US-ASCII"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dif = new DataOutputStream(bytes);
        dif.writeUTF("A.DBF");
        dif.writeInt(6);
        dif.writeInt(5);
        dif.writeBytes("there");
        dif.writeUTF("B.DBF");
        dif.writeInt(2);
        dif.writeInt(2);
        dif.writeBytes("hi");
        FileDif fd = new FileDif();
        // The monitor's maximum equals the stream's size: writeUTF writes two length bytes plus
        // the name, so the changes count 2+5+8+5 = 20 and 2+5+8+2 = 17, and FileDif's running
        // total ends at 37. update calls setProgress for each change, so the monitor is set first.
        fd.setProgressMonitor(new ProgressMonitor(null, "", "", 1, bytes.size()));
        fd.update(tmp.getRoot().getPath(), new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("hello there", new String(Files.readAllBytes(new File(tmp.getRoot(), "A.DBF").toPath()), "US-ASCII"));
        // B.DBF did not exist, so writing "hi" at offset 2 creates it and leaves the two bytes
        // before the offset as zeros.
        assertEquals("\0\0hi", new String(Files.readAllBytes(new File(tmp.getRoot(), "B.DBF").toPath()), "US-ASCII"));
    }

    private String failure(ZipFile zip) {
        try {
            new Version3_3_0().runUpdate(zip, KEY);
            // fail throws AssertionError, which the UpdaterException clause does not catch, so an
            // update that finishes fails the test.
            fail("update did not stop");
            return null;
        } catch (UpdaterException e) {
            return e.getMessage();
        }
    }

    /** An archive holding one empty entry. */
    private ZipFile zip(String name) throws IOException {
        File f = tmp.newFile();
        // Closing the stream after one putNextEntry writes an entry with no data plus the
        // archive's central directory, so ZipFile can open the result.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        out.putNextEntry(new ZipEntry(name));
        out.close();
        return new ZipFile(f);
    }
}

/*
 * Applies the 3.3.0 data update from a zip archive to the data files in the directory named by
 * Jazzcd.dir. runUpdate stores the archive and key in fields that the helpers read, so it must run
 * first. It then applies update.dif, renumbers Mus records in name order, extracts MUS1.NTE into
 * the data directory and rewrites each musician's musId by name lookup. The relink step reads the
 * mid values that the renumbering wrote, so these steps must keep this order. Any I/O failure
 * becomes an UpdaterException and stops the later steps.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ProgressMonitor;

import xbase.XbaseFile;
import xbase.XbaseIndex;

public class Version3_3_0 implements Updater {
    
    private final String VER = "3.3.0";       // version of this update
    
    // reference data
    private String dataDir;             // location of data files
    /**
     * Passed unchanged to every MusFile and MusicianFile opened here so that encrypted data files
     * can be read and written.
     */
    private int[] encryptKey;           // encryption key
    /**
     * Set by runUpdate and read by extractDiffs and extractFile to find entries by name.
     */
    private ZipFile zipFile;
    
    public Version3_3_0() {
        
    }
  
    /**
     * Helpers are called in sequence, and the first exception ends the update with the data partly
     * changed. The returned array is the data version after this update.
     */
    public int[] runUpdate(ZipFile zipFile, int[] encryptKey) throws UpdaterException {
        
        this.encryptKey = encryptKey;
        this.zipFile = zipFile;
        
        // Null means Jazzcd.dir could not be read or was empty, since readLine returns null at end
        // of file.
        dataDir = readDirFile();
        if (dataDir == null) throw new UpdaterException("Cannot determine where the data files are stored");
        
        extractDiffs("update.dif");
        updateMusId();
        extractDataFile("MUS1.NTE");
        updateMusicianId2();
        
        // if we reach this point without an exception, we're done

        System.err.println("Update " + VER + ": complete");
        return new int[]{3, 3, 1};        // return the new version number
  
    }
    
    private final void extractDiffs(String diffFile) throws UpdaterException {
        
        System.err.println("Update " + VER + ": extracting " + diffFile);
        
        // getEntry returns null when the archive has no entry of that name, which is reported
        // instead of failing later on a null entry.
        ZipEntry ze = zipFile.getEntry(diffFile);
        if (ze == null) throw new UpdaterException("Cannot locate " + diffFile);
        
        try {
            
            ProgressMonitor pm = new ProgressMonitor(null, "Jazz data update", "Extracting file changes",
                    1, (int)ze.getSize());
            
            InputStream is = zipFile.getInputStream(ze);
            
            // The diff stream and the monitor are handed to FileDif, which works against dataDir.
            FileDif fd = new FileDif();
            fd.setProgressMonitor(pm);
            fd.update(dataDir, is);
            
            pm.close();
            
        } catch (IOException e) {
            throw new UpdaterException(diffFile + " I/O problem: " + e.getMessage());
        }
    }
    
    // renumbers mus.mid in name order
    private final void updateMusId() throws  UpdaterException {
        
        System.err.println("Update " + VER + ": renumbering mus.mid");
        
        try {
            
            XbaseFile file = new MusFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
            try {
                file.writeNumberOfDeletedRecords(2);
                
                ProgressMonitor pm = new ProgressMonitor(null, "Jazz data update",
                        "Updating musician ids", 1, file.getNumberOfRecords());
                
                // Walking the Name index visits records in name order, so the ids follow the
                // alphabet: Adams, Baker and Cole would get mid 1, 2 and 3.
                XbaseIndex idx = file.getIndex("Name");
                int id = 1;
                
                Mus mus = new Mus();
                
                if (idx.first(mus)) {
                    
                    do {
                        
                        mus.mid = id;
                        // rewrite stores the changed mid back to the record at the current index
                        // position.
                        idx.rewrite(mus);
                        
                        // id doubles as the progress count and is then advanced for the next
                        // record.
                        pm.setProgress(id++);
                        
                    } while (idx.next(mus));
                }
                
                pm.close();
            } finally {
                // Closing in finally releases the file even when a read or rewrite throws.
                file.close();
            }
        
        } catch (IOException e) {
            throw new UpdaterException("File read/write problem: " + e.getMessage());
        }
    }
    
    // looks up the musician.musId for all musicians by name, without writing the records back
    private final void updateMusicianId() throws UpdaterException {
        
        // Opens both files for writing, but only assigns musId on the in-memory record.
        try {
            
            XbaseFile mf = new MusicianFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
            XbaseFile musf = new MusFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
            
            ProgressMonitor pm = new ProgressMonitor(null, "Jazz data update",
                    "Linking Musician ids", 1, mf.getNumberOfRecords());
            
            XbaseIndex mIdx = mf.getIndex("Name,Rid");
            XbaseIndex musIdx = musf.getIndex("Name");
            
            // mid holds the last looked-up id so it can be reused while the name key stays the
            // same.
            int mid = 0, incr = 0;
            
            Musician m = new Musician();
            Mus mus = new Mus();
            
            String lastKey = "";
            String newKey;
            
            System.out.println("number of records: " + mf.getNumberOfRecords());
            
            while (mIdx.next(m)) {
                // Records whose symbol is "-", "x" or "*" are skipped and keep their musId.
                if (!(m.symbol.equals("-") || m.symbol.equals("x") || m.symbol.equals("*"))) {
                    newKey = MusFile.musKey5(m.lastName, m.firstName);
                    // The index is ordered by name, so records for one musician are adjacent.
                    // Three consecutive rows with the same key cost one Mus lookup, and the other
                    // two reuse mid.
                    if (!newKey.equals(lastKey)) {
                        
                        mus.lastName = m.lastName;
                        mus.firstName = m.firstName;
                        
                        
                        if (musIdx.read(mus)) mid = mus.mid;
                        else {
                            mid = 0;
                            System.out.println("Cannot find " + m.symbol + " " + m.getDisplayName() + " " + newKey);
                        }
                        lastKey = newKey;
                    }
                    m.musId = mid;
                }
                
                pm.setProgress(incr++);
                if (incr % 1000 == 0) System.out.println(incr);
            }
            
            mf.close();
            musf.close();
            pm.close();
        
        } catch (IOException e) {
            throw new UpdaterException("File read/write problem: " + e.getMessage());
        }
    }
    
    // sets the musician.musId field for all musicians, based on musician's name
    private final void updateMusicianId2() throws UpdaterException {
        
        System.err.println("Update " + VER + ": relinking musician.musId");

        try {
            
            XbaseFile mf = new MusicianFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
            XbaseFile musf = null;
            try {
                musf = new MusFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
                
                ProgressMonitor pm = new ProgressMonitor(null, "Jazz data update",
                        "Linking musician ids", 1, mf.getNumberOfRecords());
            
                XbaseIndex musIdx = musf.getIndex("Name");
            
                // incr counts records from 1 and is both the record number and the progress value.
                int mid = 0, incr = 1;
            
                Musician m = new Musician();
                Mus mus = new Mus();
            
                System.out.println("number of records: " + mf.getNumberOfRecords());
            
                // The loop ends when read reports no record at the current number.
                while (mf.read(m, incr)) {
                    // Records with symbol "-", "x" or "*" are neither looked up nor written back.
                    if (!(m.symbol.equals("-") || m.symbol.equals("x") || m.symbol.equals("*"))) {
                        
                            mus.lastName = m.lastName;
                            mus.firstName = m.firstName;
                        
                            // The lookup uses the name fields just copied into mus. A match
                            // supplies the renumbered mid, and no match stores 0 and prints the
                            // name.
                            if (musIdx.read(mus)) mid = mus.mid;
                            else {
                                mid = 0;
                                System.out.println("Cannot find " + m.symbol + " " + m.getDisplayName());
                            }
                        m.musId = mid;
                        // The record is written back at the number it was read from, so it changes
                        // in place.
                        mf.write(m, incr);
                    }
                
                    // Progress advances for skipped records too, so it tracks record numbers.
                    pm.setProgress(incr++);
                }
            
                pm.close();
            } finally {
                mf.close();
                // musf is still null if its constructor threw, and then only mf needs closing.
                if (musf != null) musf.close();
            }
        
        } catch (IOException e) {
            throw new UpdaterException("File read/write problem: " + e.getMessage());
        }
    }

    private static final String readDirFile() {
        
        try {
            // The path is relative, so Jazzcd.dir is looked up in the process's working directory.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream("Jazzcd.dir")));

            String line = br.readLine();
            br.close();

            return line;

        } catch (Exception e) {
            return null;
        }
    }
   
    /**
     * The entry is written under the same name inside the data directory.
     */
    private final void extractDataFile(String file) throws UpdaterException {
        extractFile(file, dataDir + File.separator + file);
    }
    
    private final void extractFile(String zipName, String outName) throws UpdaterException {
        
        System.err.println("Update " + VER + ": extracting " + outName);
        
        ZipEntry ze = zipFile.getEntry(zipName);
        if (ze == null) throw new UpdaterException("Cannot locate " + zipName + " in update");
        
        try {
            
            ProgressMonitor pm = new ProgressMonitor(null, "Jazz data update", "Extracting " + zipName,
                    1, (int)ze.getSize());
            
            InputStream is = zipFile.getInputStream(ze);
            OutputStream os = null;
            try {
                File extractedFile = new File(outName);
                // FileOutputStream creates the file or truncates an existing one, so earlier
                // contents are replaced.
                os = new FileOutputStream(extractedFile);
                
                byte[] b = new byte[1024];
                int num, progress = 0;
                
                // Copies in chunks of up to 1024 bytes until read returns -1, with progress as the
                // running byte total. A 2500 byte entry read in full chunks writes 1024, 1024 and
                // 452 bytes, and progress goes 1024, 2048, 2500.
                while ((num = is.read(b)) > 0) {
                    os.write(b, 0, num);
                    progress += num;
                    pm.setProgress(progress);
                }
            } finally {
                // Both streams are closed in finally, and os only if it was opened.
                is.close();
                if (os != null) os.close();
            }
            pm.close();
            
        } catch (IOException e) {
            throw new UpdaterException(outName + " file problem: " + e.getMessage());
        }
    }
    
    private final void checkMus1Index() throws UpdaterException {
        
        try {
            
            XbaseFile mus1f = new MusFile(dataDir + File.separator, XbaseFile.WRITE, encryptKey);
            XbaseIndex mus1Idx = mus1f.getIndex("Id");
            
            Mus m = new Mus();
            
            // Prints, for each id from 1 to the record count, the record found through the Id
            // index or that none was found.
            for (int i = 1, l = mus1f.getNumberOfRecords(); i <= l; i++) {
                m.mid = i;
                if (mus1Idx.read(m)) System.err.println("key " + i + " mid " + m.mid + " " + m.getDisplayName());
                else System.err.println("key " + i + " not found");
            }
            
            mus1f.close();
        
        } catch (IOException e) {
            throw new UpdaterException("File read/write problem: " + e.getMessage());
        }
        
    }
}

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.swing.ProgressMonitor;

/**
 * Applies a file of changes (update.dif) to the data files. Each change is a file name (UTF), an
 * offset and a byte count (ints), then that many bytes, written as they are at that offset of that
 * file; a missing file is created.
 */
public class FileDif {

    private ProgressMonitor pm;

    public void setProgressMonitor(ProgressMonitor pm) {
        this.pm = pm;
    }

    /**
     * Changes are read until the stream ends just before a name. An end of stream inside a change
     * is thrown to the caller, and the files already written keep their changes.
     */
    public void update(String dataDir, InputStream in) throws IOException {

        DataInputStream dis = new DataInputStream(in);
        int progress = 0;
        String name;

        while (true) {
            try {
                name = dis.readUTF();
            } catch (EOFException e) {
                break;          // no more changes
            }
            int offset = dis.readInt();
            byte[] b = new byte[dis.readInt()];
            dis.readFully(b);

            RandomAccessFile f = new RandomAccessFile(new File(dataDir, name), "rw");
            f.seek(offset);
            f.write(b);
            f.close();

            // the name's length, the name, the offset, the count and the bytes
            progress += 2 + name.getBytes("UTF-8").length + 8 + b.length;
            // Progress counts the bytes read, so a monitor whose maximum is the stream's length
            // ends at it. "A.DBF" with 5 bytes adds 2 + 5 + 8 + 5 = 20.
            pm.setProgress(progress);
        }
    }
}

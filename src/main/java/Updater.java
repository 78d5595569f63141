import java.util.zip.ZipFile;

/**
 * A data update that the host program loads from an update archive and runs against its data files.
 */
public interface Updater {

    /**
     * Applies the update and returns the version that the data is at afterwards.
     */
    public int[] runUpdate(ZipFile zipFile, int[] encryptKey) throws UpdaterException;
}

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Example host: run in the folder that holds Jazzcd.dir,
 * java RunUpdate UPDATE.zip K1 K2 K3 K4
 * runs the update in the archive with the four ints as the key and prints the new version.
 */
public class RunUpdate {

    public static void main(String[] args) throws IOException {

        int[] key = new int[4];
        // args[0] is the archive and args[1] to args[4] are the key. With fewer than five
        // arguments this throws before any update runs.
        for (int i = 0; i < 4; i++) key[i] = Integer.parseInt(args[i + 1]);

        Updater updater = new Version3_3_0();
        try {
            int[] v = updater.runUpdate(new ZipFile(args[0]), key);
            System.out.println(v[0] + "." + v[1] + "." + v[2]);
        } catch (UpdaterException e) {
            // The message goes to the user, and exit status 1 marks the failure.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}

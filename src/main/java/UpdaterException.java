/**
 * Stops a data update; the message tells the host program what went wrong.
 */
public class UpdaterException extends Exception {

    /**
     * RunUpdate prints the message as it is, so it should read well to a user.
     */
    public UpdaterException(String message) {
        super(message);
    }
}

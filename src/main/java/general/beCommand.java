package general;

/**
 * Remote command; mirrors a row of the Commands table.
 */
public class beCommand {
    public String CommandGUID;
    public int CommandTypeID;
    public String Command;
    // 2 = push notification
    public int Source;
    /**
     * A new command starts unprocessed.
     */
    public boolean Processed = false;
    // "cmd" of an APP_COMMAND body, set by the application command processor
    public String AppCommand;
}

package general;

/**
 * Action reported to the back office; mirrors a row of the MobileActions table.
 */
public class beMobileAction {
    public String GUID;
    public int AppID;
    public int CompanyID;
    public int UserID;
    public String DeviceID;
    public int ActionID;
    /**
     * The action payload as a JSON string.
     */
    public String JSONAction;
}

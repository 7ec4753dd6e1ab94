/*
 * Plain data holder for a route: its ID, display name, active flag and ADSRouteName.
 */
package routes;

public class beRoute {
    public int ID;
    public String Name;
    public boolean Active;
    public String ADSRouteName;
}

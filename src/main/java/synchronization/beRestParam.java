/*
 * A plain pair of strings, a name and a value, set through the constructor.
 */
package synchronization;

public class beRestParam {
	public String Name;
	public String Value;

	public beRestParam(String name, String value) {
		this.Name = name;
		this.Value = value;
	}
}

// Stand-in for the host server's ad-hoc command data form types.
package telnolor.server;

public class Command {

	public enum DataType {
		form,
		submit,
		result
	}
}

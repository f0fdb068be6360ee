// Stand-in for the host server's setup kinds.
package telnolor.kernel.beans.selector;

public enum ConfigTypeEnum {
	DefaultMode
}

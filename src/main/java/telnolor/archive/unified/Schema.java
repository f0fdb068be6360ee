/*
 * Constants that identify the unified archive schema by id and display name.
 */
package telnolor.archive.unified;

public class Schema {

	public static final String UA_SCHEMA_ID = "unified-archive";
	public static final String UA_SCHEMA_NAME = "Telnolor Unified Archive Component";
}

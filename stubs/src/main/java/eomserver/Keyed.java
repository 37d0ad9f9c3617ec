/* Stand-in for the repository server: a reference of the local ORB, named by its key. */
package eomserver;

public interface Keyed
{
	/** "repo/sessionId/kind/entityId[/sub]". */
	String key();
}

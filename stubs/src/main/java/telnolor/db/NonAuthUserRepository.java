// Stand-in for the host server's user repository for users without a session (no members are used).
package telnolor.db;

public interface NonAuthUserRepository {
}

// Stand-in for the host server's unknown user failure.
package telnolor.db;

public class UserNotFoundException extends Exception {
}

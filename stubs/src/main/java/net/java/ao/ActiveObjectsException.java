// Stand-in for Active Objects' net.java.ao.ActiveObjectsException.
package net.java.ao;

/**
 * Unchecked, built from either a message or a cause.
 */
public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException(String message) {
        super(message);
    }

    public ActiveObjectsException(Throwable cause) {
        super(cause);
    }
}

/*
 * A checked exception that can carry a message, created with or without one.
 */
package app.core;

public class AppException extends Exception{

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

    public static final long serialVersionUID = 1L;
}

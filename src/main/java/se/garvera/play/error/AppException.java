/*
 * A checked exception for application errors, with or without a message; the fixed
 * serialVersionUID keeps its serialized form stable.
 */
package se.garvera.play.error;

public class AppException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AppException()
    {
        super();
    }

    public AppException(String msg)
    {
        super(msg);
    }
}

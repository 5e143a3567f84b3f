/*
 * A checked exception carrying a BillingResult. Every constructor funnels into the one taking a
 * result and a cause, which uses the result's message as the exception message, so the result must
 * not be null.
 */
package se.garvera.play.error;

/**
 * Exception that wraps another exception along with a {@link BillingResult} object.
 *
 */
public class WrappedException extends Exception
{
    BillingResult error;

    public WrappedException(BillingResult error)
    {
        // A null cause leaves getCause() returning null.
        this(error, null);
    }

    public WrappedException(int code, String message)
    {
        this(new BillingResult(code, message));
    }

    public WrappedException(BillingResult error, Exception cause)
    {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public WrappedException(int code, String message, Exception cause)
    {
        this(new BillingResult(code, message), cause);
    }

    public BillingResult getError()
    {
        return error;
    }
}

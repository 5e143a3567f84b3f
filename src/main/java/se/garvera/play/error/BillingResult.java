package se.garvera.play.error;

/**
 * The outcome of a billing operation: a Play billing response code (0 is success, positive values
 * come from the store) or one of BillingHelper's own negative codes, with a readable message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        String description = BillingHelper.describe(response);
        // A blank message gives the description alone. Otherwise both are joined, e.g. "Success
        // (response 0: OK)".
        this.message = (message == null || message.trim().isEmpty())
                ? description
                : message + " (response " + response + ": " + description + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 is success. Every positive store code and every negative helper code is a
        // failure.
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}

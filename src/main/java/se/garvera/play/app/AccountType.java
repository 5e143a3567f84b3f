package se.garvera.play.app;

/**
 * The account types, each stored as an int in the user's "accountType" column.
 */
public enum AccountType {
    /**
     * These numbers are stored per user, so renumbering one changes what saved accounts mean.
     */
    ANONYMOUS(0),
    NORMAL(1),
    TRIAL(2),
    CAMPAIGN(3),
    PARTNER(4),
    YEARLY_SUBSCRIPTION(5);

    private final int value;

    AccountType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Compares against the raw int from the "accountType" column without mapping it back to an
     * enum.
     */
    public boolean matches(int value) {
        return this.value == value;
    }
}

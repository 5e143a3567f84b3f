package se.garvera.play.app;

/**
 * Links that should open externally, e.g. web or other external websites not handled by the app.
 *
 */
public enum ExternalLink
{
    GSO_WEB(2),
    GSO_FACEBOOK(3),
    GSO_TWITTER(4),
    GSO_YOUTUBE(5),
    GSO_BUY_TICKETS(6),
    PRIVACY_POLICY_AGREEMENT(7),
    GSO_INSTAGRAM(8),
    /**
     * Code 0 marks the unused entry; no other constant shares it.
     */
    UNUSED(0);

    private int code;

    ExternalLink(int code)
    {
        this.code = code;
    }

    /**
     * Linear search over all constants; returns null for a code that matches none, so callers must
     * check for null.
     */
    public static ExternalLink fromCode(int code)
    {
        for (ExternalLink link : ExternalLink.values())
        {
            if (link.getCode() == code)
            {
                return link;
            }
        }

        return null;
    }

    public int getCode()
    {
        return code;
    }
}

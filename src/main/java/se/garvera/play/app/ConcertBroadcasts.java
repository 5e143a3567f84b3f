/*
 * Holds the broadcast action string announcing that concert data was updated.
 */
package se.garvera.play.app;

public class ConcertBroadcasts
{
    public static String CONCERT_UPDATED_ACTION = "se.garvera.play.CONCERTS_UPDATED";
}

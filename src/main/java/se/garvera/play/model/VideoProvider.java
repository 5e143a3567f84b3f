/*
 * Lists Vimeo, Youtube and None as the possible video providers.
 */
package se.garvera.play.model;

public enum VideoProvider {
    Vimeo, Youtube, None
}

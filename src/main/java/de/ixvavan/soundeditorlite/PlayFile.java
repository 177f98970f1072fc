/*
 * Declares an empty public class with no members or behavior.
 */
package de.ixvavan.soundeditorlite;

public class PlayFile {

}

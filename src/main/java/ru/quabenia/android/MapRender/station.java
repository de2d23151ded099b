/*
 * Plain record of a map station: position, integer guid and a type byte.
 */
package ru.quabenia.android.MapRender;

public class station{
    public float x, y;
    public int guid;
    public byte type;
}

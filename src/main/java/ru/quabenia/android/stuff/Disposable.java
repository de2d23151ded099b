/*
 * Declares one no-argument dispose callback for implementers to define.
 */
package ru.quabenia.android.stuff;

public interface Disposable {
	public void dispose();
}

package com.elravo.fzmobile.common;

/**
 * Something that observers of type T can register with.
 */
public interface Observable<T> {
	void addObserver(T observer);

	void removeObserver(T observer);
}

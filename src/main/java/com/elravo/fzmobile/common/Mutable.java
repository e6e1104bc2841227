package com.elravo.fzmobile.common;

/**
 * A holder whose value can be swapped while others keep a reference to the holder.
 */
public class Mutable<T> {
	private volatile T value;

	public Mutable() {
	}

	public Mutable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}

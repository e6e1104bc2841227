/*
 * Lifecycle that social managers implement: initialize, add a message, post it, release.
 */
package com.privolio.extensions.network.social;

public abstract class Social {
	public abstract void initialize( );

	public abstract void post( );
	
	public abstract void release( );

	public abstract void addMessage( SNMessage msg );
}

/*
 * Backend contract: initialize, queue with addEvent, flush with processEvents, then release.
 */
package com.privolio.extensions.network.sdk;

public abstract class Analitics {
	public abstract void initialize();
	public abstract void release();
	
	public abstract void addEvent(AnEvent ev);
	public abstract void processEvents();
	
}

/*
 * Abstract base whose only contract is a close method for subclasses to implement.
 */
package com.evdavel.zsight.net.client;

public abstract class BaseClient {
	public abstract void close();
}

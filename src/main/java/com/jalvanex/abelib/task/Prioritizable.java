package com.jalvanex.abelib.task;

/**
 * Specifies that a class is prioritizable.
 * 
 */
public interface Prioritizable {

	/**
	 * Gets the priority.
	 * 
	 * @return The priority.
	 */
	public int getPriority();

}

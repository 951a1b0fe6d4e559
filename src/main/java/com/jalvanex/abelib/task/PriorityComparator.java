/*
 * Orders Prioritizable items so the highest priority comes first.
 */
package com.jalvanex.abelib.task;

import java.util.Comparator;

class PriorityComparator implements Comparator<Prioritizable> {

	@Override
	public int compare(Prioritizable firstPriority, Prioritizable secondPriority) {
		// compare(5, 2) gives 2 - 5 = -3, which places 5 first.
		return secondPriority.getPriority() - firstPriority.getPriority();
	}

}

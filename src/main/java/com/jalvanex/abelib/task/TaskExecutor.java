/*
 * A thread pool that takes waiting tasks from a priority queue ordered by PriorityComparator, so
 * higher-priority tasks start first once every core thread is busy.
 */
package com.jalvanex.abelib.task;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {

	private static final int DEFAULT_CORE_POOL_SIZE = 5;

	private static final int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;

	/**
	 * Idle threads beyond the core count stop after one second.
	 */
	private static final int KEEP_ALIVE = 1;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TaskExecutor() {
		// Raw queue: the comparator orders the queued tasks as Prioritizable
		super(DEFAULT_CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
				new PriorityBlockingQueue(10, new PriorityComparator()));
	}

}

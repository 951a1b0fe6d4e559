/*
 * Adapts the generic Task to the Abe requests. doWork delegates to the subclass's doSpecificWork,
 * and the Task hooks for start, completion, cancellation and failure are each forwarded to the
 * matching RequestTaskListener method. Subclasses implement only doSpecificWork. The listener is
 * optional, and every forward is skipped when it is null.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.task.Task;

import java.io.IOException;
import java.util.Map;

/**
 * Common basic class for all the Async background task needed by the ABE API 
 * @param <Tresult> type of the request result
 */
public abstract class RequestTask<Tresult> extends Task<Map<Object, String>, Void, 
																Tresult> {

	public interface RequestTaskListener<Tresult>
	{
		public void onRequestSuccess(Tresult result);
		public void onRequestCancelled(Exception e );
		public void onRequestFailed(Exception e );
		public void onRequestStart();

	}

	protected RequestTaskListener<Tresult> mListener;

	public RequestTask(RequestTaskListener<Tresult> listener)
	{
		mListener = listener;
	}

	@Override
	protected Tresult doWork() throws Exception {
		return doSpecificWork();
	}
	
	/**
	 * This is narrower than doWork: implementations may throw only IOException or unchecked
	 * exceptions.
	 */
	public abstract Tresult doSpecificWork() throws IOException;

	@Override
	protected void onTaskCompleted(Tresult result) {
		if (mListener != null)
			mListener.onRequestSuccess(result);
	}


	@Override
	protected void onTaskCancelled(Exception e) {
		if (mListener != null)
			mListener.onRequestCancelled(e);
	}


	@Override
	protected void onTaskFailed(Exception e) {
		if (mListener != null)
			mListener.onRequestFailed(e);
	}

	@Override
	protected void onTaskStart() {
		if (mListener != null)
			mListener.onRequestStart();
	}

}

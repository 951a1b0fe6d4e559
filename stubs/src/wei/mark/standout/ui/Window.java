// Stand-in for StandOut's Window (floating windows library): the root view of one floating window,
// holding the body frame that StandOutWindow.createAndAttachView fills. Its layout params are the
// StandOutLayoutParams it was added to the WindowManager with.
package wei.mark.standout.ui;

import android.content.Context;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow.StandOutLayoutParams;

public class Window extends FrameLayout {

	public final int id;
	private final FrameLayout mBody;

	public Window(Context context, int id) {
		super(context);
		this.id = id;
		mBody = new FrameLayout(context);
		addView(mBody, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public FrameLayout getBody() {
		return mBody;
	}

	@Override
	public StandOutLayoutParams getLayoutParams() {
		return (StandOutLayoutParams) super.getLayoutParams();
	}
}

// Stand-in for StandOut's StandOutFlags (floating windows library): the window flag bits
// StandOutWindow.getFlags may return.
package wei.mark.standout.constants;

public final class StandOutFlags {

	private StandOutFlags() {
	}

	/** A touch drag on the window's body moves the window. */
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 0;

	/** The window never takes focus (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE). */
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
}

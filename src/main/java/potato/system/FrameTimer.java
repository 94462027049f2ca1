package potato.system;

/**
 * Measures how much of the current frame has passed; the runner restarts it at each frame.
 */
public final class FrameTimer
{
	/**
	 * 60 fps by default. Integer division gives 16,666,666 per frame.
	 */
	private long frameNanos = 1000000000L / 60;
	private long start = SystemHelper.now();

	//-----------------------------------------------------------------------
	public final void setFrameRate(final int fps)
	//-----------------------------------------------------------------------
	{
		// fps must be positive, since 0 throws ArithmeticException. The result rounds down.
		frameNanos = 1000000000L / fps;
	}

	//-----------------------------------------------------------------------
	public final void restart()
	//-----------------------------------------------------------------------
	{
		start = SystemHelper.now();
	}

	/**
	 * The part of the frame that has passed since restart, from 0 to 1.
	 */
	//-----------------------------------------------------------------------
	public final double getElapsed()
	//-----------------------------------------------------------------------
	{
		// Capped at 1 when a frame runs long: 1.5 frames since restart still gives 1.0.
		return Math.min(1.0, (SystemHelper.now() - start) / (double) frameNanos);
	}
}

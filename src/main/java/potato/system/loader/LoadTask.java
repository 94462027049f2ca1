package potato.system.loader;

/**
 * A ROM load running on its own thread; the applet waits on done, then reads success.
 */
public abstract class LoadTask
{
	// volatile, so the waiting thread sees them change
	public volatile boolean done 	= false;
	/**
	 * Written before done, so a reader that sees done true also sees the final success.
	 */
	public volatile boolean success = false;
	public volatile boolean isBios 	= false;
}

package potato.system;

import java.io.IOException;

/**
 * Implemented by objects whose state is part of a save state
 */
public interface StateSerializable
{
	/**
	 * Write and read the object's state, in order to support
	 * saving and loading emulator state.
	 */
	public void writeState(final SaveStateWriter stream) throws IOException;
	/**
	 * readState must consume exactly what writeState wrote, in the same order.
	 */
	public void readState(final SaveStateReader stream) throws IOException;
}

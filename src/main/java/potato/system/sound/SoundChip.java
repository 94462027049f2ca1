package potato.system.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Base of the sound chips: the chip renders one frame of 16-bit samples into linBuffer and
 * update() plays them on a SourceDataLine.
 */
public abstract class SoundChip
{
	/**
	 * This rate sets both the line's format and the number of samples in a frame.
	 */
	public static final int SAMPLE_FREQUENCY = 22050;

	/**
	 * The frame's 16-bit samples, interleaved left and right when the chip is stereo.
	 */
	public final int[] linBuffer;

	private final int channels;
	private final byte[] bytes;
	private SourceDataLine line = null;
	private boolean noLine = false;
	private volatile boolean playing = false;

	//-----------------------------------------------------------------------
	public SoundChip(final boolean stereo)
	//-----------------------------------------------------------------------
	{
		channels = stereo ? 2 : 1;
		linBuffer = new int[getSampleCount() * channels];
		// Two bytes per 16-bit sample, so a stereo frame needs 1468 bytes.
		bytes = new byte[linBuffer.length * 2];
	}

	public abstract int read(int address);

	public abstract void write(int address, int data);

	/**
	 * Fills linBuffer with the samples of the frame that has just run.
	 */
	public abstract void renderSamples();

	/**
	 * The samples in one frame of a 60 Hz machine.
	 */
	//-----------------------------------------------------------------------
	public final int getSampleCount()
	//-----------------------------------------------------------------------
	{
		// 22050 / 60 = 367 with integer division dropping the half sample, so a frame is 367 mono
		// or 734 interleaved stereo ints.
		return SAMPLE_FREQUENCY / 60;
	}

	/**
	 * The line always plays SAMPLE_FREQUENCY 16-bit samples, since that is what the chips render,
	 * so samplingRate, bitDepth and clock are not used.
	 */
	//-----------------------------------------------------------------------
	public final void init(final boolean emulate, final int samplingRate, final int bitDepth, final int clock)
	//-----------------------------------------------------------------------
	{
		if(emulate) start();
	}

	/**
	 * Opens the line on the first call. Without an audio device this says so once, and the
	 * chip goes on rendering with nothing to play on.
	 */
	//-----------------------------------------------------------------------
	public final synchronized void start()
	//-----------------------------------------------------------------------
	{
		// noLine stops a failed open from being retried, and its message printed again, on every
		// later start().
		if(line == null && !noLine) {
			final AudioFormat format = new AudioFormat(SAMPLE_FREQUENCY, 16, channels, true, false);
			try {
				final SourceDataLine l = AudioSystem.getSourceDataLine(format);
				// room for four frames
				l.open(format, bytes.length * 4);
				// Set only once open has succeeded, so a failed open leaves line null.
				line = l;
			}
			catch(LineUnavailableException | IllegalArgumentException | SecurityException e) {
				noLine = true;
				System.out.println("No audio line, sound is not played: " + e.getMessage());
				return;
			}
		}
		// Reached after an earlier failure; playing stays false.
		if(line == null) return;
		line.start();
		// Set last, so update() writes only to a started line; it is volatile because update()
		// reads it without the lock.
		playing = true;
	}

	//-----------------------------------------------------------------------
	public final synchronized void stop()
	//-----------------------------------------------------------------------
	{
		playing = false;
		if(line != null) line.stop();
	}

	/**
	 * Renders the frame and queues it on the line. The chip renders even while stopped, so its
	 * state keeps up with the frames.
	 */
	//-----------------------------------------------------------------------
	public final void update()
	//-----------------------------------------------------------------------
	{
		renderSamples();
		// playing is only true while line is non-null, so the write below never meets a null line.
		if(!playing) return;
		for(int i = 0, b = 0;i < linBuffer.length;i++) {
			// little-endian; the low 16 bits hold the sample
			bytes[b++] = (byte) linBuffer[i];
			bytes[b++] = (byte) (linBuffer[i] >> 8);
		}
		// Only what fits is written, in multiples of 4 bytes (whole frames, mono or stereo), so a
		// full line drops samples instead of stalling the emulation.
		line.write(bytes, 0, Math.min(bytes.length, line.available() & ~3));
	}
}

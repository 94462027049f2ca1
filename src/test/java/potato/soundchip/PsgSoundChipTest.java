package potato.soundchip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import potato.system.EmulatorRunner;
import potato.system.PotatoMultiApplet;
import potato.system.SystemHelper;

public class PsgSoundChipTest
{
	private static EmulatorRunner runner;

	@BeforeClass
	public static void setUpRunner()
	{
		// This runs once for the class. w() restarts runner.timer before every write, so the
		// runner must be in place before any chip is built.
		runner = new EmulatorRunner(new PotatoMultiApplet());
		SystemHelper.setEmulator(runner);
		// At 1 fps a sample lasts 2.7 ms, so a write just after a restart lands at sample 0.
		runner.timer.setFrameRate(1);
	}

	// A chip at full main volume.
	private static PsgSoundChip chip()
	{
		final PsgSoundChip c = new PsgSoundChip();
		w(c, 1, 0xff);
		return c;
	}

	// Writes register/value pairs, each at the start of the frame.
	private static void w(final PsgSoundChip c, final int... regValues)
	{
		for(int i = 0;i < regValues.length;i += 2) {
			runner.timer.restart();
			c.writeRegister(regValues[i], regValues[i + 1]);
		}
	}

	// Selects ch, loads a square wave (16 highs, 16 lows), sets freq and turns it on at full volume.
	private static void tone(final PsgSoundChip c, final int ch, final int freq)
	{
		w(c, 0, ch);
		// Register 6 takes the 32 wave samples in turn: 0x1f for the first 16 and 0 for the rest.
		for(int i = 0;i < 32;i++) w(c, 6, i < 16 ? 0x1f : 0);
		// Registers 2 and 3 take the frequency's low byte, then its high byte. Register 4 at 0x9f
		// turns the channel on at full volume; 0xdf, used further down, also sets DDA.
		w(c, 2, freq & 0xff, 3, freq >> 8, 4, 0x9f, 5, 0xff);
	}

	private static short left(final PsgSoundChip c, final int i)
	{
		// linBuffer interleaves stereo, with left at even indexes and right at odd ones. The cast
		// keeps the low 16 bits, signed.
		return (short) c.linBuffer[2 * i];
	}

	private static short right(final PsgSoundChip c, final int i)
	{
		return (short) c.linBuffer[2 * i + 1];
	}

	@Test
	public void toneIsPeriodicAndEqualOnBothSides()
	{
		final PsgSoundChip c = chip();
		// frequency 0x101 gives a period of 30.27 samples
		tone(c, 0, 0x101);
		c.renderSamples();
		for(int i = 1;i < c.getSampleCount();i++) assertEquals("right " + i, left(c, i), right(c, i));
		assertPeriodOf0x101(c);
	}

	// The left side rises every 30 or 31 samples, the period of frequency 0x101.
	private static void assertPeriodOf0x101(final PsgSoundChip c)
	{
		int edges = 0, last = -1;
		for(int i = 1;i < c.getSampleCount();i++) {
			// A rise is a step on the left side from a negative sample to zero or above.
			if(left(c, i - 1) < 0 && left(c, i) >= 0) {
				// At 30.27 samples per period, successive rises fall 30 or 31 samples apart.
				if(last >= 0) assertTrue("period " + (i - last), i - last == 30 || i - last == 31);
				last = i;
				edges++;
			}
		}
		// 11 rises span 10 periods, about 303 samples, so a frame must be at least that long.
		assertTrue("edges " + edges, edges >= 11);
	}

	@Test
	public void lfoKeepsThePitch()
	{
		// a flat modulator leaves channel 0 at its own pitch
		PsgSoundChip c = chip();
		w(c, 0, 1);
		// Each sample is 0x10, a DAC value of 0x10 - 16 = 0, so the modulator adds nothing.
		for(int i = 0;i < 32;i++) w(c, 6, 0x10);
		w(c, 2, 0x10, 3, 0, 4, 0x9f, 5, 0xff);
		tone(c, 0, 0x101);
		w(c, 8, 1, 9, 0x81);
		c.renderSamples();
		assertPeriodOf0x101(c);
		// channel 1 alone, once the LFO is off again
		c = chip();
		tone(c, 1, 0x101);
		// The final write of 0 to register 9 turns the LFO off again.
		w(c, 8, 1, 9, 0x81, 9, 0);
		c.renderSamples();
		assertPeriodOf0x101(c);
	}

	@Test
	public void noiseVaries()
	{
		final PsgSoundChip c = chip();
		w(c, 0, 4, 4, 0x9f, 5, 0xff, 7, 0x9f);
		c.renderSamples();
		int changes = 0;
		for(int i = 1;i < c.getSampleCount();i++) {
			if((left(c, i - 1) < 0) != (left(c, i) < 0)) changes++;
		}
		assertTrue("sign changes " + changes, changes >= 20);
	}

	@Test
	public void ddaWriteHoldsItsLevel() throws InterruptedException
	{
		final PsgSoundChip c = chip();
		// on + DDA at full volume, then DAC value 0x1f - 16 = 15
		w(c, 0, 2, 4, 0xdf, 5, 0xff, 6, 0x1f);
		for(int frame = 0;frame < 2;frame++) {
			c.renderSamples();
			for(int i = 0;i < c.getSampleCount();i++) {
				// 15 at full volume is 15 * 256
				assertEquals("left " + i, 15 * 256, left(c, i));
				assertEquals("right " + i, 15 * 256, right(c, i));
			}
		}
		// DAC value 0 - 16 = -16, written part-way through a frame
		runner.timer.restart();
		// At 2.7 ms a sample, 50 ms puts the write near sample 18, so sample 0 still holds the old
		// level.
		Thread.sleep(50);
		c.writeRegister(6, 0);
		c.renderSamples();
		assertEquals("before the write", 15 * 256, left(c, 0));
		// holds over the whole of the next frame
		c.renderSamples();
		for(int i = 0;i < c.getSampleCount();i++) {
			assertEquals("next frame " + i, -16 * 256, left(c, i));
		}
	}

	// Channel 1 modulates channel 0 by its square wave, fast enough to wrap its phase every
	// 19 samples.
	private static PsgSoundChip lfo()
	{
		final PsgSoundChip c = chip();
		tone(c, 1, 0x10);
		tone(c, 0, 0x101);
		w(c, 8, 1, 9, 0x81);
		return c;
	}

	@Test
	public void lfoModulatesChannelZero()
	{
		final PsgSoundChip c = lfo();
		// Another selected channel, with its own frequency, must not change the carrier.
		final PsgSoundChip other = lfo();
		// Selects channel 3 and gives it frequency 0x40. Channel 0's output must not change by a
		// single sample.
		w(other, 0, 3, 2, 0x40, 3, 0);
		for(int frame = 0;frame < 10;frame++) {
			c.renderSamples();
			other.renderSamples();
			assertArrayEquals("frame " + frame, c.linBuffer, other.linBuffer);
		}
		boolean audible = false;
		for(int i = 0;i < c.getSampleCount();i++) audible |= left(c, i) != 0;
		assertTrue(audible);
	}
}

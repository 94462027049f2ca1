/*
 * Emulates an eight-channel sound generator. Each writeRegister call first mixes every channel
 * into mixBuf up to a sample position taken from the emulator timer, then applies the register, so
 * a change takes effect partway through a frame. renderSamples mixes the rest of the frame, scales
 * and clamps it into linBuffer, and clears mixBuf. A channel plays a 32-entry waveform, a DDA
 * level or, on channels 4 to 7, 15-bit noise, and channel 1 can modulate channel 0's frequency as
 * an LFO. The field previous records how far the frame has been mixed.
 */
package potato.soundchip;

import java.io.Serializable;
import java.util.Arrays;
import potato.system.SystemHelper;
import potato.system.sound.SoundChip;

/**
 * Programmable Sound Generator (PSG) with eight wavetable channels.
 */
public final class PsgSoundChip extends SoundChip implements Serializable {
	/**
	 * Levels fall in 1.5 dB steps from full scale 32768 at index 91. The largest index used, 31 +
	 * 2*(15+15) = 91, fits the 92 entries.
	 */
	static int[] volumeTable = new int[92];
	/**
	 * Each entry is 15 or -16. It is indexed by bits 17 to 31 of a noise channel's phase.
	 */
	static int[] noiseTable = new int[32768];
	int[] frequency = new int[N_CHANNELS];
	boolean[] channelOn = new boolean[N_CHANNELS];
	boolean[] channelDDA = new boolean[N_CHANNELS];
	int[] volume = new int[N_CHANNELS];
	int[] volumeL = new int[N_CHANNELS];
	int[] volumeR = new int[N_CHANNELS];
	int[] outVolumeL = new int[N_CHANNELS];
	int[] outVolumeR = new int[N_CHANNELS];
	int[][] wave = new int[N_CHANNELS][32];
	int[] waveIndex = new int[N_CHANNELS];
	/**
	 * Indexed by the sample position within the frame, so a frame may hold at most 800 samples
	 * while DDA is on.
	 */
	int[][] ddaSample = new int[N_CHANNELS][800];
	/**
	 * Bits 27 to 31 pick the wave entry, so 2^32 of phase is one waveform cycle and the higher
	 * bits are masked away.
	 */
	long[] phase = new long[N_CHANNELS];
	int[] deltaPhase = new int[N_CHANNELS];
	boolean[] noiseOn = new boolean[N_CHANNELS];
	long[] noiseFrq = new long[N_CHANNELS];
	/**
	 * Position in the current frame up to which mixBuf is already mixed. renderSamples resets it
	 * to 0.
	 */
	int previous = 0;
	int now = 0;
	int lastDac = 0;
	int[] registers;
	private int lfoFrq;
	private int lfoControl;
	private int lfoShift;
	private boolean lfoIsOn;
	int currentChannel;
	int mainVolumeL;
	int mainVolumeR;
	private static final int N_CHANNELS = 8;
	private static final long UINT32 = -1L;
	int[] deltaNoisePhase = new int[N_CHANNELS];
	private int[] mixBuf;
	private final int PSG_FRQ = 596590;

	int[] reg = new int[1];
	int[] data = new int[1];

	public PsgSoundChip() {
		super(true);
		mixBuf = new int[10000];
		registers = new int[16];
		initVolumeTable();
		initNoiseTable();
		mainVolumeL = 0;
		mainVolumeR = 0;
		lfoFrq = 0;
		lfoIsOn = false;
		lfoControl = 0;
		for(int i = 0;i < registers.length;i++) {
			registers[i] = 0;
		}
		for(int i = 0;i < N_CHANNELS;i++) {
			phase[i] = 0;
			channelOn[i] = false;
			for(int j = 0;j < 800;j++) {
				channelDDA[i] = false;
			}
			noiseOn[i] = false;
		}
	}

	/**
	 * READ from Memory
	 */
	@Override
	public final int read(int address) {
		System.out.println("NEC_PSG2 read not implemented yet");
		System.exit(-1);
		return 0;
	}

	/**
	 * WRITE to memory.
	 */
	@Override
	public final void write(int address, int data) {
		System.out.println("NEC_PSG2 write not implemented yet");
		System.exit(-1);
	}

	private static final void initVolumeTable() {
		for(int i = 0;i <= 91;i++) {
			// Example: i = 87 is 6 dB below full scale, giving 32768 * 10^-0.3 ≈ 16422. i = 0
			// truncates to 0.
			volumeTable[i] = (int) (32768.0 * Math.pow(10.0,-1.5 * (91-i)/20.0));
		}
	}

	private static final void initNoiseTable() {
		// initialize the noise table.uses 15bit M-sequence.
		int rng = 0x100;
		int out; /* current output */
		for(int p = 0;p < 32768;p++) {
			// output is the lowest bit
			out = rng & 1;
			// shift right and feed bit0 ^ bit1 (taken before the shift) back into bit 14
			rng = (rng >> 1) | ((out ^ ((rng & 2) >> 1)) << 14);
			noiseTable[p] = (out != 0 ? 0xf : -0x10); /* max vol in 4bit */
		}
	}

	/**
	 * channel frequency update
	 */
	private final void updateDeltaPhase(int ch) {
		// Subtracting 1 before the mask makes a register value of 1 silent (step 0) and makes 0
		// wrap to 0xfff, the lowest pitch.
		int freq = (frequency[ch]-1) & 0xfff;
		if(freq != 0) {
			// '4'is for adjusting wave sample rate.
			double dt = 1342537728d * PSG_FRQ / freq / SAMPLE_FREQUENCY / 4;
			deltaPhase[ch] = (int) dt;
		}
		else {
			deltaPhase[ch] = 0;
		}
	}

	/**
	 * Each left and right value is multiplied by 256, clamped to the range -2^30 to 2^30 - 32768,
	 * shifted down into dst, and then cleared so the next frame can accumulate from zero.
	 */
	private static void mixToOutput(int[] src, int[] dst, int samples) {
		int dst_ptr = 0;
		int src_ptr = 0;
		// scale up and clamp the mix
		for(int i = 0;i < samples;i++) {
			src[src_ptr] *= 256;
			if(src[src_ptr] > 1073709056) {
				src[src_ptr] = 1073709056;
			}
			if(src[src_ptr] < -(256*(1<<22))) {
				src[src_ptr] = -(256*(1<<22));
			}
			src[src_ptr + 1] *= 256;
			if(src[src_ptr + 1] > 1073709056) {
				src[src_ptr + 1] = 1073709056;
			}
			if(src[src_ptr + 1] < -(256*(1<<22))) {
				src[src_ptr + 1] = -(256*(1<<22));
			}
			// 15bit PCM samples
			dst[dst_ptr++] = src[src_ptr] >>> 15;
			dst[dst_ptr++] = src[src_ptr + 1] >>> 15;
			src[src_ptr + 1] = 0;
			src[src_ptr] = 0;
			src_ptr += 2;
		}
	}

	@Override
	public final void renderSamples() {
		// Mixes from the last register write to the end of the frame before the whole frame is
		// converted.
		int size = super.getSampleCount();
		mixChannels(mixBuf,size - previous);
		mixToOutput(mixBuf,linBuffer,size);
		previous = 0;
	}

	private void advanceMix(int samples) {
		// A write at or before the position already mixed mixes nothing.
		if(samples <= 0) return;
		mixChannels(mixBuf,samples);
	}

	private void applyWrite(int reg,int value) {
		reg &= 0xf;
		value &= 0xff;
		// convert the emulator's timer to a sample position in the current frame
		now = (int) (367.5 * SystemHelper.getEmulator().timer.getElapsed());
		// render the previous period
		advanceMix(now - previous);
		previous = now;
		registers[reg] = value;
		switch(reg) {
			// channel select
			case 0:
				currentChannel = value & (N_CHANNELS-1);
				break;
			// main volume
			case 1:
				mainVolumeL = value >> 4;
				mainVolumeR = value & 0xf;
				for(int ch = 0;ch < N_CHANNELS;ch++) {
					outVolumeL[ch] = volumeTable[volume[ch] + 2 * (mainVolumeL + volumeL[ch])];
					outVolumeR[ch] = volumeTable[volume[ch] + 2 * (mainVolumeR + volumeR[ch])];
				}
				break;
			// channel frequency LSB
			case 2:
				frequency[currentChannel] &= 0xf00;
				// The frequency is 12 bits wide. Register 2 sets bits 0 to 7 and register 3 sets
				// bits 8 to 11, and the step is recomputed after either half.
				frequency[currentChannel] |= value & 0xff;
				updateDeltaPhase(currentChannel);
				break;
			// channel frequency MSB
			case 3:
				frequency[currentChannel] &= 0xff;
				frequency[currentChannel] |= (value & 0xf) << 8;
				updateDeltaPhase(currentChannel);
				break;
			// channel on/off,channel DDA on/off,channel volume
			case 4:
				channelOn[currentChannel] = ((value & 0x80) != 0);
				// reset the wave index when DDA is switched off
				if(channelDDA[currentChannel] && (value & 0x40) == 0) {
					waveIndex[currentChannel] = 0;
				}
				channelDDA[currentChannel] = ((value & 0x40) != 0);
				// Example: 0xDF turns the channel on with DDA and volume 31. With the main and L/R
				// volumes at 15, the table index is 31 + 2*30 = 91, which is full scale.
				volume[currentChannel] = value & 0x1f;
				outVolumeL[currentChannel] = volumeTable[volume[currentChannel] + 2 * (mainVolumeL + volumeL[currentChannel])];
				outVolumeR[currentChannel] = volumeTable[volume[currentChannel] + 2 * (mainVolumeR + volumeR[currentChannel])];
				break;
			// channel volume LR
			case 5:
				volumeL[currentChannel] = value >> 4;
				volumeR[currentChannel] = value & 0xf;
				outVolumeL[currentChannel] = volumeTable[volume[currentChannel] + 2 * (mainVolumeL + volumeL[currentChannel])];
				outVolumeR[currentChannel] = volumeTable[volume[currentChannel] + 2 * (mainVolumeR + volumeR[currentChannel])];
				break;
			// channel wave data
			case 6:
				// While DDA is on, the value goes to the channel's DAC, and the waveform stays intact.
				// The samples before now are already mixed, so the whole array takes the new level.
				if(channelDDA[currentChannel]) {
					Arrays.fill(ddaSample[currentChannel],(value & 0x1f) - 16);
					break;
				}
				// Maps 0 to 31 onto -16 to 15. The index wraps after 32 writes, so a full waveform
				// takes 32 consecutive writes.
				wave[currentChannel][waveIndex[currentChannel]] = (value & 0x1f) - 16;
				waveIndex[currentChannel] = (waveIndex[currentChannel] + 1) & 0x1f;
				break;
			// noise control
			case 7:
				if(currentChannel < 4) {
					break;
				}
				noiseOn[currentChannel] = ((value & 0x80) != 0);
				// Example: 0x9F and 0x9E both give noiseFrq 1, the fastest noise, because a result
				// of 0 is forced to 1.
				noiseFrq[currentChannel] = 31 - (value & 0x1f);
				if(noiseFrq[currentChannel] == 0) {
					noiseFrq[currentChannel] = 1;
				}
				deltaNoisePhase[currentChannel] = (int) (131072.0 * PSG_FRQ / 64 / noiseFrq[currentChannel] / SAMPLE_FREQUENCY / 4);
				break;
			// lfo frequency
			case 8:
				lfoFrq = value;
				break;
			// lfo trigger control
			case 9:
				if(lfoIsOn != ((value & 0x80) != 0)) {
					phase[1] = 0;
				}
				lfoIsOn = ((value & 0x80) != 0);
				lfoControl = value & 3;
				if(lfoControl <= 1) {
					// Control values 0 and 1 leave the modulator unshifted, 2 shifts it left by 4
					// bits and 3 by 8 bits.
					lfoShift = 0;
				}
				else {
					lfoShift = 1 << lfoControl;
				}
				if(lfoIsOn) { /* LFO is triggered */
					if(frequency[1] == 0 || lfoFrq == 0) {
						deltaPhase[1] = 0;
						lfoIsOn = false;
						break;
					}
					else {
						// There is no division by 4 because mixChannels advances channel 1's phase
						// once per output sample while it modulates.
						deltaPhase[1] = (int) (134217728d * PSG_FRQ / frequency[1] / lfoFrq / SAMPLE_FREQUENCY);
					}
				}
				else {
					if(frequency[1] != 0) {
						final double dt = 1342537728d * PSG_FRQ / frequency[1] / SAMPLE_FREQUENCY / 4;
						deltaPhase[1] = (int) dt;
					}
					else {
						deltaPhase[1] = 0;
					}
				}
				break;
		}
	}

	public final int readRegister(int reg) {
		// reg is not masked here, so it must be between 0 and 15.
		return registers[reg];
	}

	private void mixChannels(final int[] buffer,final int length) {
		final int end_i = previous + length;
		int b = previous * 2;
		final int[] mixBuf = buffer;
		for(int i = previous;i < end_i;i++) {
			for(int ch = 0;ch < N_CHANNELS;ch++) {
				// do nothing if the channel is off
				if(!(channelOn[ch])) {
					continue;
				}
				// while the LFO is on, channel 1 only modulates channel 0
				if(ch == 1 && lfoIsOn) {
					continue;
				}
				final int volumeL = outVolumeL[ch];
				final int volumeR = outVolumeR[ch];
				if(channelDDA[ch]) {
					mixBuf[b] += ddaSample[ch][i] * volumeL;
					mixBuf[(b) + 1] += ddaSample[ch][i] * volumeR;
				}
				else if(noiseOn[ch]) {
					long phaseN = deltaNoisePhase[ch];
					long ptr1 = phase[ch];
					int s;
					s = noiseTable[(int) ((ptr1 >> 17) & 0x7fff)];
					ptr1 += phaseN;
					s += noiseTable[(int) ((ptr1 >> 17) & 0x7fff)];
					ptr1 += phaseN;
					s += noiseTable[(int) ((ptr1 >> 17) & 0x7fff)];
					ptr1 += phaseN;
					s += noiseTable[(int) ((ptr1 >> 17) & 0x7fff)];
					ptr1 += phaseN;
					// average the four sub-samples
					s /= 4;
					mixBuf[b] += s * volumeL;
					mixBuf[(b) + 1] += s * volumeR;
					phase[ch] = ptr1;
				}
				else if(ch == 0 && lfoIsOn && lfoControl > 0) {
					// Example: a channel 1 entry of -16 with lfoShift 4 lowers channel 0's
					// frequency value by 256 for this sample. The step is then recomputed from the
					// sum without updateDeltaPhase's mask.
					int lfoValue = wave[1][(int) ((phase[1] >> 27) & 0x1f)] << lfoShift;
					phase[1] += deltaPhase[1];
					final long phaseB = (long) (1342537728d * PSG_FRQ / (frequency[0] + lfoValue) / SAMPLE_FREQUENCY / 4);
					long ptr0 = phase[0];
					int s = wave[0][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[0][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[0][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[0][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s /= 4;
					mixBuf[b] += s * volumeL;
					mixBuf[(b) + 1] += s * volumeR;
					phase[0] = ptr0;
				}
				else if(deltaPhase[ch] != 0) {
					final long phaseB = (deltaPhase[ch]);
					long ptr0 = phase[ch];
					int s = wave[ch][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[ch][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[ch][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s += wave[ch][(int) ((ptr0 >> 27) & 0x1f)];
					ptr0 += (phaseB);
					s /= 4;
					mixBuf[b] += s * volumeL;
					mixBuf[(b) + 1] += s * volumeR;
					phase[ch] = ptr0;
				}
			}
			b += 2;
		} /* for */
		previous += length;
	}

	public final void writeRegister(int reg,int value) {
		// Samples before the write's time are mixed first and keep the old settings.
		applyWrite(reg,value);
	}
}

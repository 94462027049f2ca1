package potato.cpu;

//=========================================================================
public interface Cpu
//=========================================================================
{
	// Trigger Irq lines
	public void setIrqLine(int index);
	/**
	 * Core operations of an emulated processor; drivers collect them through PotatoDriver.addCpu.
	 */
	public void reset();
	public void step();
	public void triggerNmi ();

	// Register Finder : returns a register value from a string like "PC"
	public int findRegister(String nm);
}

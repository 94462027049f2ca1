/*
 * Acts as a dispatcher, not a playable machine. findDriver turns the file name of a zipped ROM set
 * into a short name, looks it up in driverList and creates the matching driver class by
 * reflection. Its own frame, input and screen methods do nothing or return 0.
 */
package potato.driver;

//=========================================================================
public class PotatoArcade extends PotatoDriver
//=========================================================================
{
	/**
	 * Pairs of zip base name and class name relative to potato.driver. Names must be lowercase
	 * because the lookup lowercases the file name.
	 */
	public static final String [][] driverList = {
		{"4enraya",  "arcade.Potato4enraya"},
		{"bankp",    "arcade.PotatoBankp"},
		{"dotrikun", "arcade.PotatoDotrikun"},
		{"dotriku2", "arcade.PotatoDotriku2"},
		{"hexa",     "arcade.PotatoHexa"},
		{"minivadr", "arcade.PotatoMinivadr"},
		{"news",     "arcade.PotatoNews"}
		};


	@Override
	public final void onInterrupt(int line) {}
	@Override
	public final void setLed(int led) {}
	@Override
	public final PotatoDriver findDriver(String romName)
	{
		// romName in this case is a zip filename which is found in the list of supported games.

		romName = romName.toLowerCase();

		// This is in fact a zip file, else throw an error
		if(!romName.endsWith(".zip")) {
			System.err.println("Arcade drivers require a zipped file to run.");
			return null;
		}

		// Remove the path
		int i = romName.lastIndexOf('/');
		// Both separators are stripped so forward-slash and backslash paths both work. Example:
		// C:\roms\HEXA.ZIP becomes hexa.zip, then hexa, which loads
		// potato.driver.arcade.PotatoHexa.
		if (i != -1) romName = romName.substring(i+1);
		i = romName.lastIndexOf( '\\' );
		if (i != -1) romName = romName.substring(i+1);

		// Remove the extension
		romName = romName.substring(0, romName.length()-4);

		// When reflection fails, the error is printed and the scan goes on; with unique names it
		// then ends by returning null.
		for(i = 0; i < driverList.length; i++) {

			if(driverList[i][0].compareTo(romName) == 0) {
				try {
					return (PotatoDriver)(Class.forName("potato.driver."+driverList[i][1]).newInstance());
				}
				catch (ClassNotFoundException e) {
					System.out.println("Unable to find requested driver");
					e.printStackTrace();
				}
				catch (InstantiationException e) {
					System.out.println("Unable to invoke the driver");
					e.printStackTrace();
				}
				catch (Exception e) {
					System.out.println("Exception during driver init");
					e.printStackTrace();
				}
			}
		}
		// There is no driver associated with the rom..
		return null;
	}
	@Override
	public final void setButtonState(int button, boolean pressed) {}
	@Override
	public final void reset() {}
	@Override
	public final void runFrame(int scanline, boolean render) {}
	@Override
	public final void keyPressed(int button) {}
	@Override
	public final void keyReleased(int button) {}
	@Override
	public final int getScreenWidth() { return 0; }
	@Override
	public final int getScreenHeight() { return 0; }
	@Override
	public final int getVisibleX() { return 0; }
	@Override
	public final int getVisibleY() { return 0; }
	@Override
	public final int getVisibleWidth() { return 0; }
	@Override
	public final int getVisibleHeight() { return 0; }
	@Override
	public final int getMaxSprites() { return 0; }
	@Override
	public final int getPaletteSize() { return 0; }
	@Override
	public final int getColorCount() { return 0; }
	@Override
	public final int getTileWidth() { return 0; }
	/**
	 * Returning 0 means the base runFrame(boolean) loop runs zero scanlines, so each frame only
	 * bumps the frame counter.
	 */
	@Override
	public final int getScanlineCount() { return 0; }
	@Override
	public final int getSoundClock() { return 0; }
	@Override
	public final int getFrameRate() { return 0; }
	@Override
	public final int getDefaultSamplingRate() { return 0; }
	@Override
	public final int getDefaultBitDepth() { return 0; }
	@Override
	public final int getAudioChannels() { return 0; }
}

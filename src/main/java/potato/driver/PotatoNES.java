package potato.driver;

//=========================================================================
final class PotatoNES
//=========================================================================
{
	// Only a type for now; Position and Velocity refer to it.
}

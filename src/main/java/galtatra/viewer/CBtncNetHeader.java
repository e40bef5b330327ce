/*
 * Holds the size, command, channel, result and sub fields of a received packet.
 */
package galtatra.viewer;

public class CBtncNetHeader 
{
	public short			_shSize;
	public byte				_bCommand;
	public byte				_bCh;
	public byte				_bRetv;
	public byte				_bSub;
}

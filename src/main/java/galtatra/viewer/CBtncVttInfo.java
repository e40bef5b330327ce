/*
 * Holds the count, base year and continue flag that _fGetBtncVttInfo reads.
 */
package galtatra.viewer;

public class CBtncVttInfo 
{
	short		_shCount;
	short		_shYear;
	byte		_bIsCont;
	
	public CBtncVttInfo()
	{
		_shCount  = 0;
		_shYear   = 0;
		_bIsCont  = 0;
	}
}

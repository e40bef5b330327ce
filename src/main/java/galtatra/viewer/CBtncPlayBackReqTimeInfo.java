/*
 * Holds a playback request time as separate date and time parts plus a text form.
 */
package galtatra.viewer;

public class CBtncPlayBackReqTimeInfo 
{
	int				_iYear;
	byte			_bMonth;
	byte			_bDay;
	byte			_bHour;
	byte			_bMin;
	byte			_bSec;
	
	String		_sReqTime;
	
	public CBtncPlayBackReqTimeInfo()
	{
		_iYear    = 0;
		_bMonth = 0;
		_bDay 	= 0;
		_bHour 	= 0;
		_bMin			= 0;
		_bSec   = 0;		
	}
}

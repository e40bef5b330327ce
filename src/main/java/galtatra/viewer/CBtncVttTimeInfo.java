package galtatra.viewer;

public class CBtncVttTimeInfo 
{
	byte			_bCh;
	
	int				_iYear;
	byte			_bMonth;
	byte			_bDay;
	byte			_bHour;

	/**
	 * Read as 8 little-endian bytes.
	 */
	long			_lHourVTT;   // bit by bit로 해당 hour의 vtt map 확인. 0이면 없는거, 1이면 있는거)
	
	
	public CBtncVttTimeInfo()
	{
		// 0xFF marks no channel read yet.
		_bCh		= (byte)0xFF;
		_iYear  = 0;
		_bMonth = 0;
		_bDay 	= 0;
		_bHour 	= 0;
		_lHourVTT			= 0;
	}
}

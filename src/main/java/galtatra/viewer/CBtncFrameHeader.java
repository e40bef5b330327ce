package galtatra.viewer;

import java.util.Calendar;
import java.util.Date;

public class CBtncFrameHeader 
{
	public CBtncNetHeader	_cNetHeader;

	public Date 					_cDate;
	public Calendar				_cCal;
	
	public byte	_bFrameType; 		// 1 : I-Frame, 2 : P-Frame
	
	// Time ( sec ). UTC 기준( 1970.01.01 00:00 기준 sec ). * 단, 서버에서 내려주는 sec는 KST ( UCT +9 )기준
	public int		_iTime; 
	
	public int		_iLen;
	
	public byte[]	_bData;

	//FrameInfo
	public boolean	_bIsNeedFrameType_I;	
	public int			_iPreTime;
	public int			_iFrameCnt;
	public int			_iPreFrameCnt;	

	public CBtncFrameHeader()
	{
		_cNetHeader = new CBtncNetHeader();
		// Starts at the epoch and is reset from _iTime for each frame.
		_cDate = new Date(0);
		_cCal = Calendar.getInstance();

		_bFrameType = 0;
		_iTime = 0;
		_iLen = 0;
		_bData = null;

		// True until the first I-frame is parsed.
		_bIsNeedFrameType_I = true;
		_iPreTime = 0;
		_iFrameCnt = 0;
		_iPreFrameCnt = 0;		
	};
}

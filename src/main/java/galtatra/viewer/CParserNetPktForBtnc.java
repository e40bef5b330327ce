/*
 * Static decoders that copy fields from raw receive buffers into header and VTT records. For a
 * frame, the nested net header is filled first, then the frame type, length and a 4-byte time are
 * read from fixed offsets. The time is moved back nine hours and drives frame counting kept in the
 * CBtncFrameHeader, so one header object must be reused across frames. A VTT reply is read as a
 * count, base year and flag, then one 13-byte entry per index.
 */
package galtatra.viewer;

public class CParserNetPktForBtnc 
{
	// Header
	final static int		iHPNRT_HEAD_LEN							= 6;
	
	final static byte		bFRAME_TYPE_I								= 0x01;
	final static byte		bFRAME_TYPE_P								= 0x02;
	
	// Offsets within the received frame data buffer
	final static int		iHEADER_CH_POS_EXCEPT_SIZE				= 0;
	final static int		iHEADER_CMD_POS_EXCEPT_SIZE			= 2;
	final static int		iHEADER_RETV_POS_EXCEPT_SIZE		= 3;
	final static int		iHEADER_FRAME_TYPE_POS_EXCEPT_SIZE	= 4;
	final static int		iHEADER_LEN_POS_EXCEPT_SIZE				= 5;
	/**
	 * The length occupies bytes 5..8, so the 4-byte time follows at 9..12.
	 */
	final static int		iHEADER_TIME_POS_EXCEPT_SIZE			= 9;
	
	final static int		iHEADER_CMD_POS										= 4;
	final static int		iHEADER_RETV_POS									= 5;
	
	final static int		iTLV_SIZE													= 2;	
	
	/**
	 * Each entry is five single bytes (channel, year offset, month, day, hour) plus an 8-byte hour
	 * map.
	 */
	final static int		iVTT_TIME_INFO_SIZE											= 13;

	final static int		iVTT_COUNT_POS								= 6;
	final static int		iVTT_IS_CONT_POS							= 10;
	
	final static int		iVTT_SYEAR_POS								= 8;
	
	final static int		iVTT_TIME_CH_INFO_POS									= (0  );		//(+0)
	final static int		iVTT_TIME_YEAR_INFO_POS								= (1  );		//(+1)	
	final static int		iVTT_TIME_MONTH_INFO_POS							= (2  );		//(+2)
	final static int		iVTT_TIME_DAY_INFO_POS									= (3  );		//(+3)
	final static int		iVTT_TIME_HOUR_INFO_POS								= (4  );		//(+4)
	final static int		iVTT_TIME_HOUR_VTT_INFO_POS						= (5  );		//(+5)	
	
	static public byte		_fGetByteValue(byte[] bByte, int i)
	{
		byte		bTemp = bByte[i];
		
		return bTemp;
	}
	
	/**
	 * Builds a value from bytes 0..3 with the least significant byte first; 0x10 0x00 0x00 0x00
	 * gives 16.
	 */
	static long	_fGetNetByteToLong( byte[] bByte )
	{
		long		RetV;
		int			iPos = 0;
		
		RetV  = (long)( (bByte[(3+iPos)] & 0xff) << 24);
		RetV += (long)( (bByte[(2+iPos)] & 0xff) << 16);
		RetV += (long)( (bByte[(1+iPos)] & 0xff) << 8);
		RetV += (long)( (bByte[(0+iPos)] & 0xff)     );

		return RetV;
	}

	static long	_fGetNetByteToLong( byte[] bByte, int iAdd )
	{
		long		RetV;
		int			iPos = iAdd;
		
		RetV  = (long)( (bByte[(3+iPos)] & 0xff) << 24);
		RetV += (long)( (bByte[(2+iPos)] & 0xff) << 16);
		RetV += (long)( (bByte[(1+iPos)] & 0xff) << 8);
		RetV += (long)( (bByte[(0+iPos)] & 0xff)     );

		return RetV;
	}	

	/**
	 * Reads two bytes with the most significant first: 0x01 0x02 gives 258.
	 */
	static long	_fGetNetByteToShort( byte[] bByte, int iAdd )
	{
		long		RetV;
		
		int			iPos = iAdd;
		
		RetV  = (long)( (bByte[(0+iPos)] & 0xff) << 8);
		RetV += (long)( (bByte[(1+iPos)] & 0xff)     );

		return RetV;
	}
	
	/**
	 * Reads two bytes with the least significant first: 0x01 0x02 gives 513.
	 */
	static long	_fGetByteToShort( byte[] bByte, int i )
	{
		long		RetV;
		
		int			iPos = i;
		
		RetV  = (long)( (bByte[(1+iPos)] & 0xff) << 8);
		RetV += (long)( (bByte[(0+iPos)] & 0xff)     );

		return RetV;
	}	
	
	/**
	 * Reads eight bytes with the least significant first; each byte is widened to long before
	 * shifting so the top 32 bits survive.
	 */
	static long	_fGetByteToLongLong( byte[] bByte, int i )
	{
		long		RetV;
		
		int			iPos = i;
		
		RetV  = (long)( (long)(bByte[(7+iPos)] & 0xff) << 56);
		RetV += (long)( (long)(bByte[(6+iPos)] & 0xff) << 48);
		RetV += (long)( (long)(bByte[(5+iPos)] & 0xff) << 40);
		RetV += (long)( (long)(bByte[(4+iPos)] & 0xff) << 32);
		
		RetV += (long)( (long)(bByte[(3+iPos)] & 0xff) << 24);
		RetV += (long)( (long)(bByte[(2+iPos)] & 0xff) << 16);
		RetV += (long)( (long)(bByte[(1+iPos)] & 0xff) << 8);
		RetV += (long)( (long)(bByte[(0+iPos)] & 0xff)     );

		return RetV;
	}
	
	/**
	 * The size is taken from the receive counter, not from the buffer, and is narrowed to short;
	 * the channel, command and result come from data bytes 0, 2 and 3.
	 */
	static public void _pSetBtncNetHeaderInfo( CNetRawFrameBuff cNetRawFrameBuff, CBtncNetHeader cBtncNetHeader, CNetRecvSizeHandler cNetRecvSizeHandler )
	{
		//Size
		cBtncNetHeader._shSize 			= (short)cNetRecvSizeHandler._iRecvSize;
		//Ch
		cBtncNetHeader._bCh				= _fGetByteValue(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_CH_POS_EXCEPT_SIZE);
		//Command
		cBtncNetHeader._bCommand			= _fGetByteValue(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_CMD_POS_EXCEPT_SIZE);
		//Retv
		cBtncNetHeader._bRetv				= _fGetByteValue(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_RETV_POS_EXCEPT_SIZE); 
	}	

	static public void _pSetBtncFrameHeader( CNetRawFrameBuff cNetRawFrameBuff, CBtncFrameHeader cBtncFrameHeader, CNetRecvSizeHandler cNetRecvSizeHandler )
	{
		_pSetBtncNetHeaderInfo( cNetRawFrameBuff, cBtncFrameHeader._cNetHeader, cNetRecvSizeHandler );
		
		cBtncFrameHeader._bFrameType 			= _fGetByteValue(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_FRAME_TYPE_POS_EXCEPT_SIZE);
		// Only an I-frame clears the need-I flag, and nothing here sets it back.
		if( cBtncFrameHeader._bFrameType == bFRAME_TYPE_I)	cBtncFrameHeader._bIsNeedFrameType_I = false;

		// Little-endian read of bytes 9..12; the next step subtracts 32400 seconds, so a raw 32400
		// becomes 0, the epoch.
		cBtncFrameHeader._iTime						= (int)_fGetNetByteToLong(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_TIME_POS_EXCEPT_SIZE);
		// KST -> UTC
		cBtncFrameHeader._iTime -= (9 * 60 * 60);
		
		// Widened before multiplying so that millisecond values past about 24.8 days do not
		// overflow int.
		cBtncFrameHeader._cDate.setTime( (long)(cBtncFrameHeader._iTime) * 1000 );
		cBtncFrameHeader._cCal.setTime( cBtncFrameHeader._cDate );
		
		// At a new second the finished count moves to _iPreFrameCnt and counting restarts at 1;
		// times 100, 100, 100, 101 leave _iPreFrameCnt at 3 and _iFrameCnt at 1.
		if( cBtncFrameHeader._iPreTime != cBtncFrameHeader._iTime	)
		{
			cBtncFrameHeader._iPreTime = cBtncFrameHeader._iTime;
			cBtncFrameHeader._iPreFrameCnt = cBtncFrameHeader._iFrameCnt;			
			cBtncFrameHeader._iFrameCnt = 1;
		}
		else
		{
			cBtncFrameHeader._iFrameCnt++;
		}
		
		cBtncFrameHeader._iLen 						= (int)_fGetNetByteToLong(cNetRawFrameBuff._fGetDataBuffPtr(), iHEADER_LEN_POS_EXCEPT_SIZE);
	}	

	/**
	 * Reads a little-endian count at offset 6, a base year at offset 8 and the flag byte at offset
	 * 10; it does no length check and always returns true.
	 */
	static public boolean _fGetBtncVttInfo( CNetRawBuff cNetRawBuff, CBtncVttInfo cBtncVttInfo )
	{		
		cBtncVttInfo._shCount						= (short)_fGetByteToShort(cNetRawBuff._bDataBuff, iVTT_COUNT_POS);			
		cBtncVttInfo._shYear						= (short)_fGetByteToShort(cNetRawBuff._bDataBuff, iVTT_SYEAR_POS);		
		cBtncVttInfo._bIsCont	 				= _fGetByteValue( cNetRawBuff._bDataBuff, iVTT_IS_CONT_POS );
		
		return	true;
	}	
	
	static public boolean _fGetBtncVttTimeInfo( CBtncVttInfo cBtncVttInfo, CNetRawBuff cNetRawBuff, int iOrderCount, CBtncVttTimeInfo cBtncVttTimeInfo )
	{		
		if( iOrderCount < 0 )
		{
			return	false;
		}
		
		// Computed in long so a large index cannot overflow; the result is the end of the entry's
		// 8-byte map. Index 2 gives 26 + 6 + 5 + 8 = 45, so bytes up to 44 must exist.
		long	lEndPos = ((long)iOrderCount * iVTT_TIME_INFO_SIZE ) + iVTT_COUNT_POS + iVTT_TIME_HOUR_VTT_INFO_POS + 8;
		if( lEndPos > cNetRawBuff._fGetDataBuffPtr().length )
		{
			return	false;
		}
		
		int		iDataPos = (iOrderCount * iVTT_TIME_INFO_SIZE ) + iVTT_COUNT_POS;
		
		cBtncVttTimeInfo._bCh   			= _fGetByteValue( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_CH_INFO_POS );
		// The entry holds only an offset, which is added to the reply's base year.
		cBtncVttTimeInfo._iYear 			= (cBtncVttInfo._shYear 	+ (int) _fGetByteValue( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_YEAR_INFO_POS ) );
		cBtncVttTimeInfo._bMonth 			= _fGetByteValue( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_MONTH_INFO_POS );
		cBtncVttTimeInfo._bDay 			= _fGetByteValue( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_DAY_INFO_POS );	
		cBtncVttTimeInfo._bHour 			= _fGetByteValue( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_HOUR_INFO_POS );	

		cBtncVttTimeInfo._lHourVTT		= _fGetByteToLongLong( cNetRawBuff._fGetDataBuffPtr(), iDataPos+iVTT_TIME_HOUR_VTT_INFO_POS ); 
		
		return	true;
	}	
}

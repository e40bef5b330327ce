/*
 * Same shape as CNetRawBuff but with a 2 MiB data buffer. This is the buffer that the frame
 * parsing reads.
 */
package galtatra.viewer;

public class CNetRawFrameBuff 
{
	public byte[]	_bHeadBuff;
	public byte[]	_bDataBuff;
	
	public CNetRawFrameBuff()
	{
		_bHeadBuff = new byte[8];
		_bDataBuff = new byte[2*1024*1024]; // 2메가 바이트 
	}	
	
	public byte[]	_fGetHeadBuffPtr()
	{
		return	_bHeadBuff;
	}
	
	public byte[]	_fGetDataBuffPtr()
	{
		return	_bDataBuff;
	}	
}

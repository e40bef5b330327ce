/*
 * A pair of reusable receive buffers: 8 bytes for a header and 1 MiB for data. The getters return
 * the arrays themselves.
 */
package galtatra.viewer;

public class CNetRawBuff 
{
	public byte[]	_bHeadBuff;
	public byte[]	_bDataBuff;
	
	public CNetRawBuff()
	{
		_bHeadBuff = new byte[8];
		_bDataBuff = new byte[1024*1024]; // 1메가 바이트 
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

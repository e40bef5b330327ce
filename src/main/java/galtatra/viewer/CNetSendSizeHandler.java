/*
 * Tracks how far a send has got. _pPrepareSend sets the target and clears the counters, and
 * _pAddSendSize adds the bytes written. _fCheckSendDone reports true once the total reaches or
 * passes the target, so a target of zero is done at once.
 */
package galtatra.viewer;

public class CNetSendSizeHandler 
{
	public int				_iSendNeedSize;
	public int				_iSendSize;
	public int				_iTempSendSize;
	
	public 		CNetSendSizeHandler()
	{
		_iSendNeedSize = 0;
		_iSendSize			 = 0;
		_iTempSendSize = 0;
	}

	public void 	_pPrepareSend( int iSendNeedSize )
	{
		_iTempSendSize = 0;
		_iSendSize			 = 0;
		_iSendNeedSize = iSendNeedSize;
	}
	
	public boolean 	_fCheckSendDone( )
	{
		if( _iSendNeedSize <= _iSendSize  )
		{
			return	true;
		}
		else
		{
			return	false;
		}
	}	
	
	public void 	_pAddSendSize( int iSendSize )
	{
		_iSendSize += iSendSize;
	}
		
}

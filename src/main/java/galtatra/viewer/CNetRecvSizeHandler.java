/*
 * Tracks how far a receive has got. _pPrepareRecv sets the target and clears the counters, and
 * _pAddRecvSize adds the bytes read. _fCheckRecvDone reports true once the total reaches or passes
 * the target, so a target of zero is done at once.
 */
package galtatra.viewer;

public class CNetRecvSizeHandler 
{
	public int				_iRecvNeedSize;
	public int				_iRecvSize;
	public int				_iTempRecvSize;
	
	public 		CNetRecvSizeHandler()
	{
		_iRecvNeedSize = 0;
		_iRecvSize		 = 0;
		_iTempRecvSize	 = 0;
	}

	public void 	_pPrepareRecv( int iRecvNeedSize )
	{
		_iTempRecvSize = 0;
		_iRecvSize		 = 0;
		_iRecvNeedSize = iRecvNeedSize;
	}
	
	public boolean 	_fCheckRecvDone( )
	{
		if( _iRecvNeedSize <= _iRecvSize  )
		{
			return	true;
		}
		else
		{
			return	false;
		}
	}	
	
	public void 	_pAddRecvSize( int iRecvSize )
	{
		_iRecvSize += iRecvSize;
	}
		
}

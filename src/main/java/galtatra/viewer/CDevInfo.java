/*
 * A settings record for one device session. It holds the address, port and login, a selected date,
 * time and channel, FTP server details with a passive-mode flag, and local backup file names. The
 * constructor sets strings to null and numbers to zero, except the FTP port, which starts at 21.
 */
package galtatra.viewer;

public class CDevInfo 
{
	String	_strDevAddr;
	int			_iPort;

	String	_strUserId;
	String	_strUserPass;
	
	int			_iYear;	 
	int			_iMonth;
	int			_iDay; 
	int			_iTime; 	
	int			_iCh;
	
	int			_iPortFtp;
	String	_strFtpAddr;
	String	_strFtpId;
	String	_strFtpPass;
	boolean  _bPassive;
	
	String _strLocalBakFileName;
	String _strBakFileFullPath;

		
	public CDevInfo()
	{
		_strDevAddr		= null;
		_iPort				= 0;
		
		_strUserId 		= null;
		_strUserPass 	= null;
		
		_iYear 				= 0;
		_iMonth 			= 0;
		_iDay 				= 0;
		_iTime 				= 0;
		
		_iCh 					= 0;
		
		_iPortFtp			= 21; 	// control 21, data 20
		_strFtpAddr		= null;
		_strFtpId			= null;
		_strFtpPass		= null;
		_bPassive = false;

		_strLocalBakFileName =  null;		
		_strBakFileFullPath = null;
	}
}

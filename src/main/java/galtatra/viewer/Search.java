/*
 * Lets the user pick a recorded DVR time to play back, browse which days, hours and minutes hold
 * recordings, or download one recorded hour over FTP. onCreate registers the activity with
 * AnViewer.viewer, lists the hour entries kept in AnViewer.client_wh, and asks the device for
 * calendar data through GetCalData; SetCalData turns a reply into per-slot counts that SetList
 * shows as rows. The play and search paths build a time from the pickers, send it with
 * pkt_id_saved_start, return it in the result intent and finish. A long press starts a download:
 * _pMakeFtpBakInfo fills the device info, dialog 1 runs a ProgressThread, and that thread reports
 * status bundles to handlerProgress on the UI thread. The list fields, the browse position (year,
 * month, day, hour, m_Level) and the progress dialog and thread are shared by all these paths.
 */
package galtatra.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageCollector;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import galtatra.viewer.eliteview.I_SearchCmd;
import galtatra.viewer.eliteview.I_SearchListen;

public class Search extends Activity implements I_SearchListen
{
	/**
	 * Filled from a string resource in onCreate; the value "wh" selects both the packet layout and
	 * the packet type used by GetCalData.
	 */
	static String model_type = "";
	 /**
	  * Returns the shared request-time object that onCreate seeds from the first hour entry and
	  * the time-picker listener then edits.
	  */
	 public CBtncPlayBackReqTimeInfo _fGetPlayBackReqTime()
	    {
	    	return _cPlayBackReqTime;
	    }
	    /**
	     * Copies date and hour from the entry, takes minute and second from the arguments, and
	     * pads with spaces rather than zeros. For example, 2011, 8, 10, 9, 0, 0 gives "2011- 8-10
	     * 9: 0: 0".
	     */
	    public void _pFillPlayBackReqTime(CBtncVttTimeInfo pVttInfo, CBtncPlayBackReqTimeInfo pReqInfo, byte startMinute, byte startSecond )
	    {
	    	pReqInfo._iYear = pVttInfo._iYear;
	    	pReqInfo._bMonth = pVttInfo._bMonth;
	    	pReqInfo._bDay = pVttInfo._bDay;
	    	pReqInfo._bHour = pVttInfo._bHour;
	    	pReqInfo._bMin = startMinute;
	    	pReqInfo._bSec = startSecond;
	    	
	    	pReqInfo._sReqTime = String.format("%4d-%2d-%2d %2d:%2d:%2d", pReqInfo._iYear, pReqInfo._bMonth, pReqInfo._bDay, pReqInfo._bHour, pReqInfo._bMin, pReqInfo._bSec);
	    }
	    
	    public void _pMakeFtpBakInfo(CDevInfo pDevInfo, CBtncVttTimeInfo pVttInfo)
	    {
	    	// The backup download uses the device address and the FTP account of the settings
	    	// ("ftpId" / "ftpPass", the DVR's root / 1 unless set) in active mode.
	    	SharedPreferences userData = getSharedPreferences("UserData", MODE_PRIVATE);
	    	// The FTP host is the same address used for the device connection.
	    	pDevInfo._strFtpAddr = pDevInfo._strDevAddr;
	    	pDevInfo._iPortFtp = 4999;
	    	pDevInfo._strFtpId = userData.getString("ftpId", "root");
	    	pDevInfo._strFtpPass = userData.getString("ftpPass", "1");
	    	pDevInfo._bPassive = false;
	    	
	    	pDevInfo._iCh = pVttInfo._bCh;
	    	pDevInfo._iYear = pVttInfo._iYear;
	    	pDevInfo._iMonth = pVttInfo._bMonth;
	    	pDevInfo._iDay = pVttInfo._bDay;
	    	pDevInfo._iTime = pVttInfo._bHour;
	    	
	    	// Remote path and local file name are both built from date, hour and channel. For
	    	// example, 2011-08-10 hour 9 channel 3 gives "201108/1009/V_03.dat" on the device and
	    	// "Bak_20110810_09_V_03.dat" locally.
	    	pDevInfo._strBakFileFullPath = String.format( "%04d%02d/%02d%02d/V_%02d.dat",pDevInfo._iYear, pDevInfo._iMonth, pDevInfo._iDay, pDevInfo._iTime, pDevInfo._iCh );
	    	pDevInfo._strLocalBakFileName = String.format("Bak_%04d%02d%02d_%02d_V_%02d.dat", pDevInfo._iYear, pDevInfo._iMonth, pDevInfo._iDay,  pDevInfo._iTime, pDevInfo._iCh );
	    }
	/**
	 * Browse depth: 0 lists the days of a month, 1 the hours of a day, and 2 or more the minutes
	 * of an hour, matching SetDateView and SetList.
	 */
	int m_Level = 0;
    /**
     * One count per slot, filled by SetCalData. A nonzero count makes SetList add a row; m_Day[0]
     * stands for day 1.
     */
    int m_Day[] = new int [31];
    int m_Hour[] = new int[24];
    int m_Min[] = new int [60];
    /**
     * Browse position until SetFromTo or the date picker replaces year and month; month is 1-based
     * here.
     */
    int year = 2011, month = 8, day = 10, hour = 10, min = 10;
    /**
     * items backs the adapter directly; values records, for each row SetList adds, the index of
     * the slot it came from.
     */
    ArrayList<String> items;
    ArrayList<Integer> values;
    ArrayAdapter<String> adapter;
    I_SearchCmd inter_cmd;
    ProgressBar pb;
    
    CBtncPlayBackReqTimeInfo _cPlayBackReqTime = new CBtncPlayBackReqTimeInfo();
    boolean _bTimeSet = false;
    /**
     * Writes only hour and minute into the shared request time, so year, month and day stay as
     * onCreate seeded them. It then hands the zero-padded string back as the activity result and
     * closes.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute)
        {
            CBtncPlayBackReqTimeInfo pPlayBackReqTime = _fGetPlayBackReqTime();
            pPlayBackReqTime._bHour = (byte)hourOfDay;
            pPlayBackReqTime._bMin = (byte)minute;
            
            _pMakeSearchReqTimeString(_fGetPlayBackReqTime());
            
            Log.d("TEST", "TimePickerDialog OnTimeSetListener");
            _bTimeSet = true;
            
            Intent p = new Intent();
            String strTime = _fGetPlayBackReqTime()._sReqTime;
            p.putExtra("SearchTimeInfo", strTime);
            setResult( RESULT_OK, p );
            
            finish();
        }
    };
    DatePickerDialog.OnDateSetListener date_set_listener = new DatePickerDialog.OnDateSetListener()
    {

        // The picker's month is 0-based, hence the +1. The view returns to the day level and
        // calendar data for the new month is requested.
        public void onDateSet(DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth)
        {
            year = pickedYear;
            month = monthOfYear + 1;
            
            m_Level = 0;
            SetDateView(0);
            GetCalData(0);
        }

    };
    DialogInterface.OnClickListener btn_listener = new DialogInterface.OnClickListener()
    {

        public void onClick(DialogInterface arg0, int arg1)
        {
        }

    };
    
    /**
     * The dialog is created once, in onCreateDialog(1); a new thread is started for each download.
     */
    public ProgressDialog _cProgressDlg = null;
    public ProgressThread _cProgressTh = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        
        setContentView(R.layout.search_anx);

        values = new ArrayList<Integer>();
        items = new ArrayList<String>();
      
        // Because the adapter wraps items itself, code elsewhere edits items and then calls
        // notifyDataSetChanged instead of building a new adapter.
        adapter = new ArrayAdapter<String>(this, R.layout.my_list_view, items);

        ListView lv = (ListView) findViewById(R.id.search_listView2);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE );
        
        model_type = getString(R.string.model_type);
        Log.d("pb", model_type);
        
        // The static reference is what the alert dialogs built in this class use as their context.
        AnViewer.Search = this;
        AnViewer.viewer.AddSearchListener(this);
        inter_cmd = AnViewer.viewer;

        byte f[] = new byte[6];
        byte t[] = new byte[6];
        inter_cmd.pkt_id_saved_first(f, t);
        // The DVR time is passed as both ends, so year and month become the DVR's current month
        // and a day-level calendar request goes out immediately.
        SetFromTo(AnViewer.client_wh.m_dvr_time, AnViewer.client_wh.m_dvr_time);
        
        TextView tv = (TextView)findViewById(R.id.search_FromTo);
        // The range text that SetFromTo and _pSetFromTo write stays hidden.
        tv.setVisibility(View.GONE);
        
        Button btn = (Button)findViewById(R.id.search_buttonSearch);
        btn.setOnClickListener(new Button.OnClickListener()
        {
			
			@Override
			public void onClick(View v) {
				// 0xffffff is the sentinel that makes _pShowTimeSearch start from the device clock
				// instead of a list entry.
				_pShowTimeSearch( 0xffffff );
			}
		});
        
       // GetCalData, reached through SetFromTo above, has already cleared items, so these rows are
       // the only ones until a calendar reply replaces them through SetCalData.
       ArrayList<CBtncVttTimeInfo> pTimeInfo = AnViewer.client_wh._fGetBtncVttTimeInfo();
        if( pTimeInfo.isEmpty() == false )
        {
        	if( _fFillSearchTimeList( pTimeInfo, items ) )
        	{
        		adapter.notifyDataSetChanged();
        	}
        }
        
        _pSetDateView(pTimeInfo);
        _pSetFromTo(pTimeInfo);
             
        // The request time starts at minute 0, second 0 of the first recorded hour.
        if( pTimeInfo.isEmpty() == false )
        {
        	CBtncPlayBackReqTimeInfo pPlayBackReqTimeInfo = _fGetPlayBackReqTime();
        	CBtncVttTimeInfo pInfo = pTimeInfo.get(0);
        	_pFillPlayBackReqTime( pInfo, pPlayBackReqTimeInfo, (byte)0, (byte)0);
        }
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3)
            {
                Log.d("SEARCH", "Item Index = " + ((ListView)findViewById(R.id.search_listView2)).getCheckedItemPosition() );
            }
        });
        // A long press checks the row and then asks for confirmation; the download starts only
        // from the Yes button.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
        	@Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view == null )
                {
                    return false;
                }
                
                if (position == -1)
                {
                    return false;
                }
                
                ListView lv = (ListView)findViewById(R.id.search_listView2);
                lv.setItemChecked(position, true);
                
                int index = lv.getCheckedItemPosition();
                if( index == -1 )
                	return false;
                
                AlertDialog.Builder dlg = new AlertDialog.Builder( AnViewer.Search );
                dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                	public void onClick(DialogInterface dialog, int which)
                	{
                		ListView lstItem = (ListView)findViewById(R.id.search_listView2);
                        
                		int index = lstItem.getCheckedItemPosition();
                		
                		if( index != -1 )
                		{
                			//Request Bak File !!!
                			CBtncVttTimeInfo pVttTimeInfo = _fGetVttTimeInfo(index);
                			CDevInfo pDevInfo = AnViewer.client_wh._fGetDevInfo();
                			_pMakeFtpBakInfo( pDevInfo, pVttTimeInfo);
                			// showDialog creates the dialog through onCreateDialog only the first
                			// time, and onCreateDialog starts the first thread itself. Later
                			// downloads reuse the cached dialog, so the progress must be reset and
                			// a new thread started here.
                			if( _cProgressDlg == null )
                				showDialog(1);
                			else
                			{
                				_cProgressDlg.setProgress(0);
                				_cProgressTh = new ProgressThread(handlerProgress);
                				_cProgressTh.start();
                				showDialog(1);
                			}
                			
                			
                			dialog.dismiss();
                		}
                		
                	}
                });
                
                dlg.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                dlg.setMessage( "Do you want to download Recorded DATA file ? " );
                dlg.show();
                
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        
        TextView tvDateView = (TextView)findViewById(R.id.search_dateView);
        tvDateView.setOnClickListener( new TextView.OnClickListener()
        {
        	
 			@Override
 			public void onClick(View v) {
 				// Going up from the header only redraws from the counts already held, without a
 				// new device request; the up button does send one.
 				if( m_Level > 0 )
                {
                	m_Level--;
                	SetList(m_Level);
                }
 				
 			}
 		});
    }
    
    /**
     * Only the empty case is handled; a non-empty list leaves the text as GetCalData and
     * SetDateView set it.
     */
    void _pSetDateView( ArrayList<CBtncVttTimeInfo> pTimeInfo )
    {
    	if( pTimeInfo.isEmpty() )
    	{
    		TextView tv = (TextView)findViewById(R.id.search_dateView);
    		tv.setText("NO DATA");
    	}
    }
    void _pSetFromTo(ArrayList<CBtncVttTimeInfo> pTimeInfo)
    {
    	if( pTimeInfo.isEmpty() )
    	{
    		TextView tv = (TextView)findViewById(R.id.search_FromTo);
    		tv.setText("(FROM - TO)");
    	}
    	else
    	{
    		String strFrom;
        	CBtncVttTimeInfo pfrom = pTimeInfo.get(0);
        	// Entries cover whole hours, so minutes and seconds are shown as zero.
        	strFrom = "" + pfrom._iYear + "/" + pfrom._bMonth + "/" + pfrom._bDay + "-" + pfrom._bHour + ":00:00";
        	
        	String strTo;
        	CBtncVttTimeInfo pto = pTimeInfo.get(pTimeInfo.size() - 1);
        	strTo = "" + pto._iYear + "/" + pto._bMonth + "/" + pto._bDay + "-" + pto._bHour + ":00:00";
        	
        	String strFromTo = "(" + strFrom + " - " + strTo + ")";
        	TextView tvFromTo = (TextView)findViewById(R.id.search_FromTo);
        	tvFromTo.setText( strFromTo );
    	}
    }
    
    MyClientWh _fGetClientWh()
    {
    	return AnViewer.client_wh;
    }
    
    /**
     * The index refers to the client_wh list itself, and ArrayList.get throws for an index outside
     * it.
     */
    CBtncVttTimeInfo _fGetVttTimeInfo(int index)
    {
    	MyClientWh cClientWh = _fGetClientWh();
    	ArrayList<CBtncVttTimeInfo> pArrayVttTimeInfo = cClientWh._fGetBtncVttTimeInfo();
    	CBtncVttTimeInfo pVttInfo = pArrayVttTimeInfo.get(index);
    	return pVttInfo;
    }
    
    /**
     * Appends one row per non-null entry without clearing items first. The return value is true in
     * every case.
     */
    boolean _fFillSearchTimeList(ArrayList<CBtncVttTimeInfo> pArrayVttTimeInfo, ArrayList<String> items )
    {
    	CBtncVttTimeInfo pVttInfo;
    	
    	for( int i=0; i < pArrayVttTimeInfo.size(); i++ )
    	{
    		pVttInfo = pArrayVttTimeInfo.get(i);
    		
    		if( pVttInfo != null  )
    		{
    			items.add( "CH: " + pVttInfo._bCh + "    Time: " + pVttInfo._iYear + "/" + pVttInfo._bMonth + "/" + pVttInfo._bDay + "-" + pVttInfo._bHour + ":00:00");
    		}
    	}
    	
    	return true;
    }

    /**
     * Level 2 pads the hour, so hour 9 shows as "09h". A level outside 0 to 2 leaves the text
     * unchanged.
     */
    void SetDateView(int level)
    {
        TextView tv = (TextView) findViewById(R.id.search_dateView);
        switch (level)
        {
            case 0:
                tv.setText(year + " / " + month);
                break;
            case 1:
                tv.setText(year + " / " + month + " / " + day);
                break;
            case 2:
                DecimalFormat df = new DecimalFormat("00");
                tv.setText(year + " / " + month + " / " + day + " - " + df.format(hour) + "h");
                break;
        }
    }

    /**
     * Rebuilds the rows from the count array of the given level, skipping zero counts. Day rows
     * add 1 to the index; hour and minute rows are zero-padded with an "h" or "m" suffix. For
     * example, at level 1 with m_Hour[9] nonzero, the row reads "> 2011 / 8 / 10 - 09h" and values
     * receives 9.
     */
    void SetList(int level)
    {
        SetDateView(level);
        int[] pVal = null;
        String date = year + " / " + month + " / ";
        int idx = 0;
        switch (level)
        {
            case 0:
                pVal = m_Day;
                idx = 1;
                break;
            case 1:
                pVal = m_Hour;

                date += day + " - ";
                break;
            default:
                DecimalFormat df = new DecimalFormat("00");
                pVal = m_Min;
                date += day + " - " + df.format(hour) + "h : ";
                break;
        }
        values.clear();
        items.clear();
        for (int i = 0; i < pVal.length; ++i)
        {
            if (pVal[i] != 0)
            {
                String re_str;
                if (level > 0)
                {
                    DecimalFormat df = new DecimalFormat("00");
                    re_str = "" + df.format(i + idx);
                }
                else
                    re_str = "" + (i + idx);
                if(level == 1)
                    re_str += "h";
                else if(level == 2)
                	re_str += "m";
                items.add("> " + date + re_str);
                
                values.add(i);
            }
        }
        ListView lv = (ListView) findViewById(R.id.search_listView2);
        lv.setAdapter(adapter);
        
        // The first row is checked even when the list came out empty.
        lv.setItemChecked(0, true);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Zero-padded form, for example "2011-08-10 09:05:00".
     */
    public void _pMakeSearchReqTimeString( CBtncPlayBackReqTimeInfo pInfo )
    {
    	pInfo._sReqTime = String.format( "%04d-%02d-%02d %02d:%02d:%02d", pInfo._iYear, pInfo._bMonth, pInfo._bDay, pInfo._bHour, pInfo._bMin, pInfo._bSec );
    }
    
    /**
     * Clears the visible rows before sending, so old rows do not linger while the reply is
     * pending. The request is 32 bytes with the year split into century and remainder, so 2011
     * becomes 20 and 11.
     */
    void GetCalData(int level)
    {
        values.clear();
        items.clear();
        
        adapter.notifyDataSetChanged();
        
        byte data[] = new byte[32];
        if(model_type.equals("wh"))
        {
        	data[0] = 0;
        	data[1] = 0;
        	// The "wh" layout takes its level from m_Level, not from the parameter.
        	data[2] = (byte) (m_Level+1);
        	data[3] = (byte)(year/100) ;
        	data[4] = (byte)(year%100);
        	data[5] = (byte)month;
        	data[6] = (byte)day;
        	data[7] = (byte)hour;
        }
        else
        {
        	data[1] = (byte)(year/100) ;
        	data[2] = (byte)(year%100);
        	data[3] = (byte)month;
        	data[4] = (byte)day;
        	data[5] = (byte)hour;
        	// Other models encode the level in byte 0, offset by 1 for AnViewer.m_Model up to 10
        	// and by 4 above that.
        	if(AnViewer.m_Model <= 10)
        		data[0] = (byte)(level+1);
        	else
        		data[0] = (byte)(level+4);
        }
        if(model_type.equals("wh"))
        	AnViewer.SendPkt(AnViewer.NET_CALENDAR, data, 32);
        else
        	AnViewer.SendPkt(AnViewer.PT_SEARCH_CAL, data, 32);
        
    }
 
    /**
     * The reply length decides the level and the encoding. Lengths of 124, 96 and 240 carry four
     * bytes per day, hour or minute, which are summed into one count. Lengths of 31 and 24 carry
     * one byte per slot, and any other length is read as one byte per day.
     */
    public void SetCalData(byte[] data, int data_len)
    {
    	int[] pVal = null;
        boolean isList = true;
        int new_level = 0;
        switch(data_len)
        {
        case 96:
            pVal = m_Hour;
            new_level = 1;
            break;
        case 240:
            pVal = m_Min;
            new_level = 2;
                break;
        case 24:
            pVal = m_Hour;
            isList = false;
            new_level = 1;
            break;
        case 124:
            pVal = m_Day;
            new_level = 0;
            break;
        case 31:
            pVal = m_Day;
            isList = false;
            new_level = 0;
            break;
        default:
            pVal = m_Day;
            isList = false;
            new_level = 0;
            break;
        }
        if(isList)
        {
        	// The count is limited by the stated length, the real array length and the slot count.
        	// For example, data_len 96 with a 64-byte array fills only 16 hours.
        	int len = Math.min(Math.min(data_len, data.length) / 4, pVal.length);
            for(int i = 0; i < len; ++i)
                pVal[i] = data[i*4]+data[i*4+1]+data[i*4+2]+data[i*4+3];
        }
        else
        {
            int len = Math.min(Math.min(data_len, data.length), pVal.length);
            for(int i = 0; i < len; ++i)
                pVal[i] = data[i];
        }
        
        pb.setVisibility(View.GONE);
        // The level shown follows the reply's length, not the level that was requested.
        m_Level = new_level;
        SetList(new_level);
    }
    
    /**
     * Same zero-padded format as _pMakeSearchReqTimeString, but the string is also returned.
     */
    public String _fMakeTimeString(CBtncPlayBackReqTimeInfo pInfo)
    {
    	pInfo._sReqTime = String.format( "%04d-%02d-%02d %02d:%02d:%02d", pInfo._iYear, pInfo._bMonth, pInfo._bDay, pInfo._bHour, pInfo._bMin, pInfo._bSec );
    	return pInfo._sReqTime;
    }
    
    public void _pShowTimeSearch(int index)
    {
    	    CBtncVttTimeInfo pInfo = new CBtncVttTimeInfo();
    		CBtncPlayBackReqTimeInfo pReqInfo = new CBtncPlayBackReqTimeInfo();
    		
    		// These first values are replaced by the date and time pickers below, so the request
    		// finally uses the pickers' selection.
    		if( index == 0xffffff )
    		{
    			Calendar cal = Calendar.getInstance();
    			pReqInfo._iYear = cal.get(Calendar.YEAR);
    			pReqInfo._bMonth = (byte)cal.get(Calendar.MONTH);
    			pReqInfo._bMonth++;
    			pReqInfo._bDay = (byte)cal.get(Calendar.DAY_OF_MONTH);
    			pReqInfo._bHour = (byte)cal.get(Calendar.HOUR_OF_DAY);
    			pReqInfo._bMin = (byte)cal.get(Calendar.MINUTE);
    			pReqInfo._bSec = (byte)cal.get(Calendar.SECOND);
    			
    		}
    		else
    		{
    			_pCpyVttTimeInfo( _fGetVttTimeInfo(index), pInfo );
        		pReqInfo._iYear = pInfo._iYear;
        		pReqInfo._bMonth = pInfo._bMonth;
        		pReqInfo._bDay = pInfo._bDay;
        		pReqInfo._bHour = pInfo._bHour;
    			pReqInfo._bMin = 0;
    			pReqInfo._bSec = 0;
    		}
    		
    		DatePicker pDate = (DatePicker)findViewById(R.id.datePicker1);
    		TextView pTimeText = (TextView)findViewById(R.id.time_select);
    		
    		pReqInfo._iYear = pDate.getYear();
    		pReqInfo._bMonth = (byte)pDate.getMonth();
    		pReqInfo._bMonth++;
    		pReqInfo._bDay = (byte)pDate.getDayOfMonth();
    		TimePicker pTimePicker = (TimePicker)findViewById(R.id.timePicker1);
    		// getCurrentHour is 0 to 23 and getCurrentMinute 0 to 59, so masking to one byte keeps
    		// the whole value.
    		pReqInfo._bHour = (byte)(pTimePicker.getCurrentHour() & 0x000000ff);
			pReqInfo._bMin = (byte)(pTimePicker.getCurrentMinute() & 0x000000ff);
			pReqInfo._bSec = 0;
			
			// _pSetTimeTextView has an empty body; what lasts from this line is _fMakeTimeString
			// writing pReqInfo._sReqTime, which is the value put into the result below.
			_pSetTimeTextView(pTimeText,_fMakeTimeString(pReqInfo));
			// This formats the shared request time, not pReqInfo.
			_pMakeSearchReqTimeString(_fGetPlayBackReqTime());
        
    		// The year is sent as an offset from 2000, so 2011 becomes 11.
    		byte[] aData = {
        			 /*First Search*/
        			(byte)( pReqInfo._iYear-2000 & 0x000000ff ),(byte)( pReqInfo._bMonth & 0x000000ff )
    				,(byte)( pReqInfo._bDay & 0x000000ff ),(byte)( pReqInfo._bHour & 0x000000ff )
    				,(byte)( pReqInfo._bMin  & 0x000000ff ),(byte)( pReqInfo._bSec  & 0x000000ff  )
        	};
    		Log.d("TEST", "year : " + pReqInfo._iYear + "month : " + pReqInfo._bMonth + " day : " + pReqInfo._bDay);
        	inter_cmd.pkt_id_saved_start(aData);
			
        	_bTimeSet = true;
        	
        	AnViewer.viewer.setString("연결중입니다.", 3);
        	Intent p = new Intent();
        	// Passes the launching intent's "data" extra back unchanged, together with a search
        	// marker and the chosen time.
        	p.putExtra("data", getIntent().getExtras().getString("data") );
        	p.putExtra("isSearch", 1);
        	String strTime = pReqInfo._sReqTime;
        	p.putExtra("SearchTimeInfo", strTime );
        	
        	p.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	setResult(RESULT_OK, p);
        	finish();
    }
    
    /**
     * The DVR mode and active flag are set only when a row is checked; with nothing checked the
     * click does nothing.
     */
    public void search_buttonPlayClick(View v)
    {
        Log.d("TEST", "search_buttonPlayClick");
        ListView lst = (ListView)findViewById(R.id.search_listView2);
        int index = lst.getCheckedItemPosition();
        if( index != -1 )
        {
	        AnViewer.viewer.SetDvrMode(1);
	        AnViewer.viewer.SetActive(1);
	        _pShowTimeSearch(index);
        }
    }
    
    /**
     * Copies date, hour and _lHourVTT; the channel is not copied.
     */
    public void _pCpyVttTimeInfo( CBtncVttTimeInfo pSrc, CBtncVttTimeInfo pDst )
    {
    	pDst._iYear = pSrc._iYear;
    	pDst._bMonth = pSrc._bMonth;
    	pDst._bDay = pSrc._bDay;
    	pDst._bHour = pSrc._bHour;
    	pDst._lHourVTT = pSrc._lHourVTT;    
    }
    
    public void SettingClick(View v)
    {
        Intent i = new Intent(this, Setting.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void LiveButtonClick(View v)
    {
    	Intent p = new Intent(this, AnViewer.class);
        p.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 are used here, while onActivityResult reacts only to code 0, and
        // there it only logs.
        startActivityForResult(p, 1);
    }

    public void ListButtonClick(View v)
    {
    	Intent p = new Intent(this, SiteList.class);
        p.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(p, 2);
        
    }
    
    public void search_buttonSearchClick(View v)
    {
    	Log.d("TEST", "search_buttonSearchClick");
    }
    
    /**
     * Unlike tapping the date header, this asks the device again. SetCalData then sets the level
     * from the reply's length.
     */
    public void search_buttonUpClick(View v)
    {
        if(m_Level > 0)
        {
            m_Level--;
            GetCalData(m_Level);
        }
    }

    /**
     * Ends with RESULT_CANCELED and an empty intent, so the caller receives no time.
     */
    public void search_buttonCloseClick(View v)
    {
        if(!items.isEmpty())
            items.clear();
        
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Each array holds century, year in century, month, day, hour and minute. For example, {20,
     * 11, 8, 10, 9, 5} shows as "2011/8/10 09:05". The browse month is taken from "to", and the
     * day level is requested; with either array null, no request is sent and the current month is
     * used instead.
     */
    public void SetFromTo(byte[] from, byte[] to)
    {
        if(from != null && to != null)
        {
        	
            String f = "" + (100 * from[0] + from[1]) + "/" + from[2] + "/" + from[3] + " " + new DecimalFormat("00").format(from[4]) + ":"+ new DecimalFormat("00").format(from[5]);
            String t = "" + (100 * to[0] + to[1]) + "/" + to[2] + "/" + to[3] + " " + new DecimalFormat("00").format(to[4]) + ":"+ new DecimalFormat("00").format(to[5]);
            String re = "("+f+" - "+t+")";
            
            TextView tv = (TextView)findViewById(R.id.search_FromTo);
            tv.setText(re);
            int l_year = 100 * to[0] + to[1];
            int l_month = to[2];
            year = l_year;
            month = l_month;
            SetDateView(0);
            GetCalData(0);
        }
        else
        {
            TextView tv = (TextView)findViewById(R.id.search_FromTo);
            tv.setText("NO DATA");
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH)+1;
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(requestCode == 0)
        {
            Log.d("PLAY", "result");
            Log.d("PLAY", "result2");
        }
    }

	/**
	 * Search callbacks from the viewer are only logged.
	 */
	@Override
	public void SearchListener(int cmd, byte[] data, int data_len)
	{
		Log.d("TEST", "Search.java SearchListener");
	}
	
	/**
	 * Only id 1 builds a dialog: a non-cancelable horizontal progress dialog, with the first
	 * download thread started alongside it.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		default:
			dialog = null;
			break;

		case 1:
			_cProgressDlg = new ProgressDialog(this);
			_cProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_cProgressDlg.setMessage("Downloading...");
			_cProgressDlg.setCancelable(false);
			
			_cProgressDlg.setButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	// The stop flag is set before quitting the connection; the thread's wait loop
                	// ends only through the state change below. The quit is a network call, so it
                	// runs off the UI thread.
                	_cProgressTh._pSetStopdownload(true);
                	dismissDialog(1);
                	_cProgressTh.setState(ProgressThread.STATE_DONE);
                	
                	// Copied to a final local so the anonymous thread can use it, and so a later
                	// replacement of _cProgressTh does not change which client gets quit.
                	final FTPClient ftp = _cProgressTh._cFTP;
                	new Thread() {
                		public void run() {
					try {
						ftp.quit();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (FTPException e) {
						e.printStackTrace();
					}
                		}
                	}.start();
                }
            });
			
			_cProgressTh = new ProgressThread(handlerProgress);
			_cProgressTh.start();
			dialog = _cProgressDlg;
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs on the download thread, so it passes progress to the UI handler instead of touching the
	 * dialog. The count is stored as the total received; for example, 512000 of 1024000 bytes
	 * gives 50.
	 */
	private class MyProgressMonitor  implements FTPProgressMonitor
	{
		  public MyProgressMonitor(){}
		  
		  public void bytesTransferred(long count)
		  {
			  _cProgressTh._lTotalDownSize = count;
			  int downStatus = (int)((_cProgressTh._lTotalDownSize*100) / _cProgressTh._lDownFileSize);
			  
			  Log.d("Data Recv", "Recv Bytes = " + count + " Total Recv Bytes = " + _cProgressTh._lTotalDownSize + " FileSize = " + _cProgressTh._lDownFileSize + " Perscent = " + downStatus);
			  
			  Message downSt = _cProgressTh.mHandler.obtainMessage();
			  Bundle b = new Bundle();
			  b.putInt("status", 2);
			  b.putInt("downstatus", downStatus);
			  downSt.setData(b);
			  _cProgressTh.mHandler.sendMessage(downSt);
		  }
	}
	
	/**
	 * run() performs one blocking download and, on success, idles in 100 ms steps until
	 * setState(STATE_DONE) is called from the handler or from Cancel. A failed download returns at
	 * once.
	 */
	private class ProgressThread extends Thread
	{
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

		Handler mHandler;
		int mState;
		FTPClient _cFTP = null;
		
		long _lDownFileSize = 0;
		long _lTotalDownSize = 0L;
		boolean _bStopdownload = false;

		ProgressThread(Handler h)
		{
			mHandler = h;
		}
		
		public void _pSetStopdownload( boolean bStop )
		{
			_bStopdownload = bStop;
		}
		
		public boolean _fGetStopDownload()
		{
			return _bStopdownload;
		}
		
		public void run()
		{
			mState = STATE_RUNNING;
			
			CDevInfo pDevInfo = AnViewer.client_wh._fGetDevInfo();
			if( _fStartDownload( pDevInfo._strFtpAddr, pDevInfo._iPortFtp, pDevInfo._strFtpId, pDevInfo._strFtpPass, pDevInfo._strBakFileFullPath ) == false )
				return;

			while (mState == STATE_RUNNING)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) { }
			}
		}
		
		public void setState(int state)
		{
			mState = state;
		}
		
		/**
		 * Reports its stages to the handler as status codes: 0 before connect, 1 before login, 2
		 * for progress from the monitor, 5 on completion and 3 on failure. It returns true only
		 * after the transfer and quit both succeed.
		 */
		public boolean _fStartDownload( String strAddr, int iPortFtp, String strFtpId, String strFtpPass, String strFileName )
		{
			_cFTP = new FTPClient();
			_pSetStopdownload(false);
		
			try
			{
				//Strict Mode 오류에 대한 예외처리를 한다.
				if( Build.VERSION.SDK_INT > 9 )
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				Message status = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("status", 0);
				status.setData(b);
				mHandler.sendMessage(status);
				
				_cFTP.setRemoteHost( strAddr );
				_cFTP.setRemotePort( iPortFtp );
				
				FTPMessageCollector listener = new FTPMessageCollector();
				MyProgressMonitor monitor = new MyProgressMonitor();
				_cFTP.setMessageListener(listener); // LOGGING 하기 위해서
				_cFTP.setProgressMonitor(monitor);
				_cFTP.connect();
				
				Message login = mHandler.obtainMessage();
				Bundle bLogin = new Bundle();
				bLogin.putInt("status", 1);
				login.setData(bLogin);
				mHandler.sendMessage(login);
				
				_cFTP.login( strFtpId, strFtpPass );
				_cFTP.setConnectMode( FTPConnectMode.ACTIVE);
				// The backup file is binary, so it is fetched in binary mode.
				_cFTP.setType( FTPTransferType.BINARY );
				CDevInfo pDevInfo = AnViewer.client_wh._fGetDevInfo();
				// The file goes to Downloads/Pocketviewer on external storage, and each missing
				// directory is created first.
				String strDirFullPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
				File f = new File( strDirFullPath );
				if( f.isDirectory() == false )
					f.mkdirs();
				
				strDirFullPath += "/";
				strDirFullPath += "Pocketviewer";
				f = new File( strDirFullPath );
				if( f.isDirectory() == false )
					f.mkdirs();

				strDirFullPath += "/";
				strDirFullPath += pDevInfo._strLocalBakFileName;
				
				// The remote size is read first so the monitor has a denominator for its
				// percentage, and the running total is reset for this transfer.
				_lDownFileSize = _cFTP.size(strFileName);
				_lTotalDownSize = 0;
				
				_cFTP.get(strDirFullPath, strFileName);
				_cFTP.quit();
				Message cancel = mHandler.obtainMessage();
				Bundle bC = new Bundle();
				bC.putInt("status", 5);
				bC.putInt("downstatus", 100);
				cancel.setData(bC);
				mHandler.sendMessage(cancel);
				return true;
			}
			catch (Exception e)
			{
				// On any failure the connection is dropped with quitImmediately and status 3 is
				// sent. If that step throws as well, a normal quit is tried and status 3 is sent
				// anyway.
				e.printStackTrace();

				{
					try
					{
						_cFTP.quitImmediately();
						
						Message error = mHandler.obtainMessage();
						Bundle bErr = new Bundle();
						bErr.putInt("status", 3);
						error.setData(bErr);
						mHandler.sendMessage(error);
						
						dismissDialog(1);
						
					} catch (Exception ex)
					{
						ex.printStackTrace();
						
						try {
							_cFTP.quit();
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (FTPException e1) {
							e1.printStackTrace();
						}
						
						Message downError = mHandler.obtainMessage();
						Bundle bError = new Bundle();
						bError.putInt("status", 3);
						downError.setData(bError);
						mHandler.sendMessage(downError);
						
						dismissDialog(1);
					}
				}
			}
			
			return false;
		}

	}
	
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * and it updates the dialog on that thread. A "total" key of 100 or more is treated as
	 * completion; otherwise the "status" code selects the update.
	 */
	final Handler handlerProgress = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle bData  = msg.getData();
			
			if( bData.containsKey("total") )
			{
				int total = bData.getInt("total");
				
				_cProgressDlg.setProgress(total);
				
				if (total >= 100)
				{
					// dismiss or close dialog
					
					dismissDialog(1);
					_cProgressTh.setState(ProgressThread.STATE_DONE);

					{
						AlertDialog.Builder dlg2 = new AlertDialog.Builder( AnViewer.Search );
						dlg2.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});

						dlg2.setMessage( "Download complete." );
						dlg2.show();
					}
					
				}
			}

			else if( bData.containsKey("status") )
			{
			    //get status
				int actival = bData.getInt("status");

			    switch (actival)
			    {
			    case 0:
			    	_cProgressDlg.setTitle("Connect Request !");
			    	
			    	break;
			    case 1:
			    	_cProgressDlg.setTitle("Login Request !");
			    	
			    	break;
			    	
			    case 2:
			    {
			    	int downStatus = bData.getInt("downstatus");
					_cProgressDlg.setProgress(downStatus);
					_cProgressDlg.setTitle("Downloading " + downStatus + "%");
			    }
					break;
			    	
			    // An error closes the dialog and ends the thread's wait loop before the notice is
			    // shown.
			    case 3:
			    	_cProgressDlg.setTitle("Downloading was error, please retry !");
	
			    	dismissDialog(1);
					_cProgressTh.setState(ProgressThread.STATE_DONE);
	
					{
						AlertDialog.Builder dlg = new AlertDialog.Builder( AnViewer.Search );
						dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
	
						dlg.setMessage( "Download was stop." );
						dlg.show();
					}
			    
					break;
					
			    case 4:
			    	
			    	break;
			    	
			    // Completion also ends the wait loop and tells the user where the file was saved.
			    case 5:
			    	int downStatus = bData.getInt("downstatus");

			    	_cProgressDlg.setProgress(downStatus);
					_cProgressDlg.setTitle("Downloading " + downStatus + "%");
			    	
					dismissDialog(1);
					_cProgressTh.setState(ProgressThread.STATE_DONE);

					{
						AlertDialog.Builder dlg2 = new AlertDialog.Builder( AnViewer.Search );
						dlg2.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});

						dlg2.setMessage( "Download complete.--> [Device Storage/Download/Pocketviewer]" );
						dlg2.show();
					}
			    	break;
			    }
	
			}
			
			
		}
	};
	
	/**
	 * On any message, it posts a "Download complete." alert onto AnViewer.viewer's UI thread; the
	 * Runnable is run directly, not posted.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// process incoming messages here
			Runnable r = new Runnable()
			{
				public void run() {
					
					AnViewer.viewer.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        	AlertDialog.Builder dlg = new AlertDialog.Builder( AnViewer.Search );
	                        	dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
	                            {
	                                public void onClick(DialogInterface dialog, int which)
	                                {
	                                    dialog.dismiss();
	                                }
	                            });

	                            dlg.setMessage( "Download complete." );
	                            dlg.show();
	                        }
	                    });
	                }
			};
			r.run();
		}
	};
	
	/**
	 * Back behaves like the list button and opens the site list, instead of simply closing this
	 * screen.
	 */
	public void onBackPressed() 
	{
		
		ImageButton tvImageBack = (ImageButton)findViewById(R.id.imageButton3);
        ListButtonClick(tvImageBack);
	}

	void SetMainViewer(AnViewer view)
	{
	}

    public void _pSetTimeTextView( TextView p, String str )
    {
    }
}

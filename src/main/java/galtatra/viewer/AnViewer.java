/*
 * Runs the main viewer screen: it opens the site list, connects to the chosen recorder, decodes
 * incoming video frames and draws them into a single-channel or split view. onCreate builds the
 * views, an 8 kHz audio track and the parser and TCP-client singletons, posts rr to reconnect to a
 * saved site, and then opens SiteList. onActivityResult turns the returned site or search time
 * into a connection: live when no SearchTimeInfo comes back, playback when it does. Frames reach
 * showVideoFrame and go to the shared galtatra_decoder, whose listener calls draw_image, which
 * picks the view by m_SplitMode. m_MainMode (0, 1 or 2) is shared state that sets the layout in
 * ResizeAll and the teardown in SiteListButtonClick.
 */
package galtatra.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galtatra.viewer.eliteview.EliteServerParser;
import galtatra.viewer.eliteview.EliteTCPClient;
import galtatra.viewer.eliteview.I_EliteCommand;
import galtatra.viewer.eliteview.I_EliteVideoFrame;
import galtatra.viewer.eliteview.I_SearchCmd;
import galtatra.viewer.eliteview.I_SearchListen;
import galtatra.viewer.media.galtatra_decoder;

/**
 * Takes frames and saved-recording callbacks from the parser as I_EliteVideoFrame, forwards search
 * data as I_SearchCmd, and implements the gesture callbacks without consuming any event.
 */
public class AnViewer extends Activity implements GestureDetector.OnGestureListener,
   I_EliteVideoFrame, I_SearchCmd
{
   /**
    * Acquired in onCreate as a SCREEN_BRIGHT_WAKE_LOCK and released in onDestroy, so the screen
    * stays bright for the whole life of the activity.
    */
   protected PowerManager.WakeLock mWakeLock;

   static final String SENDER_ID = "YOUR_SENDER_ID";

   /** net명령*/
   static final byte NET_PTZ			= 0x41;
   static final byte NET_PLAY_CTRL		= 0x3F;
   static final byte NET_STREAM_CONFIG	= 0x42;
   static final byte NET_LIVE_AUDIO_CH	= 0x40;
   static final byte NET_LIVE_CH		= 0x4a;
   static final byte NET_GOP_DATA		= 0x1f;
   static final byte NET_CALENDAR		= 0x32;

   /** Packet Type*/
   static final byte PT_MODE			= 5;
   static final byte PT_PLAY			= 7;
   static final byte PT_SEARCH_CAL		= 0x2b;
   static final byte PT_SEARCH_TIME		= 0x0e;
   static final byte PT_PTZ				= 0x18;

   /**
    * Set by AddSearchListener and cleared by DelSearchListener; SearchListener forwards data only
    * while this is non-null, so search data that arrives with no listener is dropped.
    */
   I_SearchListen searchListener = null;

   /** 모드*/
   static final byte MODE_LIVE	= 0;
   static final byte MODE_PLAY	= 1;

   /** 재생 방향*/
   static final byte PLAY_DIR_FW	= 0;
   static final byte PLAY_DIR_BW	= 1;

   /** 재생속도*/
   static final byte PLAY_PLAY		= 30;

   static final byte PLAY_TIME		= 2;

   /**
    * Created in onCreate only when model_type is "wh"; some callers check model_type first, while
    * others, such as the Limit setup and the Connect calls, use it directly.
    */
   public static MyClientWh client_wh;
   /**
    * Points at the most recently created instance, so handlers and dialogs built outside the
    * activity's own methods can use it as their context.
    */
   static        AnViewer     viewer;

   static       int    m_Model;
   static       int    m_NtPal;
   static       String app_name		 = "";
   static       String model_type	 = "";
   static       String regId		 = "";
   /**
    * Updated on every orientation change; ResizeAll picks its layout from the real display
    * metrics, not from this flag.
    */
   static       boolean _bPORTRAIT	 = true;

   /**
    * The frame paths draw playback images only while PlayStop is 0, and they set Playing to 1 for
    * the length of each draw.
    */
   static       int    PlayStop		 = 1;
   static       int    Playing;

   ProgressBar m_ProgressBar;

   /** 연결 관련*/
   boolean m_connected		= false;
   /**
    * 1 means one channel is drawn by m_SingleView; every other value sends frames to m_SplitView.
    */
   int     m_SplitMode		= 4;

   /**
    * Starting value of the height that ResizeAll reserves in portrait, so with no playback bar the
    * video area gets deviceHeight + 1.
    */
   int     m_TopMargin		= -1;

   /** NVR모드 관련*/
   int 	m_ChNum			= 4;
   /**
    * 0, 1 or 2; set through SetMainMode and read by ResizeAll, QuickConnectClick and
    * SiteListButtonClick.
    */
   int 	m_MainMode		= 0;
   /**
    * MODE_LIVE or MODE_PLAY; ShowImage draws a packet only when the packet's mode byte (snd[34])
    * matches this value.
    */
   int 	m_DvrMode		= MODE_LIVE;
   /**
    * Frames are drawn only while this is 1; SetPlayActive overwrites it with its offset argument.
    */
   int		m_Active		= 1;
   /**
    * 0 means all channels are shown; any other value is a one-based channel number, which
    * ShowImage compares with the one-based channel in each packet.
    */
   int		m_CurCh			= 0;
   int		m_LastCh		= 0;

   /**
    * One bit per channel; 0xffff sets the low 16 bits. ShowImage clears a channel's bit when that
    * channel's marker byte arrives and draws the channel only after the bit is clear. Every change
    * of channel selection resets the mask, so each channel waits for its marker again.
    */
   long waiti = 0xffff;

   RelativeLayout _layoutPlayBackControl = null;

   /**
    * Connection-wait bar, driven only by ProgressHandler messages; it is shown on PROGRESS_START
    * and hidden on PROGRESS_END.
    */
   private ProgressBar connTimeBar;
   TextView ConnectMSG;
   TextView alter_text;
   TextView Apply_text;

   private static int progress;
   /**
    * Seconds counted since PROGRESS_START; while it is nonzero, the next frame in showVideoFrame
    * sends PROGRESS_END.
    */
   private int progressStatus = 0;
   private Handler handler = new Handler();
   /**
    * Built while the activity is constructed on the main thread, so Timer threads can post to it
    * and the bar is still updated on the UI thread.
    */
   private Handler progress_handler = new ProgressHandler();
   private final int PROGRESS_START = 1;
   private final int PROGRESS_END = 2;
   private final int PROGRESS_STAT = 3;
   
   /**
    * Number of one-second ticks before the wait bar ends by itself; it is also the bar's maximum.
    */
   private final int PROGRESS_TIME_LIMIT = 60;

   TextView real_time;
   Button Fast1,Fast2,Back,Back2,Pause,Play;

   int deviceWidth;
   int deviceHeight;
   int landscapeValid;
   LinearLayout playSettingBar;

   /**
    * Read from the "UserData" preferences with " " as the default, so substring(0,1) in onCreate
    * always has a character to read.
    */
   String userId = "";
   /**
    * True when userId has 13 characters and starts with '#'; such users get a blank remaining-time
    * label, and setString never checks their limit.
    */
   boolean macLogin = false;

   long Now;
   char[] dd;
   Date mDate;
   showThread show_thread;
   String[] str;
   float xAtDown;
   float xAtUp;

   /**
    * Only the Play and Pause flags are tested, as 0/1 guards that ignore repeated presses; both
    * buttons reset the other counters to 0.
    */
   int Button_Count_Fast = 0;
   int Button_Count_FastFast = 0;
   int Button_Count_Back = 0;
   int Button_Count_BackBack = 0;
   int Button_Count_Pause = 0;
   int Button_Count_Play = 0;
   /**
    * Records whether the Play ("play") or Pause ("pause") button was pressed last.
    */
   String PlayingButoons = "play";
   /**
    * Starts as "set"; it becomes "live" when a connection is started and "playing" when a search
    * is sent.
    */
   String mode = "set";

   // reconnects to the site last saved in AnViewer.autoConnect
   final Runnable rr = new Runnable()
   {
      @Override
      public void run() {
         Timer rTimer = new Timer();
         rTimer.schedule(new TimerTask()
         {
            @Override
            public void run() {
               // The saved site is used only if no connection was made during the one-second
               // delay, for example by the start intent or the site list.
               if(!m_connected) {
                  try {
                     // The saved line is SiteList's, separated by "@_@", with the host at field 1,
                     // port at 2, id at 3 and password at 4; any read or parse failure is
                     // swallowed and the reconnect is skipped.
                     FileInputStream fis = openFileInput("AnViewer.autoConnect");
                     FileReader fr = new FileReader(fis.getFD());
                     String line = new BufferedReader(fr).readLine();
                     fr.close();
                     fis.close();
                     String[] sinfo = line.split("@_@");
                     String host = sinfo[1];
                     String port = sinfo[2];
                     String id = sinfo[3];
                     String password = sinfo[4];
                     mode = "live";
                     SetMainMode(1);
                     // Connect runs on the Timer's background thread, and m_connected takes its
                     // result.
                     m_connected = client_wh.Connect(host, Integer.parseInt(port), id, password);
                  } catch(Exception e) {
                  }
               }
            }
         }, 1000);
      }
   };

   /**
    * Besides showing "Download complete." through runOnUiThread, this handler is the one onCreate
    * posts rr to; the inner Runnable is run at once, not posted.
    */
   Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
         new Runnable() {
            @Override
            public void run() {
               viewer.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
                     builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which){
                           dialog.dismiss();
                        }
                     });
                     builder.setMessage("Download complete.");
                     builder.show();
                  }
               });
            }
         }.run();
      }
   };

   public RelativeLayout _fGetPlayBackLayout() {
      return _layoutPlayBackControl;
   }

   /**
    * Expects onCreate to have already looked up _layoutPlayBackControl.
    */
   public void _pSetPlayControlLayoutVisibility(int _nVisibility) {
      _layoutPlayBackControl.setVisibility(_nVisibility);
   }

   static Search Search;
   static SplitView m_SplitView;
   static SingleView m_SingleView;
   static PushAlarmList pushalarmlist;
   static PushAlarmMsg pushalarm_msg;
   static PlayView PlayView;
   Login m_login;
   PtzPopup ptz;

   /**
    * Stores the mode only when it changes; nothing else is updated.
    */
   public void SetDvrMode(int mode) {
      if(m_DvrMode != mode) {
         m_DvrMode = mode;
      }
   }

   public int GetDvrMode() {
      return m_DvrMode;
   }

   /**
    * The channel count decides the grid: 4 gives DoSplit(4), and 8 is shown as a 9-way split.
    */
   public void SetChNum(int ch) {
      m_ChNum = ch;
      //
      if(m_ChNum == 8) {
         m_SplitView.DoSplit(9);
      }
      else {
         m_SplitView.DoSplit(m_ChNum);
      }
   }

   public int GetChNum() {
      return m_ChNum;
   }

   public int GetCurCh() {
      return m_CurCh;
   }

   /**
    * ch is zero-based and is stored one-based, because 0 means "all channels": ch 2 becomes
    * m_CurCh 3 and, on "wh" models, SelectChannel(3). Resetting waiti makes every channel wait for
    * a new marker byte.
    */
   public void SetCurChannel(int ch) {
      m_CurCh = ch + 1;

      if(model_type.equals("wh"))
      {
         client_wh.SelectChannel(m_CurCh);
      }

      waiti = 0xffff;
   }

   /**
    * Only a real change of mode reselects: going to 1 takes the split view's zero-based current
    * channel, shows it in m_SingleView and stores it one-based; any other mode selects channel 0
    * (all). m_SplitMode is stored in both cases.
    */
   public void SetSplitMode(int nMode) {
      if(nMode != m_SplitMode) {
         if(nMode == 1) {
            m_CurCh = m_SplitView.GetCurCh();
            m_SingleView.SetChannel(m_CurCh);
            m_CurCh++;

            if(model_type.equals("wh"))
               client_wh.SelectChannel(m_CurCh);
         }
         else {
            m_CurCh = 0;

            if(model_type.equals("wh"))
               client_wh.SelectChannel((long)0);
         }

         waiti = 0xffff;
      }
      m_SplitMode = nMode;
   }

   /**
    * Each gesture callback returns false or nothing, so no gesture is consumed; onLongPress only
    * logs.
    */
   @Override
   public boolean onDown(MotionEvent e) {
      return false;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
         float velocityY) {
      return false;
   }

   @Override
   public void onLongPress(MotionEvent e) {
      Log.d("long", "long");

   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
         float distanceY) {
      return false;
   }

   @Override
   public void onShowPress(MotionEvent e) {
   }

   @Override
   public boolean onSingleTapUp(MotionEvent e) {
      return false;
   }

   /**
    * Runs for orientation changes the activity handles itself; ResizeAll then lays the screen out
    * again from the new display size.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if (newConfig.orientation ==
            Configuration.ORIENTATION_PORTRAIT){
         Log.d("conf", "=== Configuration.ORIENTATION_PORTRAIT !!! ===" );
         //Show Portrait view
         _bPORTRAIT = true;
      }else if (newConfig.orientation ==
            Configuration.ORIENTATION_LANDSCAPE){
         Log.d("conf", "=== Configuration.ORIENTATION_LANDSCAPE !!! ===" );
         //Show Landscape view
         _bPORTRAIT = false;
      }

      ResizeAll();
   }

   /**
    * Writes the low 32 bits big-endian into buf[0..3]: 0x01020304 gives {1,2,3,4}. Higher bits are
    * dropped, and buf needs at least 4 bytes.
    */
   void net_long_to_byte(long value,byte[] buf)
   {
      buf[0] = (byte)((value>>24)&0xff);
      buf[1] = (byte)((value>>16)&0xff);
      buf[2] = (byte)((value>>8)&0xff);
      buf[3] = (byte)(value&0xff);
   }

   /**
    * Same 32 bits in little-endian order: 0x01020304 gives {4,3,2,1}.
    */
   void long_to_byte(long value,byte[] buf)
   {
      buf[3] = (byte)((value>>24)&0xff);
      buf[2] = (byte)((value>>16)&0xff);
      buf[1] = (byte)((value>>8)&0xff);
      buf[0] = (byte)(value&0xff);
   }

   /**
    * Returns 0 on every path. It reads AnViewer.lst as comma-separated lines and collects the
    * entries whose field 6 is "true" and whose field 7 is not empty, as DVRMacAddress (field 7)
    * and DVRName (field 0).
    */
   public char SendPushAlarmInfo()
   {
      if(regId == "")
         return 0;


      try
      {
         JSONObject jlistobj = new JSONObject();
         JSONArray listArry = new JSONArray();

         FileInputStream fis = openFileInput("AnViewer.lst");
         FileReader fr = new FileReader(fis.getFD());
         BufferedReader br = new BufferedReader(fr);
         while(true)
         {
            try { Thread.sleep(5); } catch (InterruptedException e) { }
            String line  = br.readLine();
            if(line == null) break;
            String[] sline = line.split(",");
            Log.d("file", line);
            // The inner catch handles only JSONException; a line with fewer than eight fields
            // throws an index exception that reaches the outer catch and ends the read.
            try
            {
               if(sline[6].equals("true") && sline[7].length() > 0)
               {
                  JSONObject jobj = new JSONObject();
                  jobj.put("DVRMacAddress", sline[7]);
                  jobj.put("DVRName",sline[0]);
                  listArry.put(jobj);
               }
            }

            catch(JSONException e)
            {
            }
         }
         br.close();
         fr.close();
         fis.close();
      }

      catch(Exception e)
      {
      }

      return 0;
   }

   /**
    * The order matters: viewer and model_type are set before anything uses them, the widgets are
    * found before the views and clients are built, and the parser is wired before rr and the
    * delayed start connection can run. The last step opens the site list with request code 2.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.d("LOC", Locale.getDefault().toString());

      Log.d("==============", "11");
      Log.d("==============", "22");
      Log.d("==============", "33");

      Log.d("==============", regId);

      viewer = this;

      model_type = getString(R.string.model_type);
      app_name = getString(R.string.app_name);

      // Placeholder 20×20 bitmaps, one per channel index 0..15; ShowImage replaces each one with a
      // 1920×1080 bitmap the first time that channel draws.
      for(int i=0;i<16;i++)
         bmp[i] = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      deviceWidth = dm.widthPixels;
      deviceHeight = dm.heightPixels;

      Log.d("res", deviceWidth + "," + deviceHeight + "," + dm.densityDpi);

      this.setContentView(R.layout.main);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

      try { Thread.sleep(300); } catch (Exception e) { };

      NetConfig = new NetConfig(this);

      {
         overallBytes = 0;
         started = false;
         // 8 kHz mono 16-bit PCM on the voice-call stream, with a buffer six times the platform
         // minimum; DoAudio starts playback once more than the minimum has been written.
         minBufferSize = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
         player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,minBufferSize*6 ,AudioTrack.MODE_STREAM);
      };

      connTimeBar = (ProgressBar) findViewById(R.id.connectTimeBar);
      connTimeBar.setVisibility(View.INVISIBLE);
       
      real_time = (TextView)findViewById(R.id.time);
      alter_text = (TextView)findViewById(R.id.alter_text);
      ConnectMSG = (TextView)findViewById(R.id.connectMessage);
      Apply_text = (TextView)findViewById(R.id.ApplyTime);
      
      real_time.setVisibility(View.GONE);
      alter_text.setVisibility(View.GONE);

      m_ProgressBar = (ProgressBar) findViewById(R.id.playTimeBar);
      m_ProgressBar.setVisibility(View.GONE);

      Fast1 = (Button)findViewById(R.id.Fast);
      Fast2 = (Button)findViewById(R.id.FastFast);
      Back = (Button)findViewById(R.id.Back);
      Back2 = (Button)findViewById(R.id.BackFast);
      Pause = (Button)findViewById(R.id.Pause);
      Play = (Button)findViewById(R.id.Play);

      m_SplitView = new SplitView(this);
      m_SingleView = new SingleView(this);
      m_login = new Login();

      if(model_type.equals("wh"))
      {
         client_wh = new MyClientWh(this);
      }

      ptz = new PtzPopup(this);
      try {
         // Any exception skips the rest of this block, including the Limit setup, for example when
         // client_wh was not created because the model is not "wh".
         SharedPreferences userData=AnViewer.this.getSharedPreferences("UserData",Activity.MODE_PRIVATE);
         userId = userData.getString("userId", " ");
         macLogin = (userId.substring(0,1).equals("#") && userId.length()==13);

         String limit = userData.getString("limit", "10");
         // The "limit" preference (default "10") is multiplied by 60 into Limit, and the bar's
         // maximum is Limit × 60: "10" gives Limit 600 and a maximum of 36000.
         client_wh.Limit = 60 * Integer.parseInt(limit);
         m_ProgressBar.setMax(client_wh.Limit * 60);
      }catch(Exception e)
      {
         
      }
      
      // Initialise splitView
      LinearLayout temp11 = (LinearLayout)findViewById(R.id.linearLayout11);
      // Temporary heights of deviceHeight − 40; the delayed ResizeAll replaces them once the
      // layout is measured.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) temp11.getLayoutParams();
      params.height = deviceHeight - 40;
      temp11.setLayoutParams(params);
      temp11.addView(m_SingleView);

      RelativeLayout temp12 = (RelativeLayout)findViewById(R.id.linearLayout12);
      params = (LinearLayout.LayoutParams) temp12.getLayoutParams();
      params.height = deviceHeight - 40;
      temp12.setLayoutParams(params);
      temp12.addView(m_SplitView);
      // Initialise end 
      
      final Button playBtn = (Button)findViewById(R.id.buttonSearch);
      playBtn.setVisibility(View.GONE);
                  
      final Button PlayBackCancel = (Button)findViewById(R.id.playbackcancel);
      PlayBackCancel.setVisibility(View.GONE);

      _layoutPlayBackControl =  (RelativeLayout)findViewById(R.id.play_view_linearLayout1);
      _pSetPlayControlLayoutVisibility(View.GONE);
      
      if(macLogin)
      {
    	  Apply_text.setText("");
      }
      else
      {
    	  // The label shows Limit / 60 rounded up: 600 gives 10 and 61 gives 2.
    	  Apply_text.setText("금일사용가능시간:         "+(int)Math.ceil(client_wh.Limit/60.0)+"분");
      }

      playSettingBar = (LinearLayout)findViewById(R.id.playsettingbarLayout);
      playSettingBar.setVisibility(View.VISIBLE);

      // Both are process-wide singletons: the parser sends through the TCP client and reports
      // frames back to this activity; inter_command is the same parser seen through
      // I_EliteCommand.
      elite_parser = EliteServerParser.getInstance();
      elite_client = EliteTCPClient.getInstance();
      elite_parser.setSender(elite_client);
      elite_parser.setmHandler_Frame(this);
      inter_command = elite_parser;

      // Posting defers rr until the main loop runs again after onCreate; rr then waits one more
      // second before trying the saved site.
      mHandler.post(rr);

      //실제 화면 사이즈 계산을 위한 딜레이
      Handler ttHandler = new Handler();
      ttHandler.postDelayed(new Runnable()
      {
         @Override
         public void run() {
            // m_End is 1 once onDestroy has run, so a resize scheduled before the activity ended
            // does nothing.
            if(m_End == 0) {
               Log.d("SYS", "resize");
               ResizeAll();

               final Bundle extra = AnViewer.this.getIntent().getExtras();
               if(extra != null) {
                  String data = AnViewer.this.getIntent().getExtras().getString("data");
                  if(data != null && data.length() > 0) {
                     // The "data" extra uses the same field layout as the other connect paths:
                     // host at 1, port at 2, id at 3, password at 4; the connect happens 600 ms
                     // later on a Timer thread.
                     final String[] sinfo = data.split(",");
                     SetMainMode(1);

                     Timer rTimer = new Timer();
                     rTimer.schedule(new TimerTask()
                     {
                        @Override
                        public void run() {
                           Log.d("tt", "connecting.....");
                           m_connected = client_wh.Connect(sinfo[1], Integer.parseInt(sinfo[2]), sinfo[3], sinfo[4]);
                        }
                     }, 600);
                  }
               }
            }
         }
      }, 500);
      PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
      mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GaltaTra::Lock");
      mWakeLock.acquire();
      // Starts on the site list: with m_MainMode still 0, this disconnects, stops recording and
      // opens SiteList for request code 2.
      SiteListButtonClick((ImageButton)findViewById(R.id.imageButton3));
   }

   /** 로그인한 사용자의 제한시간을 표시해주기 위해서 현재 progressbar의 전체 길이를 설정합니다.*/
   public void SetLimit(Integer nMinutes)
   {
      // Unlike onCreate, which stores 60 × the preference value in Limit and 60 × Limit as the
      // maximum, this stores the argument unscaled in both.
      client_wh.Limit = nMinutes;
      m_ProgressBar.setMax(nMinutes);
   }

   /**
    * Recomputes the reserved height nHeight from orientation and m_MainMode, then sizes both video
    * containers and both views to match. getHeight returns 0 until the playback layout has been
    * laid out.
    */
   public void ResizeAll()
   {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      deviceWidth = dm.widthPixels;
      deviceHeight = dm.heightPixels;
      //
      int nHeight = m_TopMargin;

      // Landscape hides the title and menu bars. Outside mode 2, the settings bar is also hidden
      // and 30 px are reserved; in mode 2, 20 px plus the playback bar are reserved. For example,
      // 1280×720 in mode 1 gives the single view a height of 690.
      if(deviceWidth > deviceHeight) {
         RelativeLayout temp = (RelativeLayout)findViewById(R.id.titlebarLayout);
         temp.setVisibility(View.GONE);

         LinearLayout temp11 = (LinearLayout)findViewById(R.id.linearLayout11);
         temp11.setVisibility(View.VISIBLE);

         LinearLayout temp2 = (LinearLayout)findViewById(R.id.menubarLayout);
         temp2.setVisibility(View.GONE);

         landscapeValid = 1;
         if(m_MainMode != 2) {
            LinearLayout temp3 = (LinearLayout)findViewById(R.id.playsettingbarLayout);
            temp3.setVisibility(View.GONE);
            nHeight = 30;
         }
         else
         {
            LinearLayout temp3 = (LinearLayout)findViewById(R.id.playsettingbarLayout);
            temp3.setVisibility(View.VISIBLE);

            RelativeLayout temp4 = _fGetPlayBackLayout();
            nHeight = 20;
            nHeight +=  temp4.getHeight();
         }
      }
      else {
         RelativeLayout temp = (RelativeLayout)findViewById(R.id.titlebarLayout);
         temp.setVisibility(View.VISIBLE);

         LinearLayout temp11 = (LinearLayout)findViewById(R.id.playsettingbarLayout);
         temp11.setVisibility(View.VISIBLE);

         LinearLayout temp3 = (LinearLayout)findViewById(R.id.linearLayout11);
         temp3.setVisibility(View.VISIBLE);

         LinearLayout temp2 = (LinearLayout)findViewById(R.id.menubarLayout);
         temp2.setVisibility(View.VISIBLE);

         landscapeValid = 0;
         if(m_MainMode == 2) {
            RelativeLayout temp4 = _fGetPlayBackLayout();
            nHeight += temp4.getHeight();
         }
      }

      LinearLayout temp10 = (LinearLayout)findViewById(R.id.linearLayout11);
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)temp10.getLayoutParams();
      param.width = LinearLayout.LayoutParams.FILL_PARENT;
      param.height = deviceHeight - nHeight;
      temp10.setLayoutParams(param);

      RelativeLayout temp5 = (RelativeLayout)findViewById(R.id.linearLayout12);
      LinearLayout.LayoutParams param5 = (LinearLayout.LayoutParams)temp5.getLayoutParams();
      param5.width = LinearLayout.LayoutParams.FILL_PARENT;

      // In portrait the split container takes half the height minus 100 (1280 gives 540); in
      // landscape it takes the full height.
      switch(landscapeValid) {
         case 0:
            param5.height = (deviceHeight / 2) - 100;
            break;
         case 1:
            param5.height = deviceHeight;
            break;
      }
      temp5.setBackgroundColor(Color.BLACK);
      temp5.setLayoutParams(param5);

      m_SingleView.ResizeAll(deviceWidth, deviceHeight - nHeight);
      m_SplitView.ResizeAll(deviceWidth, deviceHeight - nHeight);
   }

   /**
    * Does anything only when the relay client is connected: it disconnects, waits 300 ms, stops
    * and releases the shared decoder, and resets the split view.
    */
   @Override
   public void onPause() {
      super.onPause();

      if(elite_client.isConnected()) {
         elite_client.disconnect();
         try {
            Thread.sleep(300);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         galtatra_decoder.getInstance().stop();
         galtatra_decoder.getInstance().release();

         m_SplitView.Init();
      }
   }

   /**
    * Set to 1 in onDestroy so the delayed resize posted in onCreate can tell that the activity has
    * ended.
    */
   int m_End = 0;
   /**
    * Releases the wake lock and the audio track, disconnects client_wh on "wh" models, and then
    * sleeps one second on the UI thread.
    */
   @Override
   public void onDestroy() {
      m_End = 1;
      mWakeLock.release();
      Log.d("SYS", "end1" );
      
      super.onDestroy();

      if(model_type.equals("wh"))
      {
         client_wh.Disconnect();
      }
      player.release();
      Log.d("SYS", "end2" );

      try { Thread.sleep(1000); Log.d("SYS", "end3" ); } catch (Exception e) { }
   }
   
   /** 이 java file에서 해당 이미지를 그려주는 함수*/

   long draw_current_time;
   /**
    * draw_end_time holds the end of the previous draw_image call, so the logged value is that end
    * minus the current start.
    */
   long draw_end_time;

   /**
    * In single mode the bitmap goes straight to m_SingleView; otherwise the split view's draw loop
    * is started when it is not already running, and then the frame is given to it.
    */
   public void draw_image(Bitmap bitmap, int nCh, int[] dt)
   {
      draw_current_time = System.currentTimeMillis();
      Log.d("TEST", "draw data input time : " + (draw_end_time - draw_current_time));

      if(m_SplitMode == 1)
      {
         Log.d("TEST", "m_SingleView");
         m_SingleView.draw_image(bitmap, nCh, dt);
      }
      else
      {
         Log.d("TEST", "m_SplitView");

         if(!m_SplitView.isRunning()) {
            Log.d("TEST", "isRunning false");
            m_SplitView.draw_start();
         }
         else {
            Log.d("TEST", "isRunning true");
         }
         m_SplitView.draw_image(bitmap, nCh, dt);
      }

      draw_end_time = System.currentTimeMillis();
   }

   int draw_image_wait = 0;

   /**
    * All three modes hide the cancel button and the time bar and show the settings bar, so only
    * the stored m_MainMode differs, and ResizeAll and SiteListButtonClick act on it.
    */
   public void SetMainMode(int nMode)
   {
      m_MainMode = nMode;

      if(m_MainMode == 0) {
         final Button PlayBackCancel = (Button)findViewById(R.id.playbackcancel);
         PlayBackCancel.setVisibility(View.GONE);
         playSettingBar.setVisibility(View.VISIBLE);
         m_ProgressBar.setVisibility(View.GONE);
      }
      else if(m_MainMode == 1) { // 라이브 클릭시
         final Button PlayBackCancel = (Button)findViewById(R.id.playbackcancel);
         PlayBackCancel.setVisibility(View.GONE);
         m_ProgressBar.setVisibility(View.GONE);
         playSettingBar.setVisibility(View.VISIBLE);
      }
      else if(m_MainMode == 2) { // 재생(검색) 클릭시              
         final Button PlayBackCancel = (Button)findViewById(R.id.playbackcancel);
         PlayBackCancel.setVisibility(View.GONE);
         m_ProgressBar.setVisibility(View.GONE);
         playSettingBar.setVisibility(View.VISIBLE);
      }
   }

   /**
    * setString type 3 sets it to 3, setConnectMSG then shows the reconnect text and resets it to
    * 0, and SiteListButtonClick sets it to 1.
    */
   int clearNumber =0;
   public void setConnectMSG(){
      if(clearNumber == 3){
         ConnectMSG.setVisibility(View.VISIBLE);
         ConnectMSG.setText("재연결해주세요.");
         clearNumber = 0;
      }
   }
   
   /**
    * type 2 shows alter_text, 3 sets the connect message and arms clearNumber, and 4 refreshes the
    * remaining minutes; when Limit has reached 0 or less, type 4 shows a toast and returns to the
    * site list. Types 2 to 4 run on the UI thread.
    */
   public void setString(final String string, final int type) {

      runOnUiThread(new Runnable() {  
         @Override  
         public void run() { 
            switch(type){
            case 1:
               break;
            case 2:
               alter_text.setVisibility(View.VISIBLE);
               alter_text.setText(string);
               break;
            case 3:
               ConnectMSG.setText(string);
               clearNumber = 3;
               break;
            case 4:
            	if(macLogin)
                {
                      Apply_text.setText("");
                }
                else
                {
                      Apply_text.setText("금일사용가능시간:         "+(int)Math.ceil(client_wh.Limit/60.0)+"분");
                      if(client_wh.Limit <= 0)
                      {
                      	Toast.makeText(getApplicationContext(), "금일 사용시간이 만료되었습니다.", Toast.LENGTH_LONG).show();
                      	SiteListButtonClick((ImageButton)findViewById(R.id.imageButton3));
                      }
                }
            break;
            }  
         }  
      }); 

      // Type 1 updates real_time directly on the calling thread; the case 1 branch inside the UI
      // runnable does nothing.
      if(type == 1)
      {
         real_time.setVisibility(View.VISIBLE);
         real_time.setText(string);
      }
   }

   public void SetText(String p_str) {
   }

   public void SetPage(int p_nPage) {
   }

   /**
    * The progress value is measured against the maximum set in onCreate or SetLimit.
    */
   public void SetTimeBar(int timeBar) {
      m_ProgressBar.setProgress(timeBar);
   }


   /**
    * Back goes to the site list instead of finishing the activity.
    */
   @Override
   public void onBackPressed() {
      SiteListButtonClick((ImageButton)findViewById(R.id.imageButton3));
   }

   /**
    * Each seek button sends one fixed byte to the parser: 5 here, 2 for FastFast, 6 for Back and 3
    * for BackFast.
    */
   public void PlayButtonFast(View v)
   {
      elite_parser.sendPktIdSavedCont((byte) 5);
   }

   public void PlayButtonFastFast(View v)
   {
      elite_parser.sendPktIdSavedCont((byte) 2);
   }

   /**
    * Play and Pause send nothing; they only switch button states. A repeated press is ignored
    * while its own flag is 1, and the other button is re-enabled with its flag cleared.
    */
   public void PlayButtonPlay(View v)
   {
      if(Button_Count_Play == 0){
         PlayingButoons = "play";
         Fast1.setEnabled(true);
         Fast2.setEnabled(true);
         Back.setEnabled(true);
         Back2.setEnabled(true);
         Pause.setEnabled(true);
         Play.setEnabled(false);
         Button_Count_Fast = 0;
         Button_Count_FastFast = 0;
         Button_Count_Back = 0;
         Button_Count_BackBack = 0;
         Button_Count_Pause = 0;
         Button_Count_Play = 1;
      }
   }

   public void PlayButtonPause(View v)
   {
      if(Button_Count_Pause == 0){
         PlayingButoons = "pause";
         Fast1.setEnabled(true);
         Fast2.setEnabled(true);
         Back.setEnabled(true);
         Back2.setEnabled(true);
         Pause.setEnabled(false);
         Play.setEnabled(true);
         Button_Count_Fast = 0;
         Button_Count_FastFast = 0;
         Button_Count_Back = 0;
         Button_Count_BackBack = 0;
         Button_Count_Pause = 1;
         Button_Count_Play = 0;
      }
   }

   public void PlayButtonBack(View v)
   {
      elite_parser.sendPktIdSavedCont((byte) 6);
   }

   public void PlayButtonBackFast(View v)
   {
      elite_parser.sendPktIdSavedCont((byte) 3);
   }

   public void PlusClick1(View v)
   {  
   }

   public void PlusClick2(View v)
   {    
   }

   public void MinusClick1(View v)
   {
   }

   public void MinusClick2(View v)
   {
   }

   public void SearchButtonClick(View v)
   {
   }

   public void PushAlarmButtonClick(View v)
   {
   }

   public void SetClick(View v)
   {
   }

   public void OnClickPlay(View v)
   {
   }

   public void OnClickPlayFast(View v)
   {
   }

   public void OnClickPlayFastFast(View v)
   {
   }

   public void OnClickPlayPause(View v)
   {
   }

   public void OnClickRevPlay(View v)
   {
   }

   public void OnClickRevPlayFast(View v)
   {
   }

   /**
    * Passes the user id to the parser's Http_getURLRequest with request type 1 and returns the
    * parser's string.
    */
   public String Modem_Request(String UserId)
   {
 	  Log.d("TEST", "ViewID : " + UserId);
      return elite_parser.Http_getURLRequest(1, UserId);
   }

   public void SetActive(int nMode)
   {
      m_Active = nMode;
   }

   /**
    * Only nOffset has an effect: it becomes m_Active, so frames are drawn only when it equals 1.
    */
   public void SetPlayActive(byte nOffset, byte nScale, byte nDir, byte nMode)
   {
      byte[] bt = new byte[5];
      bt[0] = 30;
      bt[1] = nOffset;
      bt[2] = nScale;
      bt[3] = nDir;
      bt[4] = nMode;

      m_Active = nOffset;
   }

   public void SetLiveActive(int nType) {
   }

   EliteServerParser elite_parser;
   EliteTCPClient elite_client;
   I_EliteCommand inter_command;
   
   /**
    * Cleared by onActivityResult and set again by the first frame that showVideoFrame receives.
    */
   boolean videoStarted;
   
   public boolean getVideoStarted() {
      return videoStarted;
   }
   
   public void setVideoStarted(boolean set) {
      this.videoStarted = set;
   }

   /**
    * Counts frames since the last onActivityResult; the split view is made visible only after more
    * than 30 frames.
    */
   int frameCnt;
   
   /**
    * Every result first resets the frame count, stops and hides the split view and reinitialises
    * the decoder. Then request 10 connects client_wh, 3 sends a search, 1 connects with settings
    * data, and 2 handles the site list.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      frameCnt = 0;
      
      setVideoStarted(false);
      
      super.onActivityResult(requestCode, resultCode, data);
      
      m_SplitView.draw_stop();
      m_SplitView.Init();
      m_SplitView.setVisibility(View.INVISIBLE);
      
      galtatra_decoder.getInstance().initDecoder();
      
      switch(requestCode) {
         case 10:
            if(resultCode == RESULT_OK) {
               // The fields are split on ","; host, port, id and password are at 1 to 4, and port
               // must parse as an int or the Timer thread throws.
               final String data1 = data.getExtras().getString("data");
               str = data1.split(",");
               SetMainMode(1);
               Timer rTimer = new Timer();
               rTimer.schedule(new TimerTask()
               {
                  @Override
                  public void run() {
                     Log.d("tt", "connecting.....");
                     m_connected = client_wh.Connect(str[1], Integer.parseInt(str[2]), str[3], str[4]);
                  }   
               } , 100);
            }
            
            break;
            
         // Live mode is set whatever the result; OK sends the returned SearchTimeInfo as a search
         // request, and cancel switches to main mode 2. Either way, display is turned back on and
         // the screen is laid out again.
         case 3:
            SetDvrMode(MODE_LIVE);
            SetLiveActive(1);
            if(resultCode == RESULT_OK) {
               mode = "playing";
               String searchInfo = data.getExtras().getString("SearchTimeInfo");
               client_wh._pSendCommand(eBtncNetCommand.eBtncNetCommand_ReqSearch, searchInfo, null,null);
            }
            else if(resultCode == RESULT_CANCELED) {
               SetMainMode(2);
            }
            client_wh._pSetDispStop(false);            
            playSettingBar.setVisibility(View.VISIBLE);
            ResizeAll();
            break;
         default:
            final ImageButton live_stop = (ImageButton) AnViewer.this.findViewById(R.id.imageButton1);
            final ImageButton menu_stop = (ImageButton) AnViewer.this.findViewById(R.id.imageButton4);

            if(resultCode == RESULT_OK) {
               switch(requestCode) {            
                  // The connect waits 100 ms on a Timer thread, so it runs after ResizeAll below.
                  case 1:
                     SetMainMode(1);
                     Timer rTimer = new Timer();
                     Log.d("tt", "connecting");
                     final String hostName = data.getExtras().getString("HostName");
                     final String portNum = data.getExtras().getString("PortNum");
                     final String loginUserId = data.getExtras().getString("UserId");
                     final String password = data.getExtras().getString("Password");
                     final String ipServer = data.getExtras().getString("IpServer");
                     final int connectType = data.getExtras().getInt("ConnectType", 0);
               
                     rTimer.schedule(new TimerTask()
                     {
                        @Override
                        public void run() {
                           Log.d("tt","connecting.....");
                           m_connected = client_wh.Connect(hostName, Integer.parseInt(portNum), loginUserId, password);
                        }   
                     } , 100);
               
                     ResizeAll();
                     break;
                     
                  // The presence of SearchTimeInfo chooses playback, which shows the seek buttons
                  // and sets the parser's start time, over live, which hides them and asks the
                  // parser for live video.
                  case 2:
                     final Button fastFast = (Button)findViewById(R.id.FastFast);
                     final Button fast = (Button)findViewById(R.id.Fast);
                     final Button back = (Button)findViewById(R.id.Back);
                     final Button backFast = (Button)findViewById(R.id.BackFast);
                     Bundle extras = data.getExtras();
                     String url = "";
                     String searchTime;
                     if(extras != null) {
                        if(data.getExtras().getString("SearchTimeInfo") != null) {
                           SetMainMode(2);
                           fastFast.setVisibility(View.VISIBLE);
                           fast.setVisibility(View.VISIBLE);
                           back.setVisibility(View.VISIBLE);
                           backFast.setVisibility(View.VISIBLE);
                           searchTime = data.getExtras().getString("SearchTimeInfo");
                           elite_parser.setLiveRequested(false);
                           elite_parser.setLoginId(userId);
                           setString("연결중입니다.", 3);
                           Calendar cal = Calendar.getInstance();
                           // searchTime is read by position, as year 0–3, month 5–6, day 8–9, hour
                           // 11–12, minute 14–15, so any separator characters at 4, 7, 10 and 13
                           // are skipped; seconds are set to 0.
                           cal.set(Calendar.YEAR, Integer.parseInt(searchTime.substring(0, 4)));
                           // Calendar's months count from 0, so one is subtracted from the search month.
                           cal.set(Calendar.MONTH, Integer.parseInt(searchTime.substring(5, 7)) - 1);
                           cal.set(Calendar.DATE, Integer.parseInt(searchTime.substring(8, 10)));
                           cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(searchTime.substring(11, 13)));
                           cal.set(Calendar.MINUTE, Integer.parseInt(searchTime.substring(14, 16)));
                           cal.set(Calendar.SECOND, 0);
                           elite_parser.setStartCalendar(cal);
                           live_stop.setVisibility(View.GONE);
                           menu_stop.setVisibility(View.VISIBLE);
                        }
                        else {
                           setString("연결중입니다.", 3);
                           live_stop.setVisibility(View.VISIBLE);
                           menu_stop.setVisibility(View.GONE);
                           fastFast.setVisibility(View.INVISIBLE);
                           fast.setVisibility(View.INVISIBLE);
                           back.setVisibility(View.INVISIBLE);
                           backFast.setVisibility(View.INVISIBLE);
                           elite_parser.setLiveRequested(true);
                           elite_parser.setLoginId(userId);
                           searchTime = "";
                        }
                     }
                     else {
                        live_stop.setVisibility(View.VISIBLE);
                        menu_stop.setVisibility(View.GONE);
                        fastFast.setVisibility(View.INVISIBLE);
                        fast.setVisibility(View.INVISIBLE);
                        back.setVisibility(View.INVISIBLE);
                        backFast.setVisibility(View.INVISIBLE);
                        elite_parser.setLiveRequested(true);
                        elite_parser.setLoginId(userId);
                        searchTime = "";
                     }

                     // Without extras there is no site to connect to.
                     if(extras == null) break;
                     String cmd = data.getExtras().getString("cmd");
                     final String siteData = data.getExtras().getString("data");
                     String[] siteInfo = siteData.split(",");
                     if(cmd.equals("menu")) {
                        if(model_type.equals("wh"))
                           url = "http://" + siteInfo[1] + ":" + Integer.parseInt(siteInfo[5]);

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        ResizeAll();
                     }
                     else {
                        // An empty searchTime means the live branch ran, giving mode 1; otherwise
                        // mode 2.
                        SetMainMode(searchTime.isEmpty() ? 1 : 2);
                        mode = "live";
                        Timer connectTimer = new Timer();
                        connectTimer.schedule(new TimerTask()
                        {
                           @Override
                           public void run() {
                              Log.d("tt","connecting.....");
                              // remembers the site for the automatic reconnect
                              if(model_type.equals("wh")) {
                                 try {
                                    // Writes the site line to the file that rr reads on a later
                                    // start; a write failure only skips this save.
                                    FileOutputStream fos = openFileOutput("AnViewer.autoConnect", MODE_PRIVATE);
                                    FileWriter fw = new FileWriter(fos.getFD());
                                    fw.write(siteData);
                                    fw.close();
                                    fos.close();
                                 } catch(Exception ex) {
                                 }
                              }
                              // The wait bar starts before the connect; the first frame or 60
                              // ticks end it.
                              progress_handler.sendEmptyMessage(PROGRESS_START);
                              // The relay host comes from the "relayHost" preference when set;
                              // port 5059 and the value 5 are passed as given, with the parser as
                              // the receiver.
                              String relayHost = getSharedPreferences("UserData", MODE_PRIVATE).getString("relayHost", "203.0.113.30");
                              elite_client.connect(relayHost, (short)5059, 5, elite_parser);
                              m_connected = true;
                           }
                        } , 100);
                        ResizeAll();
                     }
                     break;
               }
            }

            break;
         
      }      
   }

   /**
    * System.exit ends the process at once, without onPause or onDestroy, so the wake lock and the
    * audio track are not released here.
    */
   public void ExitClick(View v) {
      System.exit(0);
   }

   /**
    * Disconnects first, then opens Setting with request code 1, which onActivityResult handles as
    * a connect.
    */
   public void SettingClick(View v) {
      DisconnectClick(v);

      Intent setting = new Intent(this, Setting.class);
      startActivityForResult(setting, 1);
   }

   /**
    * Opens QuickConnect only from main mode 0; its result also comes back as request code 1.
    */
   public void QuickConnectClick(View v) {
      if(m_MainMode == 0)   
      {
         Intent quickconnection = new Intent(this, QuickConnect.class);
         startActivityForResult(quickconnection, 1);
      }
   }

   /**
    * Unlike DisconnectClick(View), this tears down whether or not m_connected is set.
    */
   public void DisconnectClick()
   {
      if(model_type.equals("wh"))
      {
         client_wh.Disconnect();
      }

      m_connected = false;
      m_SingleView.Clear();
      m_SplitView.Clear();

      NetConfig.setVisibility(View.INVISIBLE);
      SetText("Disconnected");
   }

   public void DisconnectClick(View v) {
      if(m_connected)
      {
         if(model_type.equals("wh"))
         {
            client_wh.Disconnect();
         }

         m_connected = false;
         m_SingleView.Clear();
         m_SplitView.Clear();

         NetConfig.setVisibility(View.INVISIBLE);

         SetText("Disconnected");
      }

      Handler postDelay = new Handler();
      postDelay.postDelayed(new Runnable()
      {
         @Override
         public void run() {
         }
      }, 1000);

   }

   /**
    * Audio state: minBufferSize is measured in onCreate, overallBytes adds up what DoAudio wrote,
    * and started keeps play() from being called twice.
    */
   int minBufferSize;
   int overallBytes = 0;
   boolean started;
   AudioTrack player;
   
   /**
    * Converts each frame's timestamp lTime into a seven-field time, copies the frame and passes
    * both to the shared decoder; the decoder's listener does the drawing with the time it decodes
    * itself.
    */
   @Override
   public void showVideoFrame(boolean bOccured, int type, long lTime, int frSize, byte[] bFrame) {

      frameCnt++;
      int[] data = new int[7];
      final byte[] bLive = new byte[1];
      bLive[0] = 0;
      
      Calendar cal = Calendar.getInstance();
      
      if(!getVideoStarted()) {
         setVideoStarted(true);
      }
      
      if(m_SplitView.getVisibility() != View.VISIBLE && frameCnt > 30) {
         runOnUiThread(new Runnable() {  
            @Override  
            public void run() { 
               m_SplitView.setVisibility(View.VISIBLE);
            }   
         });            
      }
      
      // Live frames use the wall clock and compute boot_time as now − lTime, cut down to whole
      // seconds: now 1,000,012,345 ms and lTime 2,345 give 1,000,010,000. Playback frames are
      // placed at the parser's play start plus lTime.
      if(elite_parser.getLiveRequested()) {
         cal.setTimeInMillis(System.currentTimeMillis());
         bLive[0] = 1;
         boot_time = System.currentTimeMillis() - lTime;
         boot_time /= 1000;
         boot_time *= 1000;
         Log.d("TEST", "BOOT TIME : " + boot_time);
      }
      else {
         cal.setTimeInMillis(elite_parser.getPlayCalendar().getTimeInMillis() + lTime);
         bLive[0] = 0;
         Log.d("TEST", "RECORDED TIME : " + lTime);
      }
      
      data[0] = cal.get(Calendar.YEAR);
      data[1] = cal.get(Calendar.MONTH);
      data[2] = cal.get(Calendar.DATE);
      data[3] = cal.get(Calendar.HOUR_OF_DAY);
      data[4] = cal.get(Calendar.MINUTE);
      data[5] = cal.get(Calendar.SECOND);
      // Hundredths of a second: lTime 12,345 gives 1234 % 100 = 34. data[1] keeps Calendar's
      // zero-based month.
      data[6] = (int)(lTime/10) % 100;
      
      if(progressStatus != 0) {
         this.progress_handler.sendEmptyMessage(PROGRESS_END);
      }
      
      ByteBuffer sampled = ByteBuffer.allocate(frSize);
      
      // Frames must be non-null, at least 12 bytes long for the log, and at least frSize bytes
      // long, or put throws.
      if(bFrame == null) return;
      Log.d("TEST", String.format("frame size : %d [ 0x%02X 0x%02X 0x%02X 0x%02X ] %d", frSize, bFrame[8], bFrame[9], bFrame[10], bFrame[11], bFrame.length));
      
      sampled.put(bFrame, 0, frSize);
      byte[] buf = sampled.array();
      
      // The listener is added only once, when the decoder has none. It turns the decoded date
      // bytes into a full year (2000 + the byte) plus the other fields, marks the connection as
      // live and draws onto channel 0.
      if(!galtatra_decoder.getInstance().isListener())  {
         galtatra_decoder.getInstance().init(this);
         galtatra_decoder.getInstance().addListener(new galtatra_decoder.DecoderListener() {
            @Override
            public void onVideoFrame(Bitmap decodedBuffer, byte[] dateTime) {
                int data[] = new int[7];
                data[0] = (dateTime[0] & 0xFF) + 2000;
                for(int k = 1; k < 7; k++) {
                    data[k] = dateTime[k] & 0xFF;
                    // The decoder gives Calendar's zero-based month, so one is added before drawing.
                    if(k == 1) data[k]++;
                }
                
                Log.d("TEST", "============ VideoFrame draw_image ======");
                m_connected = true;
                draw_image(decodedBuffer, 0, data);
            }
            
         });
      
      }
      galtatra_decoder.getInstance().parse(buf, buf.length, data);
   }

   long boot_time;
   
   Bitmap decode_bitmap;
   /**
    * Reads data[0][0] == 1 as live (wall clock); otherwise data[1] is read as a big-endian seconds
    * count. The 1024×720 RGB_565 bitmap needs 1,474,560 bytes, which fits in the 4,147,200-byte
    * m_rgb_data.
    */
   @SuppressWarnings("unused")
   private class decoder_asynce extends AsyncTask<byte[], Bitmap, Bitmap> {
      int[] m_dt = new int[7];
      Bitmap m_bitmap;
      
      @Override
      protected Bitmap doInBackground(byte[]... data) {
         ByteBuffer temp = ByteBuffer.allocate(8);
         // data[1] must hold exactly 8 bytes: more overflows the buffer, and fewer leaves getLong
         // short of data.
         temp.put(data[1]);
         temp.flip();
         long boot_time = temp.getLong();
         
         Calendar cal = Calendar.getInstance();
         
         if(data[0][0] == 1) {
            cal.setTimeInMillis(System.currentTimeMillis());
         } else {
            cal.setTimeInMillis(1000 * boot_time);
         }
         
         m_dt[0] = cal.get(Calendar.YEAR);
         m_dt[1] = cal.get(Calendar.MONTH);
         m_dt[1]++;
         m_dt[2] = cal.get(Calendar.DATE);
         m_dt[3] = cal.get(Calendar.HOUR_OF_DAY);
         m_dt[4] = cal.get(Calendar.MINUTE);
         m_dt[5] = cal.get(Calendar.SECOND);      
         // The cast comes before %, so this is the low int of boot_time modulo 1000.
         m_dt[6] = (int)boot_time % 1000;
         
         if(m_bitmap == null) m_bitmap = Bitmap.createBitmap(1024,720, Bitmap.Config.RGB_565);
         
         Log.d("TEST", "Asynce Task DecodeFunc before");
         Log.d("TEST", "Asynce Task DecodeFunc after");
         
         m_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(m_rgb_data));
         
         // publishProgress sends the bitmap to onProgressUpdate, which runs on the UI thread and
         // calls draw_image there.
         publishProgress(m_bitmap);
         return m_bitmap;
      }
      
      @Override
      protected void onProgressUpdate(Bitmap... bmp) {
         super.onProgressUpdate(bmp);
         
         draw_image(bmp[0], 0, m_dt);
      }
      
      @Override
      protected void onPostExecute(Bitmap bmp) {
         super.onPostExecute(bmp);
      }
   }
   
   /**
    * Every 10 ms, while mRun is true, it redraws the first queued bitmap with the first timestamp.
    * setBitmaps and setDts append in step, and nothing is removed.
    */
   public class showThread extends Thread {
      public boolean mRun = false;
      private ArrayList<Bitmap> bitmaps;
      private ArrayList<int[]> dts;
      
      @Override
      public void run() {
         mRun = true;
         while(mRun) {
            try{Thread.sleep(10);} catch(InterruptedException e) {}
            synchronized(bitmaps) {
               if(bitmaps.size() > 0)
                  draw_image(bitmaps.get(0), 0, dts.get(0));
            }
            
         }
         
      }
      
      public void setBitmaps(Bitmap bmp) {
         bitmaps.add(bmp);
      }
      
      public void setDts(int[] dt) {
         dts.add(dt);
      }
      
   }
 
   public void AddSearchListener(I_SearchListen listener){
      searchListener = listener;
   }

   public void DelSearchListener(){
      searchListener = null;
   }
   /**
    * Passes search data unchanged to the registered listener; with none registered, the data is
    * dropped.
    */
   @Override
   public void SearchListener(int dataType, final byte[] buffer, final int size) {
      if(searchListener != null){
         searchListener.SearchListener(dataType,buffer,size);
      }
   }

   /**
    * Starts recorded playback at the date the parser supplies.
    */
   @Override
   public void pkt_id_saved_start(byte[] sdate) {
      elite_parser.Recode_Play(sdate);
   }
   
   /**
    * Fills both six-byte arrays in place: year − 2000, one-based month, day, hour, minute and 0
    * seconds. sDate is now and eDate is ten minutes earlier. At 00:05 Calendar.add rolls eDate
    * back to 23:55 of the day before. Then the parser asks for the recording list.
    */
   @Override
   public void pkt_id_saved_first(byte[] sDate, byte[] eDate) {
      Log.d("TEST", "Anviwer pkt_id_saved_first");
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      // eDate is ten minutes before now
      calendar.add(Calendar.MINUTE, -10);
      eDate[0] = (byte) ((calendar.get(Calendar.YEAR) - 2000) & 0xff);
      eDate[1] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xff);
      eDate[2] = (byte) (calendar.get(Calendar.DATE) & 0xff);
      eDate[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
      eDate[4] = (byte) (calendar.get(Calendar.MINUTE) & 0xff);
      eDate[5] = 0;
      calendar.setTimeInMillis(System.currentTimeMillis());
      sDate[0] = (byte) ((calendar.get(Calendar.YEAR) - 2000) & 0xff);
      sDate[1] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xff);
      sDate[2] = (byte) (calendar.get(Calendar.DATE) & 0xff);
      sDate[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
      sDate[4] = (byte) (calendar.get(Calendar.MINUTE) & 0xff);
      sDate[5] = 0;

      elite_parser.Recode_Get_List(sDate, eDate);
   }

   @Override
   public void pkt_id_saved_next(boolean stop) {
         // Passes the stop flag to the parser through I_EliteCommand.
         inter_command.pkt_id_saved_cont(stop);
   }

   public ProgressDialog _cProgressDlg = null;
   public ProgressThread _cProgressTh = null;
   
   /**
    * Only id 1 builds a dialog: a non-cancelable horizontal progress dialog whose Cancel button
    * stops ProgressThread. The thread starts when the dialog is created, and managed dialogs are
    * created once per id.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 1:
            _cProgressDlg = new ProgressDialog(this);
            _cProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _cProgressDlg.setMessage("Saving...");
            _cProgressDlg.setCancelable(false);
            _cProgressDlg.setButton("Cancel", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dismissDialog(1);
                  _cProgressTh.setState(ProgressThread.STATE_DONE);
                  AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
                  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,int which){
                        dialog.dismiss();
                     }
                  });
                  builder.setMessage("Download canceled");
                  builder.show();
               }
            });
            _cProgressTh = new ProgressThread(handlerProgress);
            _cProgressTh.start();
            return _cProgressDlg;
         default:
            return null;
         }
   }

   /**
    * Each message sets the dialog's progress; at 100 it dismisses the dialog, stops the thread and
    * shows the completion notice.
    */
   final Handler handlerProgress = new Handler() {
      public void handleMessage(Message msg) {
         int total = msg.getData().getInt("total");
         _cProgressDlg.setProgress(total);
         if (total >= 100){
            dismissDialog(1);
            _cProgressTh.setState(ProgressThread.STATE_DONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog,int which){
                  dialog.dismiss();
               }
            });
            builder.setMessage("Download complete.");
            builder.show();
         }
      }
   };

   /**
    * Every 100 ms it sends the current total and then adds 1, so 0 to 100 takes about ten seconds.
    * setState(STATE_DONE) zeroes the total and ends the loop at its next check.
    */
   private class ProgressThread extends Thread {
      Handler mHandler;
      final static int STATE_DONE = 0;
      final static int STATE_RUNNING = 1;
      int mState;
      int total;
      ProgressThread(Handler h) {
         mHandler = h;
      }
      public void run() {
         mState = STATE_RUNNING;   
         total = 0;
         while (mState == STATE_RUNNING)
         {
            // The thread is stopped (STATE_DONE) if the 
            // download ends before 100%
            try {
               Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", total);
            msg.setData(b);
            mHandler.sendMessage(msg);
            total++;
            if (total > 100){
               break;
               }
            }
      }

      public void setState(int state) {
         this.total = 0;
         this.mState = state;
      }
   }

   // drives the connection time bar
   class ProgressHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         // Each PROGRESS_STAT tick adds one second and reschedules itself until the count passes
         // PROGRESS_TIME_LIMIT (60), which sends PROGRESS_END; PROGRESS_END, also sent by the
         // first frame, removes the pending tick and so stops the loop.
         switch(msg.what) {
            case PROGRESS_START:
               if(connTimeBar != null) {
                  connTimeBar.setVisibility(View.VISIBLE);
               }
               // With a maximum of 60, each one-second tick moves the bar 1/60 of the way.
               connTimeBar.setMax(PROGRESS_TIME_LIMIT);
               progressStatus = 0;
               progress_handler.sendEmptyMessageDelayed(PROGRESS_STAT, 1000);
               break;
            case PROGRESS_END:
               progress_handler.removeMessages(PROGRESS_STAT);
               progressStatus = 0;
               connTimeBar.setProgress(progressStatus);
               connTimeBar.setVisibility(View.INVISIBLE);
               break;
            case PROGRESS_STAT:
               progressStatus++;
               if(progressStatus > PROGRESS_TIME_LIMIT) {
                  progress_handler.sendEmptyMessage(PROGRESS_END);
               }
               else {
                  connTimeBar.setProgress(progressStatus);
                  progress_handler.sendEmptyMessageDelayed(PROGRESS_STAT, 1000);
               }
               break;
         }
      }
   }

   public int getClearNumber() {
      return clearNumber;
   }

   public void setClearNumber(int clearNumber) {
      this.clearNumber = clearNumber;
   }

   /**
    * Stored by SetStreamConfig and read nowhere in this class; both start at 2.
    */
   int m_res = 2;
   int m_quality = 2;

   public void SetStreamConfig(byte res, byte quality)
   {
      m_res = res;
      m_quality = quality;
   }

   /**
    * Modes 0 to 2 stop recording, close the parser and disconnect, in that order for modes 1 and 2
    * but with the disconnect first in mode 0; then they open SiteList for request code 2. Modes 1
    * and 2 also reset to mode 0 and use FLAG_ACTIVITY_CLEAR_TOP, and mode 2 hides the playback
    * bar. Any other mode does nothing.
    */
   public void SiteListButtonClick(View v) {
      if(m_MainMode == 0) {
        clearNumber = 1;
        DisconnectClick(v);
        elite_parser.Recode_Stop();
        elite_parser.onClosed();
 
        Intent intent = new Intent(this, SiteList.class);
        
        startActivityForResult(intent, 2);
     }
     else if(m_MainMode == 1) {
        elite_parser.Recode_Stop();
        elite_parser.onClosed();
        DisconnectClick(v);
        SetMainMode(0);

        Intent intent = new Intent(this, SiteList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 2);
     }
     else if(m_MainMode == 2) {
        elite_parser.Recode_Stop();
        elite_parser.onClosed();
        DisconnectClick(v);
        SetMainMode(0);
        _pSetPlayControlLayoutVisibility(View.GONE);
        
        Intent intent = new Intent(this, SiteList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 2);
     }
   }

   /**
    * Every touch is handled by the superclass.
    */
   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      ev.getAction();
      return super.onTouchEvent(ev);
   }

   public void SelectChannel(int nType)
   {
      m_SplitView.SelectChannel(nType);
   }

   /**
    * Static so that other classes can send through the shared client; on non-"wh" models the
    * packet is dropped.
    */
   public static void SendPkt(byte nCmd, byte[] bt, int nCh)
   {
      if(model_type.equals("wh"))
      {
         client_wh.SendPkt(nCmd, bt, nCh);
      }
   }

   /**
    * 1920 × 1080 pixels at 2 bytes per RGB_565 pixel makes 4,147,200 bytes. It is one static
    * buffer, handed out by get_rgb_data and copied into bitmaps by ShowImage and decoder_asynce.
    */
   static byte[] m_rgb_data = new byte[1920 * 1080 * 2];

   public byte[] get_rgb_data(){
      return m_rgb_data;
   }

   /**
    * Draws in playback only while the activity is active, in play mode and not stopped, and it
    * marks Playing for the length of the draw.
    */
   public void ShowImageWh(byte[] rgbData, int length)
   {
      if(m_Active == 1 && m_DvrMode == 1 && PlayStop == 0)
      {
         Playing = 1;
         Log.d("PLAY", "Playing1");
         PlayView.ShowImageWh(rgbData, length);
         Log.d("PLAY", "Playing0");
         Playing = 0;
      }
   }

   public void RefreshFolder(String path)
   {
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
   }

   Bitmap [] bmp = new Bitmap[16];
   
   /**
    * snd is a header: the one-based channel is at byte 0 (1..16), the mode at byte 34, and the
    * time at bytes 37..43. Live frames draw only when all channels are shown or the packet's
    * channel is the selected one.
    */
   public void ShowImage(byte[] snd, byte[] Rcv, int length){
      int ch = snd[0];
      int ActMode = snd[34];

      if(ch > 0 && ch <= 16 && m_Active == 1 && m_DvrMode == ActMode){
         if(m_DvrMode == 1)
         {
            if(PlayStop == 0)
            {
               Playing = 1;
               Log.d("PLAY", "Playing1");
               Log.d("PLAY", "Playing0");
               Playing = 0;
            }
         }
         else
         {
            if(m_CurCh == 0 || m_CurCh == ch)
            {
               // From here on ch is zero-based, indexing bmp and waiti: packet channel 3 becomes
               // index 2, and its marker changes waiti from 0xffff to 0xfffb.
               ch--;

               int[] dt = new int[7];
               // The year comes from two bytes, high part × 100 + low part: 20 and 7 give 2007.
               // dt[6] stays 0.
               dt[0] = snd[37] * 100 + snd[38];
               dt[1] = snd[39];
               dt[2] = snd[40];
               dt[3] = snd[41];
               dt[4] = snd[42];
               dt[5] = snd[43];

               Log.d("SH", "SHowImage " + ch + ",1920," + bmp[ch].getHeight() );
               if(bmp[ch].getWidth() != 1920 || bmp[ch].getHeight() != 1080)
                  bmp[ch] = Bitmap.createBitmap(1920, 1080, Bitmap.Config.RGB_565);

               // Models numbered 10 or below carry the marker at Rcv[75] (0x67), and the rest at
               // Rcv[68] (0x65).
               if(m_Model <= 10) {
                  if(Rcv[75] == 0x67)
                  {
                     waiti &= (~(1<<ch));
                  }
               }

               else {
                  if(Rcv[68] == 0x65) waiti &= (~(1<<ch));
               }


               if((waiti & (1<<ch)) == 0)
               {
                  bmp[ch].copyPixelsFromBuffer(ByteBuffer.wrap(m_rgb_data));
                  draw_image(bmp[ch], ch, dt);
               }
            }
         }
      }
   }

   @SuppressWarnings("deprecation")
   public void DoAudio(final byte [] SndBuf, int nSize) {
      // AudioTrack.write returns a negative error code on failure, and that code is added to the
      // total as it is. Playback starts on the first write that takes the total past
      // minBufferSize.
      int written = player.write(SndBuf,0,nSize);
      overallBytes+=written;
      if(!started && overallBytes > minBufferSize){
         player.play();
         started = true;
      }
   }

   public void _pShowDlg() {
   }

   /**
    * Created in onCreate; hidden by both disconnect paths and by CloseClick.
    */
   static NetConfig NetConfig;


   /**
    * Hides the network settings and brings back the PTZ control of the single view's channel index
    * 1.
    */
   public void CloseClick(View v) {
      NetConfig.setVisibility(View.INVISIBLE);
      m_SingleView.m_ch[1].ptz.setVisibility(View.VISIBLE);
   }
}

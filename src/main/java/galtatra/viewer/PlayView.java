/*
 * Plays back recorded video frames in a full-screen activity, driven by pause, play, reverse, fast
 * and step buttons. Packets reach ShowImageWh, which copies them into a three-slot ring buffer in
 * CMyRunnable. A background thread in run() drains that buffer, splits each packet into up to 30
 * sub-frames, paces them and draws them through SingleView. ShowImage instead handles a frame on
 * the caller's thread and waits for each draw on the UI thread. The button handlers set m_Play,
 * m_PlayFast, m_PlayDir and m_PlayStep and send a four-byte control packet, and both decode paths
 * read those fields to pause, step or skip. AnViewer.PlayStop is the shared flag the loops poll:
 * it is cleared 100 ms after onCreate and set again on close or destroy.
 */
package galtatra.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class PlayView extends Activity     
{
	/**
	 * 1 while playing and 0 while paused; before each frame the decoders hold while it is 0 and no
	 * step is pending.
	 */
	int m_Play      = 1;
	/**
	 * Set to 1 by a fast button pressed while paused, which lets one frame through; the decoders
	 * reset it to 0 when they take that frame.
	 */
	int m_PlayStep  = 0;
	/**
	 * 0 for forward and 1 for backward, as set by the buttons.
	 */
	int m_PlayDir   = 0;
	/**
	 * Direction the decoders last saw; when it differs from m_PlayDir, the direction has changed.
	 */
	int m_OldDir   = 0;
	/**
	 * Speed factor: 0 for normal play, otherwise 2, 4 and so on up to 128. It also picks how long
	 * each packet is paced.
	 */
	int m_PlayFast  = 0;
	SingleView m_SingleView;
	/**
	 * Number of packets still to drop after a direction change; see the skip check in the
	 * decoders.
	 */
	int m_SkipCnt = 0;
	/**
	 * The six header values of the packet at which the direction changed; dropping ends early when
	 * a packet carries the same six values.
	 */
	int m_dt[] = new int[7];
	/**
	 * Reused target bitmap, recreated only when its size differs from the one a decoder needs.
	 */
	Bitmap bmp;
	
	/**
	 * Pairs one CMyRunnable with the thread that runs it; Add feeds packets in from the caller's
	 * thread, and start must run once before anything is drained.
	 */
	public class CDecThread {
		CMyRunnable myr = new CMyRunnable();
		Thread t = new Thread(myr);
		public void Add(byte[] data, int i, int size ) { 
			myr.Add(data, i, size); 
		}
		
		public void start() { t.start(); }
	}
	public CDecThread dec_thread = null;
	/**
	 * ShowImage sets this to 1 before posting a draw to the UI thread, and that draw sets it back
	 * to 0, so ShowImage can wait for the draw; it is volatile so each thread sees the change.
	 */
	volatile int wait_decode = 0;
	
	// ring buffer of received packets, drained by run()
	class CMyRunnable implements Runnable {
		/**
		 * One slot is always kept empty to tell full from empty, so at most two packets wait;
		 * front 2 and rear 0 is full because (2+1)%3 is 0.
		 */
		final int max_cnt = 3;
		/**
		 * m_front is the next slot to write and m_rear the next slot to read; when they are equal
		 * the buffer is empty. m_running counts the callers currently inside Add.
		 */
		volatile int m_front=0, m_rear=0, m_running=0;
		final int max_size = 1024*1024;
		int[] m_size = new int[max_cnt];
		/**
		 * Each slot preallocates 1 MiB, so Add drops any packet of max_size bytes or more.
		 */
		byte[][] m_data = new byte[max_cnt][max_size];
		
		public CMyRunnable() {
			for( int i=0; i<max_cnt; i++ ) {
			}			
		}
		
		/**
		 * Copies size bytes from data at offset i into the slot at m_front, sleeping the caller in
		 * 100 ms steps while the buffer is full. It gives up without copying once playback stops
		 * or when the packet's channel byte (index 8, minus 1) is not the shown channel, and drops
		 * the packet if the size or offset falls outside the slot or the array.
		 */
		public void Add(byte[] data, int i, int size ) { 
			m_running++;
			for( ;AnViewer.PlayStop == 0 && data[8]-1 == m_SingleView.m_channel;) {
				try {
					// buffer full: wait for the reader
					if( (m_front+1)%max_cnt == m_rear ) {
						Thread.sleep(100, 0);
						continue;
					}
					if( size >= 0 && size < max_size && i >= 0 && i <= data.length - size ) {
						m_size[m_front] = size;
						System.arraycopy(data, i, m_data[m_front], 0, size);
						// The write index advances only after the copy, so run() sees the slot
						// only once its bytes and size are stored.
						if( m_front < max_cnt-1 )
							m_front++;
						else 
							m_front = 0;
			       	}
					break;
				} catch (Exception e) {
				}
			}
			m_running--;
		}

		/**
		 * Polls every 100 ms until PlayStop is set. When a packet is queued it hides the loading
		 * indicator, then either drops the packet while a skip is pending or draws its sub-frames
		 * and sleeps out the rest of the packet's time slot. When the buffer is empty it shows the
		 * indicator and waits another 500 ms.
		 */
		public void run() {
			for( ;AnViewer.PlayStop == 0; ) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				try {
					if( m_front != m_rear ) {
						
						PlayView.this.runOnUiThread(new Runnable() {
				            @Override
				         public void run() {
						ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar2);
						pb.setVisibility(View.INVISIBLE);
				        }
						});
						// packet and frame both name the slot at m_rear, which Add cannot
						// overwrite until m_rear advances.
						byte[] packet = m_data[m_rear];
						
						int channel = 0;
						// The channel byte is 1-based: 0 or a negative value maps to channel 0,
						// and 18 maps to (18-1)%16 = 1.
						if( packet[8] > 0 )
							channel = (packet[8]-1)%16;
						byte[] frame = m_data[m_rear];
						int[] info = new int[10];
						// Six values come from header bytes 9 to 15, with the first two bytes
						// merged as high*100+low (3 and 7 give 307); they identify the packet for
						// the skip check.
						info[0] = (int)packet[9]*100+(int)packet[10];
						info[1] = (int)packet[11];
						info[2] = (int)packet[12];
						info[3] = (int)packet[13];
						info[4] = (int)packet[14];
						info[5] = (int)packet[15];
						// After a direction change up to eight packets are dropped: each mismatch
						// lowers the count, and a packet matching m_dt ends the skip but is
						// dropped as well.
						if( m_SkipCnt > 0 ) {
							if( info[0] == m_dt[0] 
								&&info[1] == m_dt[1]
								&&info[2] == m_dt[2]
								&&info[3] == m_dt[3]
								&&info[4] == m_dt[4]
								&&info[5] == m_dt[5] ) {
								m_SkipCnt = 0;
							} else {
								m_SkipCnt--;
							}
							if( m_rear < max_cnt-1 )
								m_rear++;
							else 
								m_rear = 0;
							
							continue;
						}
						// The sub-frame count is read from a fixed header byte and capped at 30;
						// sub-frames start at offset 512.
						int cnt = frame[512-133];
						if( cnt > 30 ) 
							cnt = 30;
						int pos = 512;
						Calendar cal = Calendar.getInstance();		
						long start, end;

						start = cal.get(Calendar.SECOND)*1000 + cal.get(Calendar.MILLISECOND);
						
						for( int i=0; i<cnt; i++ ) {
							
							// Each sub-frame is a 20-byte header followed by rgb_size bytes, and
							// the loop stops when either would run past the stored packet size.
							if( pos < 0 || pos+20 > m_size[m_rear] )
								break;
							int rgb_size  = (int)AnViewer.client_wh.byte_to_long(m_data[m_rear], pos+8);

						 	if( rgb_size < 0 || pos+rgb_size > m_size[m_rear] )
						 		break;
						 			
						 	// Little-endian 16-bit values from header bytes 4-5 and 6-7; for
						 	// example, bytes 0x80 and 0x07 give 7*256+128 = 1920.
						 	info[6] = (int)(packet[pos+5]&0xff)*256 + (int)(packet[pos+4]&0xff);
							info[7] = (int)(packet[pos+7]&0xff)*256 + (int)(packet[pos+6]&0xff);	
							info[8] = (int)packet[pos+1];
							
							// Holds here while paused until a step is requested or playback stops.
							for( ;m_Play==0&&m_PlayStep==0&&AnViewer.PlayStop == 0;) {}
							if( AnViewer.PlayStop == 1 )
								break;
							// Above 4x speed, with no step pending, a direction change is only
							// recorded. Otherwise the step is cleared, and on a direction change
							// this packet's values go to m_dt, an eight-packet skip starts and the
							// rest of the packet is abandoned.
							if( m_PlayStep != 1 && m_PlayFast > 4 ) {
								if( m_PlayDir != m_OldDir )
									m_OldDir = m_PlayDir;
							} else {
								m_PlayStep = 0;
								if( m_PlayDir != m_OldDir ) {	
									m_OldDir = m_PlayDir;
									m_SkipCnt = 8;
									System.arraycopy(info, 0, m_dt, 0, 6);
									break;
								}
							}
							
						 	// Stops drawing once another channel is shown.
						 	if( m_SingleView.m_channel != channel )
						 		break;
						 	if( bmp.getWidth()!=1920 || bmp.getHeight()!=1080 )
						 		bmp = Bitmap.createBitmap(1920, 1080, Bitmap.Config.RGB_565);
						 	// The pixels copied into the 1920x1080 RGB_565 bitmap come from
						 	// AnViewer.m_rgb_data, not from the packet bytes.
						 	bmp.copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.m_rgb_data));
						 	m_SingleView.draw_image(bmp, channel, info);
							pos += 20;
					 		pos += rgb_size;
					 		// In reverse or at any fast speed only the first sub-frame is shown;
					 		// otherwise sub-frames follow 30 ms apart.
					 		if( pos >= m_size[m_rear] || m_PlayDir == 1 || m_PlayFast>0 )
					 			break;
					 		Thread.sleep(30, 0);
						}
					// Frees the slot whether the loop finished or broke out early.
					if( m_rear < max_cnt-1 )
						m_rear++;
					else
						m_rear = 0;
					
					// At normal speed and at 2x the whole packet is paced to 1000 ms or 500 ms.
					// For example, start 59500 and end 300 give 300+60000-59500 = 800 ms elapsed,
					// so a 1000 ms slot sleeps 200 ms. Above 2x there is no pacing.
					if( m_PlayFast <= 2 ) {
				 		int wait = 1000;
				 		if( m_PlayFast == 2 )
				 			wait = 500;
				 		Calendar cal2 = Calendar.getInstance();
				 		end = cal2.get(Calendar.SECOND)*1000 + cal2.get(Calendar.MILLISECOND);
				 		// elapsed time, wrapping at the minute
				 		if( start < end )
				 			end = end - start;
				 		else
				 			end = end + (60*1000 - start);
				 		Thread.sleep(wait - end);
				 	}
					}
					else {
						PlayView.this.runOnUiThread(new Runnable() {
				            @Override
				         public void run() {
						ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar2);
						pb.setVisibility(View.VISIBLE);
				        }
						});
						Thread.sleep(500, 0);
					}
				} catch (final Exception e) {
				} 
			}
		}
		
	}
	       
    @Override    
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);    
        // Placeholder bitmap; its size matches neither decoder, so the first drawn frame replaces
        // it.
        bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.play_view);    
        m_SingleView = new SingleView(AnViewer.viewer);
        LinearLayout layout3 = (LinearLayout)findViewById(R.id.play_view_linearLayout2);
        
        layout3.addView(m_SingleView);
        
        // Hides relativeLayout2 and calls SetPtzFlag(0) on the first three channel views of
        // SingleView.
        for( int i=0; i<3; i++)  {
        	RelativeLayout layoutx = (RelativeLayout)m_SingleView.m_ch[i].findViewById(R.id.relativeLayout2);   
        	layoutx.setVisibility(View.GONE);
        	m_SingleView.m_ch[i].SetPtzFlag(0);
        }
        m_Play = 1;
        SetPlayText();
        AnViewer.PlayView = this;
        (new Handler()).postDelayed(new Runnable() {
 			@Override
 			public void run() {
 				m_SingleView.SetChannel(0);
 				m_SingleView.Clear();
 				Log.d("PLAY", "create");
 				// Playback is enabled only here, 100 ms after creation, once channel 0 is selected
 				// and the view cleared; while PlayStop is 1, ShowImageWh ignores packets.
 				AnViewer.PlayStop = 0;
 			}
 		}, 100);        
    }    
    @Override    
    public void onDestroy() {    
        super.onDestroy();  
        // Leaving by the back key ends the decode loops as Close does.
        AnViewer.PlayStop = 1;
        Log.d("PLAY", "destroy");
    }
    
    void SetMainViewer(AnViewer viewer) {
    	
    }
	
	
    /**
     * Handles all five playback buttons by view id. It updates the playback fields, sends a
     * NET_PLAY_CTRL packet made of the play flag, the speed, a zero byte and the direction, then
     * refreshes the status text.
     */
    public void play_buttonPlayClick(View v) {
		int olddir = m_PlayDir;
		int oldp = m_Play;
		if (v.getId() == R.id.play_buttonPause)
		{
			m_Play = 0;
			m_PlayFast = 0;
			// Pause sends a control packet only on the change from playing to paused, and it
			// resets the fast buttons' labels.
			if (oldp == 1) {
				byte[] buffer = new byte[4];
				buffer[0] = (byte)m_Play;
				buffer[1] = (byte)m_PlayFast;
				buffer[2] = 0;
				buffer[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
			}
			Button btn = (Button) findViewById(R.id.play_buttonPlayFast);
			btn.setText("|>");
			btn = (Button) findViewById(R.id.play_buttonBackFast);
			btn.setText("<|");
		} else if (v.getId() == R.id.play_buttonPlay) {
			m_PlayDir = 0;
			m_Play = 1;
			m_PlayFast = 0;

			byte[] buffer = new byte[4];
			buffer[0] = (byte)m_Play;
			buffer[1] = (byte)m_PlayFast;
			buffer[2] = 0;
			buffer[3] = (byte)m_PlayDir;
			AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
			Button btn = (Button) findViewById(R.id.play_buttonPlayFast);
			btn.setText(">>");
			btn = (Button) findViewById(R.id.play_buttonBackFast);
			btn.setText("<<");
		} else if (v.getId() == R.id.play_buttonBack) {
			m_PlayDir = 1;
			m_Play = 1;
			m_PlayFast = 0;
			byte[] buffer = new byte[4];
			buffer[0] = (byte)m_Play;
			buffer[1] = (byte)m_PlayFast;
			buffer[2] = 0;
			buffer[3] = (byte)m_PlayDir;
			AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
			Button btn = (Button) findViewById(R.id.play_buttonPlayFast);
			btn.setText(">>");
			btn = (Button) findViewById(R.id.play_buttonBackFast);
			btn.setText("<<");
		}  else if (v.getId() == R.id.play_buttonPlayFast) {
			m_PlayDir = 0;
			if (m_Play == 1) {
				// Repeated presses in the same direction double the speed (2, 4 ... 128, then back
				// to 2). Switching direction keeps the current speed, or starts at 2 from normal
				// play.
				if (olddir == m_PlayDir) {
					if (m_PlayFast <= 0 || m_PlayFast >= 128)
						m_PlayFast = 2;
					else
						m_PlayFast *= 2;
				} else if (m_PlayFast == 0) {
					m_PlayFast = 2;
				}
				byte[] buffer = new byte[4];
				buffer[0] = (byte)m_Play;
				buffer[1] = (byte)m_PlayFast;
				buffer[2] = 0;
				buffer[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
			} else {
				// paused: step a single frame
				byte[] buffer = new byte[4];
				buffer[0] = (byte)1;
				buffer[1] = 0;
				buffer[2] = 0;
				buffer[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
				m_PlayStep = 1;
			}
		} else if (v.getId() == R.id.play_buttonBackFast) {
			m_PlayDir = 1;
			if (m_Play == 1) {
				if (olddir == m_PlayDir) {
					if (m_PlayFast <= 0 || m_PlayFast >= 128)
						m_PlayFast = 2;
					else
						m_PlayFast *= 2;
				} else if (m_PlayFast == 0) {
					m_PlayFast = 2;
				}
				byte[] buffer = new byte[4];
				buffer[0] = (byte)m_Play;
				buffer[1] = (byte)m_PlayFast;
				buffer[2] = 0;
				buffer[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
			} else {
				// paused: step a single frame
				byte[] buffer = new byte[4];
				buffer[0] = (byte)1;
				buffer[1] = 0;
				buffer[2] = 0;
				buffer[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buffer, 4);
				m_PlayStep = 1;
			}
		}
		SetPlayText();
	}
    
    
    /**
     * Shows the mode as ||, > or <, or as >> or << followed by the speed; reverse at 4x gives "<<4
     * ".
     */
    public void SetPlayText() 
	{	
		if( m_Play == 0 ) {
			m_SingleView.SetPlayText("||  ");
		} else if( m_PlayFast > 0 ) { 
			if( m_PlayDir == 0 )
				m_SingleView.SetPlayText(">>"+m_PlayFast+"  ");
			else 
				m_SingleView.SetPlayText("<<"+m_PlayFast+"  ");
		} else if( m_PlayDir == 0 )
			m_SingleView.SetPlayText(">  ");
		else
			m_SingleView.SetPlayText("<  ");
			
	}
   
    
    
    public void play_buttonCloseClick(View v) 
	{
    	// Setting PlayStop first ends the decode loops and makes ShowImageWh ignore new packets;
    	// the all-zero control packet carries play flag 0, and the activity finishes 500 ms later.
    	AnViewer.PlayStop = 1;
    	AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, new byte[4], 4);
    	(new Handler()).postDelayed(new Runnable() {
 			@Override
 			public void run() {
 				Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
 			}
 		}, 500);
       	 	 
	}
    
    /**
     * Starts the decode thread with the first packet that arrives after playback is enabled, then
     * queues the packet; the caller blocks in Add while the ring buffer is full.
     */
    public void ShowImageWh( byte[] packet, int size) 
	{
    	if( AnViewer.PlayStop == 1 )
    		return;
    	if( dec_thread == null ) {
    		dec_thread = new CDecThread();
    		dec_thread.start();
    	}
    	try {
            dec_thread.Add( packet, 0, size );
        } catch (Exception e) {
        }
	}
    
    /**
     * Decodes and draws up to 30 frames of one packet on the calling thread, pausing, stepping and
     * skipping as run() does, and paces the packet to 1000 ms or 500 ms at normal or 2x speed.
     * Each draw is posted to the UI thread, and the loop spins on wait_decode until that draw
     * finishes.
     */
    public void ShowImage( byte[] packet, byte[] frame, int size) 
	{
    	
    	if( size <= 4 ) {
    		return;
    	}
    	
		// The channel byte is 1-based and must give 0 to 15; packets shorter than 44 bytes lack
		// the header bytes 37-43 read below.
		final int channel = packet[0]-1;
		if( channel < 0 || channel >= 16 ) {
			return;
		}
		if( packet.length < 44 ) {
			return;
		}
		
		int offset = 0;
		
		int model_size = 0;
		int hd_type = 0;
		// Models up to 10 use a 64-byte prefix and a 3-byte length field; later models use no
		// prefix and a 43-byte header.
		if( AnViewer.m_Model <= 10  ) {
			hd_type = 0;
			model_size = 64;
		} else {
			hd_type = 1;
			model_size = 0;
		}

		final int[] info = new int[7];
		info[0] = (int)packet[37]*100+(int)packet[38];
		info[1] = (int)packet[39];
		info[2] = (int)packet[40];
		info[3] = (int)packet[41];
		info[4] = (int)packet[42];
		info[5] = (int)packet[43];
		
		// Same skip rule as run(): up to eight packets are dropped after a direction change.
		if( m_SkipCnt > 0 ) {
			if( info[0] == m_dt[0] 
				&&info[1] == m_dt[1]
				&&info[2] == m_dt[2]
				&&info[3] == m_dt[3]
				&&info[4] == m_dt[4]
				&&info[5] == m_dt[5] ) {
				m_SkipCnt = 0;
			} else {
				m_SkipCnt--;
			}
			return;
		}
		
		if( bmp.getWidth()!=352 || bmp.getHeight()!=240 ) {
			bmp = Bitmap.createBitmap(352, 240, Bitmap.Config.RGB_565);
		}
		
		int rgb_size=0;
		
    		Calendar cal = Calendar.getInstance();
      		long start = cal.get(Calendar.SECOND)*1000 + cal.get(Calendar.MILLISECOND);      		
      		for( int cnt=1; cnt<=30; cnt++ ) {
				int hdr_len = (hd_type == 0) ? 3 : 43;
				if( offset < 0 || offset+model_size+hdr_len > frame.length )
					break;
				if( hd_type == 0 ) {
					// For example, bytes 0x00, 0x00 and 0x01 at offsets 0 to 2 give (1<<12)*4 =
					// 16384 bytes.
					rgb_size = (((frame[offset+model_size+2]&0xff)<<12)+((frame[offset+model_size+1]&0xff)<<4)+((frame[offset+model_size+0]&0xff)>>4))*4;
				} else {
					// A 20-bit value from bytes 40-42 is rounded up to a multiple of 8, with exact
					// multiples gaining 8, and then 64 is added; 100 gives (108/8)*8+64 = 168.
					rgb_size = (((frame[offset+model_size+42]&0x0f)<<16)+((frame[offset+model_size+41]&0xff)<<8)+(frame[offset+model_size+40]&0xff)+8)/8;
					rgb_size = rgb_size*8+64;
				}
				for( ;m_Play==0&&m_PlayStep==0&&AnViewer.PlayStop == 0;) {}
				if( AnViewer.PlayStop == 1 )
					return;
				
				// Here any fast speed only records a direction change. Normal speed or a step
				// clears the step and, on a change, starts the skip and drops the rest of the
				// packet.
				if( m_PlayStep != 1 && m_PlayFast != 0 ) {
			 		if( m_PlayDir != m_OldDir )
						m_OldDir = m_PlayDir;
				} else {
					m_PlayStep = 0;
			 		if( m_PlayDir != m_OldDir ) {
						m_OldDir = m_PlayDir;
						m_SkipCnt = 8;
						System.arraycopy(info, 0, m_dt, 0, 6);
						return;
			 		}
				}
				
			 	if( m_SingleView.m_channel != channel )
			 		return;
			 	// The flag is cleared in the finally block of the posted draw, so the wait below
			 	// ends even if the draw throws.
			 	wait_decode = 1;
			 	final int f_cnt = cnt;
			 	runOnUiThread(new Runnable()
				{
		            @Override
		         public void run()
		            {
		            	try {
							bmp.copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.viewer.get_rgb_data()));
							m_SingleView.draw_image(bmp, channel, info);
							
							// Appends this frame's number within the packet to the second channel
							// view's alter_text, such as ".3" for the third frame.
							String str = ((TextView) m_SingleView.m_ch[1].findViewById(R.id.alter_text)).getText().toString();
							str += "." + f_cnt;
							((TextView) m_SingleView.m_ch[1].findViewById(R.id.alter_text)).setText(str);
						} catch (final Exception e) {}
						finally {
							wait_decode = 0;
		            	}
		            }
				});
			 	
			 	while( wait_decode == 1 ) {
			 	}
	 		// In reverse or fast play only the first frame of the packet is drawn.
	 		if( m_PlayDir == 1 || m_PlayFast>0 ) {
	 			break;
			}
	 		
	 		offset += rgb_size;
	 		// Stops when the next frame's prefix would start at or beyond the packet size.
	 		if( offset+model_size >= size )
	 			break;
    	}
		
	 	// Same pacing as run(): the packet is filled out to 1000 ms at normal speed or 500 ms at
	 	// 2x.
	 	if( m_PlayFast <= 2 ) {
	 		int wait = 1000;
	 		if( m_PlayFast == 2 )
	 			wait = 500;
	 		Calendar cal2 = Calendar.getInstance();
	 		long end = cal2.get(Calendar.SECOND)*1000 + cal2.get(Calendar.MILLISECOND);
	 		// elapsed time, wrapping at the minute
	 		if( start < end )
	 			end = end - start;
	 		else
	 			end = end + (60*1000 - start);
 			try {
 				Thread.sleep(wait - end);
 			} catch (Exception e) {
 			}
	 	}

	}



}

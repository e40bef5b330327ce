/*
 * Lays out up to sixteen ChFrame channel views in a table of two to four rows, sizes each cell
 * from the screen metrics and tracks one selected channel. DoSplit rebuilds the rows for a channel
 * count and then calls ResizeAll. SelectChannel moves the highlight between frames. A background
 * draw thread drains queued image_data entries oldest first into their channel's frame while
 * running stays true.
 */
package galtatra.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class SplitView extends TableLayout{
	int m_Split;
	/**
	 * All sixteen frames are created once in Init and reused; DoSplit only changes which ones are
	 * attached.
	 */
	ChFrame m_ch[] = new ChFrame[16];
	AnViewer m_viewer;
	TableRow m_row[] = new TableRow[4];
	Context m_context;
	/**
	 * Stays -1 until Init's first SelectChannel(0).
	 */
	int m_CurCh = -1;

	List<image_data> image_dataList = new ArrayList<image_data>();
	public boolean running = false;

	/**
	 * Polls every 10 ms and draws and removes the oldest queued item whenever the list is
	 * non-empty.
	 */
	Thread draw_thread = new Thread(new Runnable() {
		public void run() {
			running = true;
			Log.d("TEST", "RUNING IMAGE_THREAD");
			while (running){
				if(!image_dataList.isEmpty()) {
					image_data image = image_dataList.get(0);
					m_ch[image.getCh()].draw_image(image.getBitmap(), image.getCh(), image.getDt());
					image_dataList.remove(0);
					Log.d("TEST", "DRAWTHREAD0 ");
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d("TEST", "DRAWTHREAD ");
			}
		}
	});


	public SplitView(Context context) {
		super(context);
		m_viewer = (AnViewer)context;	
		m_context = context;
		Init();
		
	}
	
	public SplitView( Context context, AttributeSet attrs ){
		super( context, attrs);
		m_viewer = (AnViewer)context;
		m_context = context;
		Init();
	}

	public void Init() {
		for(int i=0;i<4;i++){
			m_row[i] = new TableRow(m_context);
		}
		for(int i=0;i<16;i++){
			m_ch[i] = new ChFrame(m_context);
			m_ch[i].SetChannel(i);
			m_ch[i].SetPtzFlag(0);
		}
		DoSplit(1);
		SelectChannel(0);
	}
	
	public void Clear(){
		for(int i=0;i<16;i++){
			m_ch[i].ClearImage(0);
			m_ch[i].startDrawing();
		}
	}

	/**
	 * A split of 16 uses 4 rows, 8 or 9 use 3, and any other value uses 2. Channel i goes into row
	 * i/row, so with split 4, channels 0-1 fill row 0 and channels 2-3 fill row 1.
	 */
	public void DoSplit(int split) {
		int row = 2;
		m_Split = split;
		
		DisplayMetrics metrics = new DisplayMetrics();
		m_viewer.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		
		switch(split){
		case 16:
			row = 4;
			break;
		case 8:
		case 9:
			row = 3;
			break;
		}

		for(int i=0;i<row;i++){
			m_row[i].removeAllViews();
		}
		removeAllViews();
		for(int i=0;i < split;i++){
			m_row[i/row].addView(m_ch[i]);
		}

		for(int i=0;i<row;i++){
			addView(m_row[i]);
		}
		ResizeAll(w,h);
	}

	public void ResizeAll(int w, int h) {
		int row = 2;
		switch(m_Split){
		case 16:
			row = 4;
			break;
		case 8:
		case 9:
			row = 3;
			break;
		}

		for(int i=0;i<m_Split;i++){
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)m_ch[i].getLayoutParams();
			if(AnViewer.model_type.equals("anx")) {
				// Cells keep a 3:2 shape. When the width is under two thirds of the height, the
				// width decides: for example w 1080 with 2 rows gives 540 by 360. Otherwise the
				// height, less 14, decides.
				if (w * 3 < h * 2) {
					param.width = w / row;
					param.height = param.width * 2 / 3;
				} else {
					param.height = (h / row)-14;
					param.width = param.height * 3 / 2;
				}
			}else{
				param.width = w;
				param.height = w;
			}
			// A landscape size overrides the cell with the full w by h.
			if(w>h){
				param.width = w;
				param.height = h;
			}
			if(m_viewer.deviceWidth < m_viewer.deviceHeight){
				param.height+=14;
			}
			m_ch[i].setLayoutParams(param);
			m_ch[i].Resize(param.width, param.height);

			Log.d("ResizeAll", "Viewer Width = "+m_viewer.deviceWidth+" Height = "+m_viewer.deviceHeight+"w = "+w+" h = "+h);
		}
	}


	public void draw_image(Bitmap bitmap, int ch, int[] dt) {
		m_ch[ch].draw_image(bitmap,ch,dt);
	}

	class image_data{
		Bitmap bitmap;
		int ch;
		int[] dt;

		public image_data(Bitmap bitmap, int ch, int[] dt){
			this.bitmap = bitmap;
			this.ch = ch;
			this.dt = dt;
		}

		public Bitmap getBitmap() {return bitmap;}
		public int getCh() { return ch; }
		public int[] getDt() { return dt; }
	}

	public boolean isRunning(){
		return running;
	}
	public void draw_stop(){
		running = false;
		if(draw_thread.isAlive()) {
			draw_thread.interrupt();
		}
	}

	public void draw_start(){
	}

	public void SelectChannel(int index){
		int pre_sel = m_CurCh;
		// Acts only when the index changes, and clears the previous frame's highlight unless none
		// was selected.
		if(index != pre_sel){
			if(pre_sel != -1){
				m_ch[pre_sel].SelectChannel(false);
			}
			m_ch[index].SelectChannel(true);
			m_CurCh = index;
		}
	}

	public int GetCurCh(){
		return m_CurCh;
	}
}

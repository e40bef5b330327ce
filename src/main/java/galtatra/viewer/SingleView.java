/*
 * A horizontal scroller that holds three ChFrame views side by side: the previous, current and
 * next channel, wrapping around the channel count from AnViewer.viewer. SetChannel reassigns all
 * three when the channel changes, while images and play text go only to the middle frame. Each
 * frame is sized to the full display when it is built, and all three can be resized together
 * later.
 */
package galtatra.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SingleView extends HorizontalScrollView {
	/**
	 * Index 1 is the current channel; 0 and 2 hold its neighbours.
	 */
	ChFrame m_ch[] = new ChFrame[3];
	LinearLayout m_Layout;
	/**
	 * Stays -1 until a channel is set; while it is -1, draw_image accepts images for any channel.
	 */
	int m_channel = -1;
	int m_zoom = 0;
	boolean zoommode = false;

	public SingleView(Context context) {
		super(context);

		Init();
	}

	public SingleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Init();
	}

	public SingleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Init();
	}

	public void SetZoom(int z) {
		m_zoom = z;
	}

	public void SetChannel(int ch) {
		
		//only update the frames when the channel changes
		if (m_channel != ch){
			int chNum = AnViewer.viewer.GetChNum();
			
			// Adding chNum before subtracting keeps the result non-negative: with 16 channels,
			// channel 0 gets neighbours 15 and 1.
			m_ch[0].SetChannel((ch + chNum - 1)%chNum);
			m_ch[1].SetChannel(ch);
			m_ch[2].SetChannel((ch + 1)%chNum);
			AnViewer.viewer.SetCurChannel(ch);
		}
		m_channel = ch;
	}

	public void Init() {
		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);
		
		// Children are built with AnViewer.viewer as context rather than the constructor's, so
		// that activity must exist first.
		m_Layout = new LinearLayout(AnViewer.viewer);
		for (int i = 0; i < m_ch.length; i++){
			m_ch[i] = new ChFrame(AnViewer.viewer);
			m_ch[i].SelectChannel(true);
			m_Layout.addView(m_ch[i]);
		}
		
		addView(m_Layout);

		// addView has already given the layout params, so they can be fetched here and set to fill
		// the scroller.
		ViewGroup.LayoutParams LP = m_Layout.getLayoutParams();	
		LP.width = ViewGroup.LayoutParams.FILL_PARENT;
		LP.height = ViewGroup.LayoutParams.FILL_PARENT;
		m_Layout.setLayoutParams(LP);

		DisplayMetrics dm = new DisplayMetrics();
		AnViewer.viewer.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		for (int i = 0; i < m_ch.length; i++){
			m_ch[i].Resize(width, height);
		}

		final Handler han = new Handler();
		han.postDelayed(new Runnable(){
			@Override
			public void run(){
			}
		}, 1000);
	}
	
	public void ResizeAll(int width, int height){
		
		for (int i = 0; i < m_ch.length; i++) m_ch[i].Resize(width, height);

		final Handler han = new Handler();
		han.postDelayed(new Runnable(){
			@Override
			public void run(){
			}
		}, 500);
	}
	
	public void Clear(){
		for (int i = 0; i < m_ch.length; i++){
			if (m_ch[i] != null) m_ch[i].ClearImage(1);
		}
	}

	public int getTemp() {
		// Height of the middle frame, which is 0 before layout.
		return m_ch[1].getHeight();
	}

	public void draw_image(Bitmap iImage, int channoel, int[] mask){
		// Only the middle frame is drawn into.
		if (m_channel== -1 || m_channel == channoel){
			m_ch[1].draw_image(iImage, channoel, mask);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		Log.d("sc", "TouchEvent:"+ev.getAction()+" - "+m_zoom);
		return super.onTouchEvent(ev);
	}

	void SetPlayText(String text){
		m_ch[1].SetPlayInfo(text);
	}
}

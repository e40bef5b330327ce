/*
 * Shows popupview in a popup the full width of the screen and 270 px tall at the bottom centre;
 * popupview must be set before ShowPopup.
 */
package galtatra.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PtzPopup {
	PopupWindow popup;
	View popupview;
	AnViewer m_viewer;
	
	public PtzPopup()
	{
		
	}
	
	public PtzPopup(Context context)
    {
        // Throws ClassCastException if the context is not an AnViewer.
        m_viewer    = (AnViewer) context;
    }
	
	public void ShowPopup()
	{
		popup = new PopupWindow(popupview, WindowManager.LayoutParams.MATCH_PARENT, 270, true);
		popup.showAtLocation(popupview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	

}

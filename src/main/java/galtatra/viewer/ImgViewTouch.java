package galtatra.viewer;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view a ChFrame shows its frames in.
 */
public class ImgViewTouch extends ImageView {

	public ImgViewTouch(Context context) {
		super(context);
	}

	/**
	 * Shows the whole picture, scaled into the view's current size.
	 */
	public void init() {
		setScaleType(ScaleType.FIT_CENTER);
	}
}

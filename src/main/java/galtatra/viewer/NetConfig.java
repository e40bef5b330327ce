package galtatra.viewer;

import android.content.Context;
import android.view.View;

/**
 * The network settings view that AnViewer creates for itself and hides again on disconnect.
 */
public class NetConfig extends View {

	public NetConfig(Context context) {
		super(context);
	}
}

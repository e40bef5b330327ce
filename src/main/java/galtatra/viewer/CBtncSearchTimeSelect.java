/*
 * An Android activity whose onCreate only calls the base class and sets no content.
 */
package galtatra.viewer;

import android.app.Activity;
import android.os.Bundle;

public class CBtncSearchTimeSelect extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}		
	
}

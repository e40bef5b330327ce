/*
 * Holds only a log tag constant and has no behaviour of its own.
 */
package galtatra.viewer;

public class GCMIntentService {

	static private final String TAG = "GCMIntentService";
}

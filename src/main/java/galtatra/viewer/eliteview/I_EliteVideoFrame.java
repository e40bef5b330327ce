package galtatra.viewer.eliteview;

public interface I_EliteVideoFrame {

    /**
     * videoType and chanelNum identify the stream; frameSize gives the valid bytes in videoFrame.
     */
    void showVideoFrame(boolean videoType, int chanelNum, long timeStamp, int frameSize,byte videoFrame[]);

    void SearchListener(int state, byte[] buffer, int rtc);
}

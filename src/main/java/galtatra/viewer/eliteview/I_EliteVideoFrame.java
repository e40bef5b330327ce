package galtatra.viewer.eliteview;

public interface I_EliteVideoFrame {

    /**
     * videoType tells live from recorded and seqNum is the packet's sequence number; frameSize
     * gives the valid bytes in videoFrame.
     */
    void showVideoFrame(boolean videoType, int seqNum, long timeStamp, int frameSize,byte videoFrame[]);

    void SearchListener(int state, byte[] buffer, int size);
}

package galtatra.viewer.eliteview;

import java.nio.ByteBuffer;

public interface I_EliteRecver {
    void setSender(I_EliteSender sender);
    /**
     * 수신된 데이터 처리
     * @param bb 수신 데이터가 담긴 버퍼
     * @param len 수신된 길이
     */

    void onReceived(ByteBuffer bb, int len);

    void onClosed();
}

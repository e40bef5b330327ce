package galtatra.viewer;

import java.util.Arrays;

/**
 * Reassembles a stream sent in numbered pieces into one fixed 2 MB buffer; the same array is
 * returned every time, so a caller must copy it before the next packet 0 clears it.
 */
public class StreamBuffer {

    private int totalPacketCount = 0;
    private int packetNumber = 0;
    private int streamLength = 0;
    private byte streamBuffer[] = new byte[1024 * 1024 * 2]; // 버퍼 2MB 잡음

    /*
    pushBuffer : 분할된 전달받은 데이터 스트림을 버퍼에 적재하고 모두 입력되면 데이터를 리턴함
    @param m_Stream : 버퍼에 입력할 로우 스트림 데이터의 조각
    @param ParketNumber : 현재 보내는 패킷의 번호
    @param ParketCount : 보낼 스트림 데이터의 총 패킷 수.
    @return : 모든 버퍼가 입력이 다 되었을 때는 스트림 데이터, 아닐때는 null
     */
    public byte[] pushBuffer(byte[] m_Stream, int ParketNumber, int ParketCount)
    {
        // 패킷 번호가 0이면 버퍼 초기화
        if(ParketNumber == 0)
        {
            Arrays.fill(streamBuffer, (byte) 0);// 버퍼 깨끗히
            streamLength = 0;
        }

        // 버퍼 용량을 넘는 조각은 적재하지 않음
        if(m_Stream == null || m_Stream.length > streamBuffer.length - streamLength)
        {
            // A null or overflowing piece is dropped without touching streamLength, so later
            // pieces are appended directly after the last accepted one.
            return null;
        }

        // 버퍼 데이터 적재
        System.arraycopy(m_Stream, 0, streamBuffer, streamLength, m_Stream.length);

        streamLength += m_Stream.length;

        // 모든 버퍼가 채워 졌을 때
        if(ParketNumber== ParketCount-1)
        {
            // The whole 2 MB array is returned, not a trimmed copy; bytes past streamLength are
            // zero from the last reset, so the caller must know the real length.
            return streamBuffer;
        }
        else
        {
            return null;
        }
    }
}

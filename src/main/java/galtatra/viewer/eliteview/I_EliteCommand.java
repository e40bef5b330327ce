package galtatra.viewer.eliteview;

/**
 * Playback commands, from live start to continuous streaming of recordings.
 */
public interface I_EliteCommand {

    // 실시간 시작 패킷
    void pkt_id_realtime_start();
    void pkt_id_saved_start(byte[] play_date);// 저장 영상 시작
    void pkt_id_saved_first(byte[] list_first, byte[] list_end);
    void pkt_id_saved_next(boolean next); // 저장 영상 다음 패킷
    void pkt_id_realtime_cont(boolean stop);// 실시간 연속 on/off
    void pkt_id_saved_cont(boolean stop); // 저장 영상 연속 on/off
}

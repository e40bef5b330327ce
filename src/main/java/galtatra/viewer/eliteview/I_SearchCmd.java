/*
 * Declares saved-data commands: start from a date, first request with two dates, next.
 */
package galtatra.viewer.eliteview;

public interface I_SearchCmd {
    void pkt_id_saved_start(byte[] date);

    void pkt_id_saved_first(byte[] sDate, byte[] eDate);

    void pkt_id_saved_next(boolean next);
}

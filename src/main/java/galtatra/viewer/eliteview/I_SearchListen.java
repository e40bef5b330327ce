package galtatra.viewer.eliteview;

public interface I_SearchListen {

    /*
    검색 결과 리스너
     */
    void SearchListener(int state, byte[] buffer, int size);
}

/*
 * Enumerates network commands: live and search requests, then playback controls for search at
 * normal, paused, fast and reverse rates.
 */
package galtatra.viewer;

enum eBtncNetCommand {
    eBtncNetCommand_ReqLive, // 실시간 요청
    eBtncNetCommand_ReqSearch, //녹화 영상 검색 요청

    eBtncNetCommand_SearchPlay,
    eBtncNetCommand_SearchPlayPause,
    eBtncNetCommand_SearchPlayFast,
    eBtncNetCommand_SearchPlayFastFast,

    eBtncNetCommand_SearchRevPlay,
    eBtncNetCommand_SearchRevPlayFast,
}

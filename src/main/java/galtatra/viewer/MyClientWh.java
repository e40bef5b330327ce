/*
 * Connects to a DVR-style host over two TCP sockets, logs in, and hands each socket to its own
 * CRecvThread: a command socket for requests and a data socket for the live frame stream. The host
 * address comes from an HTTP lookup in GetHostRequrestUrl. The variant comes from the constant
 * _eOemVer, set to Btnc. For that variant every message is a 2-byte big-endian length followed by
 * a 6-byte header and data, built by _fSetCommand, _fSendFrame, _fMakeHead and _fMakeCrc and read
 * back with _fRecvFrame or _fRecvStreamFrame. Exchanges on the command socket go through the
 * shared _cBuff while holding the lock on _cSockCommand. The other variant uses packets with a
 * 4-byte marker that are dispatched by pkt_proc. A background thread counts Limit down once a
 * second while connected, and Connect refuses to run once it reaches zero.
 */
package galtatra.viewer;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MyClientWh {
    /**
     * Shared buffer for every request on the command socket (login, VTT list, video-stream
     * requests) and also for the host FD request on the data socket; replies overwrite its data
     * buffer, so one exchange has to finish before the next one starts.
     */
    CNetRawBuff _cBuff = new CNetRawBuff();
    CNetSendSizeHandler _cSendSizeHandler = new CNetSendSizeHandler();
    CNetRecvSizeHandler _cRecvSizeHandler = new CNetRecvSizeHandler();
    byte _bPlaySpeed = 0;
    CBtncNetHeader _cNetHeader = new CBtncNetHeader();
    /**
     * One header per channel, indexed by the 0-based channel number; the 16 entries match the
     * nChNum >= 16 guard in CRecvThread, and only the AnViewer constructor fills them.
     */
    CBtncFrameHeader _cFrameHeader[] = new CBtncFrameHeader[16];
    CBtncVttInfo _cVttInfo = new CBtncVttInfo();
    ArrayList<CBtncVttTimeInfo> _cBtncVttInfo = new ArrayList<CBtncVttTimeInfo>();
    /**
     * Command socket, which is also the lock object for command exchanges; it stays null until
     * Connect creates the socket, so every _pSendCommand case checks it before locking.
     */
    Socket _cSockCommand = null;

    /**
     * While true, the data thread still reads channel frames (command 118) but drops them, so the
     * stream keeps its framing while the display is paused.
     */
    boolean _bDispStop = false;

    static final eAppOemVer _eOemVer = eAppOemVer.eAppOemVerBtnc;

    /**
     * Size of every outgoing data scratch buffer, so a request's data plus the 6 header bytes must
     * fit in 2048 bytes.
     */
    static final int iDATA_MAX_LEN = 2048;
    /**
     * Offset of the command byte inside the 6-byte header that _fSetCommand writes.
     */
    static final int iHEADER_CMD_POS = 4;
    /**
     * Header length on the wire: 2 length bytes, 2 marker bytes, the command byte, and a trailing
     * 'T'.
     */
    static final int iHPNRT_HEAD_LEN = 6;
    /**
     * An announced frame length equal to this value marks a ring-buffer frame header in
     * _fRecvStreamFrame, whose true size is read from inside it.
     */
    static final int iHPNRT_RB_HEAD_LEN = 15;

    /**
     * Calls OneDayPlayLimit about once a second for as long as the object lives; the loop only
     * ends when the thread is interrupted during its sleep.
     */
    public class LimitOneDayThread extends Thread {
        public void run() {
            try {
                while (true) {
                    OneDayPlayLimit();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public eAppOemVer _fGetAppOemVer() {
    	return _eOemVer;
    }

    public CNetRawBuff _fGetRawBuff() {
        return _cBuff;
    }

    public CNetSendSizeHandler _fGetSendSizeHandler() {
        return _cSendSizeHandler;
    }

    public CNetRecvSizeHandler _fGetRecvSizeHandler() {
        return _cRecvSizeHandler;
    }

    void _pSetPlaySpeed(byte bSpeed) {
        _bPlaySpeed = bSpeed;
    }

    byte _pGetPlaySpeed() {
        return _bPlaySpeed;
    }

    public CBtncNetHeader _fGetBtncNetHeader() {
        return _cNetHeader;
    }

    /**
     * No bounds check: i must be 0..15, the range the receive thread enforces before calling this.
     */
    public CBtncFrameHeader _fGetBtncFrameHeader(int i) {
        return _cFrameHeader[i];
    }

    CBtncVttInfo _fGetBtncVttInfo() {
        return _cVttInfo;
    }

    ArrayList<CBtncVttTimeInfo> _fGetBtncVttTimeInfo() {
        return _cBtncVttInfo;
    }

    public void _pSetDispStop(boolean bValue) {
        _bDispStop = bValue;
    }

    public boolean _fGetDispStop() {
        return _bDispStop;
    }

    public CDevInfo _fGetDevInfo() {
        return _cDevIf;
    }

    /**
     * Ends a stream according to the receive thread's State at exit. For 0 (the command socket) it
     * sends the same 'l' video-stream request that Connect sends, while holding the command lock,
     * and then closes the socket. For 1 it only closes the socket. Any other value leaves the
     * socket open.
     */
    void _pCloseSocket(int streamtype, Socket cSock) {
            try {
                switch (streamtype) {
                    case 0: {
                        synchronized (_cSockCommand) {
                            if (cSock.isConnected()) {
                                byte cb2Recv[] = new byte[2];

                                // Uses the shared _cBuff and reads a reply, so it must hold the
                                // lock taken just above, as _pSendCommand does.
                                _fSetVideoStream(cSock, _fGetRawBuff(), 'l', true, cb2Recv, (byte)0x01, null);
                                cSock.close();
                            }
                        }
                    }
                    break;

                    case 1: {
                        if (cSock.isConnected()) {
                            cSock.close();
                        }
                    }
                    break;

                    default: {
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

    }

    /**
     * Receive loop for one socket. For Btnc, type 0 (command) just idles because command replies
     * are read by the callers, while type 1 reads whole frames and routes channel frames to the
     * decoder. For the other variant it is a three-state reader: State 0 looks for the 4-byte
     * marker, State 1 reads a 4-byte type/length header, and State 2 reads the payload and passes
     * it to pkt_proc.
     */
    public class CRecvThread extends Thread {
        Socket sock;
        /**
         * Starts at 4 bytes for the marker and header reads; it is replaced by an array of exactly
         * the payload size once a length is known.
         */
        byte[] r_buf = new byte[4];
        byte[] s_buf = new byte[4];
        byte[] m_out_data = new byte[1024];
        /**
         * nLen counts bytes collected into r_buf so far, and nReqLen counts bytes still needed
         * before the current State is complete.
         */
        int nLen = 0;
        int nReqLen = 4;
        /**
         * 0 = waiting for marker, 1 = header / Btnc frame reading, 2 = payload; at exit it also
         * selects how _pCloseSocket closes the socket.
         */
        int State = 0;
        int nPktLen = 0;
        long pkt_type = 0;
        int type = 0;

        public void set_type(int ntype) {
            this.type = ntype;
        }

        public int _fGetType() {
            return this.type;
        }

        public void set_socket(Socket sock) {
            this.sock = sock;
        }

        /**
         * Shuts down both directions before closing; any failure, such as an already closed
         * socket, is only printed.
         */
        public void disconnect() {
            try {
                sock.shutdownInput();
                sock.shutdownOutput();
                sock.close();
            } catch (Exception e) {
                System.out.println(">> " + e.toString());
            }
        }

        public void run() {
            eAppOemVer eVer = _fGetAppOemVer();

            // Each thread gets its own size handlers so frame reads here never touch the
            // object-wide handlers used by command exchanges.
            CNetSendSizeHandler cSendSizeHandler = (eVer == eAppOemVer.eAppOemVerBtnc) ? new CNetSendSizeHandler() : null;
            CNetRecvSizeHandler cRecvSizeHandler = (eVer == eAppOemVer.eAppOemVerBtnc) ? new CNetRecvSizeHandler() : null;

            CNetRawBuff cRBuff = null;
            CNetRawFrameBuff cRBuffFrame = null;

            try {
                if( eVer == eAppOemVer.eAppOemVerBtnc )
                {
                    // type 0 is the command stream, any other type the live frame stream
                    if (_fGetType() == 0) {
                        State = 0;
                        cRBuff = new CNetRawBuff();
                    } else {
                        State = 1;
                        cRBuffFrame = new CNetRawFrameBuff();
                    }

                    // For Btnc nReqLen stays 0, so the nReqLen == 0 check below passes on every
                    // pass of the loop.
                    nLen = 0;
                    nReqLen = 0;
                }

                // Runs until Disconnect clears Active; the 5 ms sleep each pass keeps an idle loop
                // from spinning.
                while(Active)
                {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }

                    int iTempRecvSize = -1;

                    if( _fGetAppOemVer() == eAppOemVer.eAppOemVerBtnc )
                    {
                        // frames are read by _fRecvStreamFrame, so no raw read here
                        iTempRecvSize = 2;
                    }
                    else
                    {
                        // Appends at nLen and asks for at most 10000 bytes, so a large payload is
                        // filled across several passes.
                        iTempRecvSize = sock.getInputStream().read(r_buf, nLen, (nReqLen>10000)?10000:nReqLen);
                    }

                    // End of stream (-1) counts as nothing received; the loop then keeps polling
                    // until Active turns false.
                    if(iTempRecvSize < 0) {
                        iTempRecvSize = 0;
                    }

                    if(iTempRecvSize>0)
                    {
                        // Only the other variant advances the counters; Btnc frame sizes are
                        // handled inside _fRecvStreamFrame.
                        if( _fGetAppOemVer() != eAppOemVer.eAppOemVerBtnc )
                        {
                            nLen += iTempRecvSize;
                            nReqLen -= iTempRecvSize;
                        }

                        if(nReqLen == 0) {
                            switch(State)
                            {
                                case 0:
                                {
                                    if( eVer == eAppOemVer.eAppOemVerBtnc )
                                    {
                                        // Command thread for Btnc: nothing is read here, and the
                                        // 100 ms sleep keeps it idle while command replies are
                                        // read by the callers holding the lock.
                                        cRecvSizeHandler._pPrepareRecv( iHPNRT_HEAD_LEN );
                                        Thread.sleep( 100 );

                                        break;
                                    }

                                    // These signed values are the bytes of head_buf, the same
                                    // marker SendPkt writes in front of each packet.
                                    if (r_buf[0] == -95 && r_buf[1] == -94 && r_buf[2] == -93 && r_buf[3] == -92) {
                                        State = 1;
                                    }

                                    // Whether or not the marker matched, the next 4 bytes are read
                                    // fresh, so a marker is found only when it starts on a 4-byte
                                    // step of the stream.
                                    nReqLen = 4;
                                    nLen = 0;
                                }
                                break;

                                case 1:
                                {
                                    if( eVer == eAppOemVer.eAppOemVerBtnc )
                                    {
                                        cRecvSizeHandler._pPrepareRecv( iHPNRT_HEAD_LEN );

                                        // Returns the body length with the 2-byte length prefix
                                        // stripped, or 0 on end of stream, I/O error, or a length
                                        // that does not fit the buffer.
                                        cRecvSizeHandler._iRecvSize = _fRecvStreamFrame( sock, cRBuffFrame._bDataBuff );

                                        // A body no longer than the header carries no channel data
                                        // and is logged as a failure.
                                        if( cRecvSizeHandler._iRecvSize > iHPNRT_HEAD_LEN )
                                        {
                                            // Offset 2 of the body is where the header's command
                                            // byte (offset 4 on the wire) lands once the 2-byte
                                            // length has been removed.
                                            int nCmd = CParserNetPktForBtnc._fGetByteValue( cRBuffFrame._bDataBuff, 2 );

                                            switch( nCmd )
                                            {
                                                case 118:
                                                {
                                                    // Frames arriving while the display is stopped are
                                                    // consumed and discarded.
                                                    if( _fGetDispStop() )
                                                    {
                                                        Thread.sleep( 1 );
                                                    }
                                                    else
                                                    {
                                                        // The channel byte is 1-based: a value of 1 selects
                                                        // header index 0, and 16 selects index 15.
                                                        int nChNum = CParserNetPktForBtnc._fGetByteValue( cRBuffFrame._bDataBuff, 0 ) - 1;

                                                        // 16 is the length of _cFrameHeader; larger channel
                                                        // numbers are logged and the frame is skipped.
                                                        if( nChNum >= 16 )
                                                        {
                                                            Log.e( "StreamRecvThread", "ChNum  = " + nChNum +" ==> ChNum Error ==> return" );
                                                        }
                                                        else
                                                        {
                                                        	CBtncFrameHeader cFrameHeader = _fGetBtncFrameHeader( nChNum );

                                                            _fProcBtncVideoStream( cRBuffFrame, nChNum, cFrameHeader, cRecvSizeHandler );
                                                        }
                                                    }
                                                }
                                                break;

                                                case 101:
                                                {
                                                    Log.e( "StreamRecvThread", "Recv Event Info  Cmd =  " + nCmd );
                                                }
                                                break;

                                                default:
                                                {
                                                    Log.e( "StreamRecvThread", "Recv Cmd =  " + nCmd );
                                                }
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            Log.e( "StreamRecvThread", "===> Frame Recv Fail  size =  " + cRecvSizeHandler._iRecvSize );
                                        }

                                        Thread.sleep( 1 );
                                    }
                                    else
                                    {
                                        State = 2;
                                        // Byte 0 of the header is the packet type, sign-extended
                                        // into the long.
                                        pkt_type = r_buf[0];
                                        // 24-bit little-endian length from bytes 1..3, with each
                                        // signed byte lifted to 0..255; for example, bytes 0x10,
                                        // 0x02, 0x00 give 16 + 2*256 = 528.
                                        nPktLen = (r_buf[3] < 0 ? r_buf[3] + 256 : (int) r_buf[3]) * 256 * 256 + (r_buf[2] < 0 ? r_buf[2] + 256 : (int) r_buf[2]) * 256 + (r_buf[1] < 0 ? r_buf[1] + 256 : (int) r_buf[1]);
                                        Log.d("net", "> type:" + pkt_type + ",len:" + nPktLen);
                                        if (nPktLen > 0) {
                                            nReqLen = nPktLen;
                                            nLen = 0;
                                            if (nPktLen > 0) {
                                                r_buf = new byte[nPktLen];
                                            }
                                        } else {
                                            // A zero length carries no payload, so the reader goes
                                            // straight back to searching for the marker.
                                            r_buf = new byte[4];
                                            State = 0;
                                            nReqLen = 4;
                                            nLen = 0;
                                        }
     
                                    }
                                }
                                break;

                                case 2:
                                {
                                    // Only the other variant reaches State 2, because Btnc stays
                                    // in State 0 or 1.
                                    if( eVer != eAppOemVer.eAppOemVerBtnc )
                                    {
                                        if (r_buf != null) {
                                            // The full payload goes to pkt_proc, and then all
                                            // counters and the buffer reset for the next marker.
                                            pkt_proc(pkt_type, r_buf, nPktLen);
                                        }
                                        r_buf = new byte[4];
                                        State = 0;
                                        nReqLen = 4;
                                        nLen = 0;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // Reached when Active turns false; an exception anywhere in the loop ends the
                // thread without closing the socket here.
                _pCloseSocket( State, sock );
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Looks only at the command socket; the data socket is not checked.
     */
    public boolean IsConnected() {
        if (main_thread != null) {
            if (main_thread.sock.isConnected() && !main_thread.sock.isClosed()) return true;
        }
        return false;
    }
    /**
     * Clears Active first so that both receive loops leave their next pass. The 700 ms sleep gives
     * them time to exit before each thread is interrupted, joined for up to a second, and has its
     * socket closed. Errors are shown in the viewer, and the VTT list is emptied so the next
     * Connect fills it again.
     */
    public void Disconnect() {
        Active = false;
        m_viewer.real_time.setVisibility(View.GONE);
        try {
            // Both thread blocks run even if the first fails, because each one has its own try.
            Thread.sleep(700);
            if (main_thread != null) {
                main_thread.interrupt();
                main_thread.join(1000);
                main_thread.disconnect();
            }
        } catch (Exception e) {
            m_viewer.SetText(e.toString());
        }
        try {
            if (data_thread != null) {
                data_thread.interrupt();
                data_thread.join(1000);
                data_thread.disconnect();
            }
        } catch (Exception e) {
            m_viewer.SetText(e.toString());
        }
        try {
            play_limit_thread.stop();
            play_limit_thread.wait(1000);
        } catch (Exception e) {
        }
        if (!_fGetBtncVttTimeInfo().isEmpty()) _fGetBtncVttTimeInfo().clear();
    }

    /**
     * Little-endian: data[0] is the lowest byte; for example, {0x72, 0x05, 0, 0} gives 0x572.
     */
    long byte_to_long(byte[] data) {
        return ((data[3] & 0xff) << 24) +
                ((data[2] & 0xff) << 16) +
                ((data[1] & 0xff) << 8) +
                (data[0] & 0xff);
    }

    /**
     * Same little-endian decode, starting at data[index].
     */
    long byte_to_long(byte[] data, int index) {
        return ((data[index + 3] & 0xff) << 24) +
                ((data[index + 2] & 0xff) << 16) +
                ((data[index + 1] & 0xff) << 8) +
                (data[index + 0] & 0xff);
    }

    /**
     * Big-endian: data[0] is the highest byte; for example, {0, 0, 0x05, 0x72} gives 0x572.
     */
    long net_byte_to_long(byte[] data) {
        return ((data[0] & 0xff) << 24) +
                ((data[1] & 0xff) << 16) +
                ((data[2] & 0xff) << 8) +
                (data[3] & 0xff);
    }

    long net_byte_to_long(byte[] data, int index) {
        return ((data[index + 0] & 0xff) << 24) +
                ((data[index + 1] & 0xff) << 16) +
                ((data[index + 2] & 0xff) << 8) +
                (data[index + 3] & 0xff);
    }

    /**
     * 16-bit little-endian from data[index] (low byte) and data[index+1] (high byte).
     */
    long byte_to_short(byte[] data, int index) {
        return ((data[index + 1] & 0xff) << 8) +
                (data[index + 0] & 0xff);
    }

    /**
     * 16-bit big-endian; the 2-byte frame length prefixes are read this way, so 0x00, 0x0A gives
     * 10.
     */
    long net_byte_to_short(byte[] data, int index) {
        return ((data[index + 0] & 0xff) << 8) +
                (data[index + 1] & 0xff);
    }

    /**
     * Writes the low 32 bits big-endian into b[0..3]; higher bits of a are dropped.
     */
    void net_long_to_byte(long a, byte[] b) {
        b[0] = (byte) (a >> 24 & 0xff);
        b[1] = (byte) (a >> 16 & 0xff);
        b[2] = (byte) (a >> 8 & 0xff);
        b[3] = (byte) (a >> 0 & 0xff);
    }

    void net_long_to_byte(long a, byte[] b, int index) {
        b[index + 0] = (byte) (a >> 24 & 0xff);
        b[index + 1] = (byte) (a >> 16 & 0xff);
        b[index + 2] = (byte) (a >> 8 & 0xff);
        b[index + 3] = (byte) (a >> 0 & 0xff);
    }

    /**
     * Writes the low 16 bits big-endian into b[index] and b[index+1].
     */
    void net_short_to_byte(long a, byte[] b, int index) {
        b[index + 0] = (byte) (a >> 8 & 0xff);
        b[index + 1] = (byte) (a >> 0 & 0xff);
    }

    /**
     * Little-endian counterpart of net_long_to_byte, writing the lowest byte to b[0].
     */
    void long_to_byte(long a, byte[] b) {
        b[3] = (byte) (a >> 24 & 0xff);
        b[2] = (byte) (a >> 16 & 0xff);
        b[1] = (byte) (a >> 8 & 0xff);
        b[0] = (byte) (a >> 0 & 0xff);
    }

    /**
     * Filled from the 7-byte NET_DVR_STATUS payload and read when a live image is drawn, so images
     * before the first status packet get zero timestamps.
     */
    byte[] m_dvr_time = new byte[7];
    /**
     * Volatile because Connect and Disconnect write it while the receive threads read it in their
     * loop condition.
     */
    volatile boolean Active = true;

    String m_user;
    String m_password;

    CDevInfo _cDevIf = new CDevInfo();

    /**
     * Sets nothing: with this constructor m_viewer, ctx, the bitmaps, the frame headers and the
     * limit thread are all left unset.
     */
    public MyClientWh(String ip, int port) {

    }

    /**
     * Needs a viewer because Connect, pkt_proc and the limit thread all report through m_viewer,
     * and ctx is used for the settings files.
     */
    public MyClientWh(AnViewer viewer) {
        m_viewer = viewer;

        ctx = m_viewer.getBaseContext();
        // The loop runs once, so only bmp[0] gets a 1280x720 RGB_565 bitmap.
        for (int i = 0; i < 1; i++) {
            bmp[i] = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
        }
        for (int i = 0; i < _cFrameHeader.length; i++) {
            _cFrameHeader[i] = new CBtncFrameHeader();
        }

        play_limit_thread = new LimitOneDayThread();
        play_limit_thread.start();
        // Permits everything on the calling thread's StrictMode policy, so the network I/O in
        // Connect and GetHostRequrestUrl is not rejected when called from the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    final byte NET_LOGIN = 0x03;
    final byte NET_LIVE_IMAGE = 0x1e;
    final byte NET_LIVE_AUDIO = 0x20;
    final byte NET_DVR_STATUS = 0x23;
    final byte NET_CLIENT_TYPE = 0x51;
    AnViewer m_viewer;
    /**
     * Marker written in front of every packet of the other variant and matched by the receive
     * thread in State 0.
     */
    final byte[] head_buf = new byte[]{-95, -94, -93, -92};
    Bitmap[] bmp = new Bitmap[16];

    public int cnt = 1;

    /**
     * Dispatches one complete packet of the other variant by its type byte. Calendar data goes to
     * the Search screen on its UI thread. Status fills m_dvr_time. Login results update the
     * viewer. Audio and GOP data are passed straight on. Live images are acknowledged and then
     * drawn.
     */
    void pkt_proc(long type, byte[] r_buf, final int nPktLen) {
        if (type == AnViewer.NET_CALENDAR) {
            final byte[] r_buf1 = r_buf;
            AnViewer.Search.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnViewer.Search.SetCalData(r_buf1, nPktLen);
                }
            });
        } else if (type == AnViewer.NET_GOP_DATA) {
            m_viewer.ShowImageWh(r_buf, nPktLen);
        } else if (type == NET_DVR_STATUS) {
            System.arraycopy(r_buf, 0, m_dvr_time, 0, 7);
        } else if (type == NET_LOGIN) {
            // A first byte of 1 means login succeeded and byte 3 carries the channel count, 2
            // means a wrong password, and any other value means an unknown user.
            if (r_buf[0] == 1) {
                final byte[] r_buf1 = r_buf;
                m_viewer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_viewer.SetChNum(r_buf1[3]);
                    }
                });
            } else if (r_buf[0] == 2) {
                m_viewer.SetText("Password Error");
            } else {
                m_viewer.SetText("No User");
            }
            // Sent after every login reply, successful or not: the client-type packet and the
            // audio-channel packet, each carrying {1, 0} followed by 30 zero bytes.
            byte[] g_buf = new byte[32];
            g_buf[0] = 1;
            g_buf[1] = 0;
            SendPkt(NET_CLIENT_TYPE, g_buf, 32);
            SendPkt(AnViewer.NET_LIVE_AUDIO_CH, g_buf, 32);
        } else if (type == AnViewer.NET_STREAM_CONFIG) {
            m_viewer.SetStreamConfig(r_buf[0], r_buf[1]);
        } else if (type == NET_LIVE_AUDIO) {
            m_viewer.DoAudio(r_buf, nPktLen);
        } else if (type == NET_LIVE_IMAGE) {
            // Each live image is acknowledged by sending a NET_LIVE_IMAGE packet back before it is
            // drawn.
            byte[] g_buf = new byte[32];
            g_buf[0] = 1;
            g_buf[1] = 0;
            SendPkt(NET_LIVE_IMAGE, g_buf, 32);

            byte ch = r_buf[0];
            int[] data = new int[10];
            // 100 times the first status byte plus the second; for example, 3 and 7 give 307. The
            // next five fields copy bytes 2..6 unchanged.
            data[0] = 100 * m_dvr_time[0] + m_dvr_time[1];
            data[1] = m_dvr_time[2];
            data[2] = m_dvr_time[3];
            data[3] = m_dvr_time[4];
            data[4] = m_dvr_time[5];
            data[5] = m_dvr_time[6];
            // data[6] and data[7] are 16-bit little-endian values from bytes 4..5 and 6..7; for
            // example, 0x00, 0x05 gives 1280.
            data[6] = 256 * (r_buf[5] & 0x00ff) + (r_buf[4] & 0x00ff);
            data[7] = 256 * (r_buf[7] & 0x00ff) + (r_buf[6] & 0x00ff);
            data[8] = r_buf[1];
            // Only drawn in DVR mode 0. The pixels come from the shared AnViewer.m_rgb_data rather
            // than from r_buf, and copyPixelsFromBuffer needs at least 1280*720*2 bytes there for
            // an RGB_565 bitmap.
            if (m_viewer.m_DvrMode == 0) {
                bmp[ch % 16].copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.m_rgb_data));
                m_viewer.draw_image(bmp[ch % 16], ch, data);
            }
        }
    }

    Context ctx;

    /**
     * Writes the first len bytes and reports success as a boolean; any exception, including a
     * closed socket, gives false plus a log line.
     */
    public boolean SendBuf(Socket sock, byte[] data, int len) {
        boolean ret = false;
        try {
            sock.getOutputStream().write(data, 0, len);


            ret = true;
        } catch (Exception e) {
            ret = false;
            Log.d("net", "SendBuf FAIL");
        }
        return ret;
    }

    /**
     * Sends the string in the platform default charset, with no length prefix or terminator.
     */
    public boolean SendBuf(Socket sock, String text) {
        boolean ret = false;
        try {
            sock.getOutputStream().write(text.getBytes());
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * 8-byte payload: 2000 little-endian in bytes 0..3, then cmd1 and cmd2 big-endian in bytes
     * 4..5 and 6..7, sent as packet type 0.
     */
    public void SendPtzCmd(short cmd1, short cmd2) {
        byte[] g_buf = new byte[8];
        long_to_byte(2000, g_buf);
        net_short_to_byte(cmd1, g_buf, 4);
        net_short_to_byte(cmd2, g_buf, 6);
        SendPkt(0, g_buf, 8);
    }

    /**
     * For Btnc nothing is sent. Otherwise the channel goes out in a live-channel packet, and
     * channels above 0 also get an audio-channel packet.
     */
    public void SelectChannel(long channel) {
        switch( _fGetAppOemVer() ) {
            case eAppOemVerBtnc: {

            }
            break;

            default: {
                byte[] g_buf = new byte[32];
                g_buf[0] = (byte) channel;
                g_buf[1] = 0;
                SendPkt(AnViewer.NET_LIVE_CH, g_buf, 32);
                if (channel > 0)
                    SendPkt(AnViewer.NET_LIVE_AUDIO_CH, g_buf, 32);
            }
            break;
        }
    }

    /**
     * Returns false only when no connection was made. For Btnc it sends nothing and still returns
     * true. Otherwise it writes an 8-byte header and then the payload on the command socket,
     * ignoring the results of both writes.
     */
    public boolean SendPkt(int pkt_type, byte[] data, int len) {
        if (main_thread == null) {
            return false;
        }
        
        switch( _fGetAppOemVer() )
        {
            case eAppOemVerBtnc:
            {

            }
            break;

            default:
            {
                byte[] send_data = new byte[8];
                send_data[0] = head_buf[0];
                send_data[1] = head_buf[1];
                send_data[2] = head_buf[2];
                send_data[3] = head_buf[3];
                // Only the low byte of len is carried, so lengths above 255 wrap; for example, 300
                // is sent as 44.
                send_data[4] = (byte) pkt_type;
                send_data[5] = (byte) len;
                send_data[6] = (byte) 0;
                send_data[7] = (byte) 0;

                SendBuf(main_thread.sock, send_data, 8);
                SendBuf(main_thread.sock, data, len);
            }
            break;
        }


        return true;
    }

    /**
     * Writes a big-endian 0x572 and a big-endian length on the data socket, then the payload.
     * Before sending, the payload's first 4 bytes are rewritten in place from little-endian to
     * big-endian, so the caller's array is changed: {1, 0, 0, 0} goes out as {0, 0, 0, 1}.
     */
    public boolean SendPktData(byte[] data, int len) {
        if (data_thread == null) {
            return false;
        }
        byte[] g_buf = new byte[8];
        net_long_to_byte(0x00000572, g_buf);
        SendBuf(data_thread.sock, g_buf, 4);
        net_long_to_byte(len, g_buf);
        SendBuf(data_thread.sock, g_buf, 4);
        // data must hold at least 4 bytes for this read and the rewrite that follows.
        long type = byte_to_long(data);
        net_long_to_byte(type, data);
        Log.d("net", ">CMD : " + String.valueOf(type));
        SendBuf(data_thread.sock, data, len);
        return true;
    }

    LimitOneDayThread play_limit_thread = null;
    CRecvThread main_thread = null, data_thread = null;

    /**
     * Resolves the host, opens the command socket with a 15 s timeout, and logs in. For Btnc it
     * then opens the data socket, binds it to the session with the host FD, and requests live
     * video. Only when all of these succeed are both receive threads started. Any exception ends
     * in a reconnect message and false.
     */
    public boolean Connect(final String ip, int port1, String user, String password) {
        retry = 0;
        try {
        	// A used-up play allowance blocks new connections before any network work is done.
        	if(Limit <=0)
        	{
        		m_viewer.setString("", 2);
                return false;
        	}

            // A reply of "FAIL" from the lookup service means the viewer id is not known.
            String routeIP = GetHostRequrestUrl(ip, null, null);
            Log.d("routeIP",routeIP+"");
            if("FAIL".equals(routeIP))
            {
                m_viewer.setString("잘못된 주소입니다. 확인해주세요.", 2);
                return false;
            }

            m_user = user;
            m_password = password;

            // Copies the target and credentials into the shared device info, which other code
            // reads through _fGetDevInfo.
            _fGetDevInfo()._strDevAddr = routeIP;
            _fGetDevInfo()._iPort = port1;
            _fGetDevInfo()._strUserId = m_user;
            _fGetDevInfo()._strUserPass = m_password;


            m_viewer.SetText("Connecting to " + routeIP + ":" + port1);
            int HostFD = 0;

            InetSocketAddress ain = new InetSocketAddress(routeIP, port1);
            Socket sock = new Socket();
            _cSockCommand = sock;
            // The connect and the whole login happen while holding the command-socket lock, so
            // _pSendCommand cannot use the socket halfway through.
            synchronized(_cSockCommand) {
                sock.connect(ain, 15000);
                if(sock.isConnected()) {
                    m_viewer.SetText( "Connected" );
                    Thread.sleep( 100 );

                    byte cb[];

                    if( _fGetAppOemVer() == eAppOemVer.eAppOemVerBtnc )
                    {
                        byte cbConnectionFd[] = new byte[8];

                        // The greeting starts with a 2-byte length; a single read that returns
                        // fewer than 2 bytes counts as a failed connection.
                        int iNetResult = sock.getInputStream().read(cbConnectionFd, 0, 2);

                        if( iNetResult == 2 )
                        {
                            // Reads the greeting body in full, looping over partial reads; end of
                            // stream closes the socket and fails.
                            int iPayloadLength = (int)net_byte_to_short( cbConnectionFd, 0 );
                            byte cbPayload[] = new byte[ iPayloadLength ];

                            iNetResult = 0;

                            while( iNetResult != iPayloadLength )
                            {
                                int iNetTempRecv = sock.getInputStream().read(cbPayload, iNetResult, iPayloadLength-iNetResult );


                                if( iNetTempRecv < 0 )
                                {
                                    sock.close();
                                    m_viewer.SetText( "Failed" );

                                    return false;
                                }

                                iNetResult += iNetTempRecv;
                            }

                            // Greetings shorter than 7 bytes are rejected before the host FD is
                            // taken from them.
                            if( iNetResult < 7 )
                            {
                                sock.close();
                                m_viewer.SetText( "Failed" );

                                return false;
                            }

                            // Big-endian 4-byte value at offset 6 of the greeting body; it is
                            // passed to _fSetHostFD later to tie the data socket to this session.
                            HostFD = (int)net_byte_to_long( cbPayload, 6 );

                            cb = new byte[8];

                            // Command 76 is placed in the header scratch array before the length
                            // and marker bytes are added.
                            if( !_fSetCommand( cb, (byte) 76 ) )
                            {
                                sock.close();
                                m_viewer.SetText( "Login Failed!" );

                                return false;
                            }


                            // User and password separated by a NUL, encoded as EUC-KR; for
                            // example, "ab" and "cd" give the 5 bytes a, b, 0, c, d.
                            String strRecv = String.format( "%s%c%s", user, 0, password );
                            byte acuid[] = strRecv.getBytes("EUC-KR");


                            byte[] cbData = new byte[iDATA_MAX_LEN];

                            System.arraycopy(acuid, 0, cbData, 0, acuid.length );

                            cbData[acuid.length] = 0; // null terminator after the user info

                            // The header length counts the 4 header bytes after the length field
                            // plus the data; for example, 6 data bytes give 10, and 12 bytes go on
                            // the wire.
                            _fMakeHead( cb, (short) ( 4 + acuid.length + 1 ) );

                            byte[] cbSend = new byte[iDATA_MAX_LEN];

                            System.arraycopy(cb, 0, cbSend, 0, iHPNRT_HEAD_LEN);
                            System.arraycopy(cbData, 0, cbSend, iHPNRT_HEAD_LEN, acuid.length+1);

                            // Adds the marker bytes at offsets 2..3 of the assembled frame, which
                            // still hold zeros from the header array at this point.
                            _fMakeCrc( cbSend, (short) ( iHPNRT_HEAD_LEN + acuid.length + 1 ) );

                            sock.getOutputStream().write(cbSend, 0, iHPNRT_HEAD_LEN + acuid.length + 1);

                            Thread.sleep(200);

                            // The reply body overwrites cbSend, which has 2048 bytes, with its
                            // length prefix stripped.
                            int iTempRecvSize = _fRecvFrame( sock, cbSend );

                            if(iTempRecvSize > 0)
                            {

                                // A reply shorter than the header carries no result flag.
                                if( iTempRecvSize < iHPNRT_HEAD_LEN )
                                {
                                    sock.close();
                                    m_viewer.SetText( "Login Failed!" );

                                    return false;
                                }
                                else
                                {
                                    cbSend[iTempRecvSize] = 0; // add null char


                                    // The result flag is body byte 6, the first byte after the 6
                                    // bytes in front of it.
                                    int nRcvFlag = cbSend[iHPNRT_HEAD_LEN];
                                    boolean bReadSucc = true;

                                    switch(nRcvFlag)
                                    {
                                        case 80: // 'P'
                                        {
                                            m_viewer.SetText( "Password is wrong !" );

                                            bReadSucc = false;
                                        }
                                        break;

                                        case 70: // 'F'
                                        {
                                            m_viewer.SetText( "UserID is wrong !" );

                                            bReadSucc = false;
                                        }
                                        break;

                                        case 78: // 'N'
                                        {
                                            m_viewer.SetText( "Login information is blank !" );

                                            bReadSucc = false;
                                        }
                                        break;

                                        case 84: // 'T'
                                        {
                                            m_viewer.SetText( "Login Success !" );
                                        }
                                        break;

                                        default:
                                        {
                                            bReadSucc = false;
                                        }
                                        break;
                                    }

                                    // Every flag except 'T' closes the socket and fails the login.
                                    if( bReadSucc == false )
                                    {
                                        sock.close();
                                        return false;
                                    }

                                    // the DVR's recording list, for the Search screen
                                    _fGetBtncVTT( sock, _fGetRawBuff() );
                                }
                            }
                            else
                            {
                                sock.close();
                                m_viewer.SetText( "Login Failed!" );

                                return false;
                            }
                        }
                        else
                        {
                            sock.close();

                            m_viewer.SetText( "Failed" );

                            return false;
                        }
                    }
                    else 
                    {
                        cb = new byte[4];
                        byte[] cmd_buf = "LIVE".getBytes();
                        sock.getOutputStream().write(cmd_buf, 0, 4);
                        int r = sock.getInputStream().read(cb, 0, 2);
                        Log.d("IDX", "recv : " + r + ":" + cb[0]);
                    }

                    // Must be true before the threads start, or their loops exit at once.
                    Active = true;
                    main_thread = new CRecvThread();
                    main_thread.set_socket(sock);
                    main_thread.set_type(0);


                    // Second socket to the same host and port, with no connect timeout.
                    InetSocketAddress ain2 = new InetSocketAddress(routeIP, port1);
                    Socket sock2 = new Socket();

                    sock2.connect(ain2);

                    if(sock2.isConnected()) {
                        m_viewer.SetText( "Live");
                        Thread.sleep( 100 );

                        if( _fGetAppOemVer() == eAppOemVer.eAppOemVerBtnc )
                        {
                            // Command 102 carries the host FD from the greeting so that the host
                            // links this data socket to the logged-in command session.
                            if( !_fSetHostFD( sock2, _fGetRawBuff(), HostFD ) )
                            {
                                sock2.close();
                                sock.close();

                                m_viewer.SetText( "SetHostFD fail ! !" );

                                return false;
                            }
                            byte cb2Recv[] = new byte[2];

                            // Live video is requested on the command socket (command 'l',
                            // register, speed 1); the threads start only after this succeeds.
                            if( !_fSetVideoStream( sock, _fGetRawBuff(), 'l', true, cb2Recv, (byte)0x01, null ) )
                            {
                                sock2.close();
                                sock.close();

                                m_viewer.SetText( "SetVideoStream  fail ! !" );

                                return false;
                            }

                            // Set to 1 only on this fully successful Btnc path; Connect resets it
                            // to 0 at the start.
                            retry = 1;
                            data_thread = new CRecvThread();
                            data_thread.set_socket(sock2);
                            data_thread.set_type(1);

                            main_thread.start();
                            data_thread.start();
                        }
                        else
                        {
                            // The data socket identifies itself with "DAT" plus the first byte of
                            // the command socket's reply to "LIVE".
                            byte data_head[] = new byte[4];

                            data_head[0] = 'D';
                            data_head[1] = 'A';
                            data_head[2] = 'T';
                            data_head[3] = cb[0];


                            sock2.getOutputStream().write(data_head);

                            data_thread = new CRecvThread();
                            data_thread.set_socket(sock2);
                            data_thread.set_type(1);

                            main_thread.start();
                            data_thread.start();


                            byte g_buf[] = new byte[32];
                            // The login packet holds the user in bytes 0..15 and the password in
                            // bytes 16..31, each cut to 16.
                            System.arraycopy(user.getBytes(), 0, g_buf, 0, (user.length() > 16) ? 16 : user.length());
                            System.arraycopy(password.getBytes(), 0, g_buf, 16, (password.length() > 16) ? 16 : password.length());
                            SendPkt(NET_LOGIN, g_buf, 32);
                        }

                    } else {
                        sock.close();
                        m_viewer.SetText( "Failed" );
                    }

                    return true;
                }
            }
        } catch(Exception e) {
            // Any exception during connect or login lands here with code 3 and ends in false.
            m_viewer.setString("재연결해주세요", 3);
        }

        return false;
    }
    /**
     * One call uses one unit of Limit, but only while connected and while Limit is positive.
     * Called once a second by LimitOneDayThread, it lets Limit count connected seconds; for
     * example, 60 allows one minute, after which Connect refuses to start. Each decrement also
     * notifies the viewer with code 4.
     */
    public void OneDayPlayLimit() {
        if(!m_viewer.m_connected) return;
        if(Limit <= 0) return;
        Limit--;
        m_viewer.setString(null, 4);
    }

    /**
     * 0 from the start of Connect until the Btnc data thread has been created, then 1.
     */
    int retry = 0;
	int count = 0;

	String getIPUrl = "http://viewer-service.example/api/requestIP.php?viewID=";
	String getIPUrl1 = "&apikey=YOUR_API_KEY";
	String rUrl1 = "http://viewer-service.example/api/remain.php?loginID=";
	String rUrl2 = "&remained=";

	/**
	 * Performs one HTTP GET and returns the whole body, with line breaks removed. It returns null
	 * on a non-200 status, a malformed URL or an I/O error, and an empty string for an empty body.
	 * With het null, the URL is the IP lookup for viewid. Otherwise het is saved to the private
	 * file AnViewer.setting, the login id is read from AnViewer.login, and a remaining-count URL
	 * is built.
	 */
	public  String GetHostRequrestUrl(String viewid, ContentValues paramList, String het)
	{
		boolean firstFlag = true;

		// Failures while writing the settings file or reading the login file are ignored, and the
		// request still goes ahead.
		if(het != null)
		{
			try {

                FileOutputStream out = ctx.openFileOutput("AnViewer.setting", Context.MODE_PRIVATE);
                FileWriter writer = new FileWriter(out.getFD());

                settingText = het;

                writer.write(settingText);
                writer.close();
                out.close();

            }catch(Exception e){
            }

            try{
                FileInputStream fis = ctx.openFileInput("AnViewer.login");

                FileReader reader = new FileReader(fis.getFD());

                BufferedReader buff = new BufferedReader(reader);
                loginLine = buff.readLine();
                reader.close();
                fis.close();

            }catch (Exception e){
            }

            // The login id is the text before the first comma on the first line of AnViewer.login.
            loginId = loginLine.split(",")[0];
			
			urlstr = rUrl1 +  loginId + rUrl2 + het;
		}
		else
		{
			// In this mode the request for Connect carries only viewid.
			urlstr = getIPUrl + viewid + getIPUrl1;
		}
		StringBuffer urlBuffer = new StringBuffer();
		if (paramList == null) urlBuffer.append("");
		else
		{
			for (Map.Entry<String, Object> entry : paramList.valueSet())
			{
				String name = entry.getKey();
				String value = entry.getValue().toString();
				if(!firstFlag) urlBuffer.append("&");
				urlBuffer.append(name);
				urlBuffer.append("=");
				urlBuffer.append(value);
				if(firstFlag && paramList.size() >= 2) firstFlag = false;
			}
		}

		String strRet = "";
		HttpURLConnection conn = null;
		BufferedReader br = null;

		try
		{

			conn = (HttpURLConnection)(new URL(urlstr)).openConnection();

			// Only HTTP 200 returns a body; the connection is disconnected in finally on every
			// path.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{

				br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

				for(String line = ""; (line = br.readLine()) != null;)
				{

					strRet += line;
				}

			}
			else
			{
				return null;
			}
		}
		catch(MalformedURLException e1)
		{
			e1.printStackTrace();
			return null;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
				conn = null;
			}
		}
	
		return strRet;
	}
	/**
	 * Reads one length-prefixed frame: the 2-byte big-endian length, then that many bytes into
	 * pibBuff starting at 0, overwriting the length. Partial reads are looped over. A zero byte is
	 * written after the body. The result is the body length, or 0 on end of stream, an I/O error,
	 * or a length that would not leave room for the terminator. For example, the prefix 00 0A
	 * reads 10 bytes into [0..9], sets [10] = 0 and returns 10.
	 */
	public int _fRecvFrame( Socket sock, byte[] pibBuff )
	{
		int iHeaderLenRet = 0;
		int iDataLenRet = 0;

		try
		{
			while( iHeaderLenRet != 2 )
			{
				int iTempRecv = sock.getInputStream().read( pibBuff, iHeaderLenRet, 2 - iHeaderLenRet );

				if( iTempRecv < 0 )
				{
					Log.e("_fRecvStreamFrame", "if(iTempRecvSize < 0)  4 ==> return;  ");
					return 0;
				}

				iHeaderLenRet += iTempRecv;
			}
			// A declared length of 0 makes both loops skip and returns 0, which callers treat as a
			// failed read.
			int iLen = (int)net_byte_to_short( pibBuff, 0 );

			// the payload and its null terminator have to fit into the buffer
			if( iLen >= pibBuff.length )
			{
				Log.e("_fRecvFrame", "frame length " + iLen + " exceeds buffer ==> return 0;  ");
				return 0;
			}

			// read can return fewer bytes than asked, so the loop keeps reading until exactly iLen
			// bytes have arrived.
			while( iDataLenRet != iLen )
			{
				int iTempRecv = sock.getInputStream().read( pibBuff, iDataLenRet, iLen - iDataLenRet );

				if( iTempRecv < 0 )
				{

					return 0;
				}

				iDataLenRet += iTempRecv;
			}
			// Writing at iDataLenRet is within bounds because iLen < pibBuff.length was checked
			// above.
			if( iDataLenRet > 0 )
			{
				pibBuff[ iDataLenRet ] = 0;
			}

			return iDataLenRet;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Reads one data-socket frame in the same way as _fRecvFrame, except that a declared length of
	 * 15 marks a ring-buffer header. Its first 13 bytes are read, and the frame's real body length
	 * is the value at body offset 5 plus those 13. The rest of the body is then read after them.
	 * Returns the body length, or 0 on any failure.
	 */
	public int _fRecvStreamFrame( Socket sock, byte[] pibBuff )
	{
		int iHeaderLenRet = 0;
		int iDataLenRet = 0;

		try
		{
			while( iHeaderLenRet != 2 )
			{
				int iTempRecv = sock.getInputStream().read( pibBuff, iHeaderLenRet, 2 - iHeaderLenRet );

				if(iTempRecv < 0)
				{
					Log.e("_fRecvStreamFrame", "if(iTempRecvSize < 0)  3 ==> return;  ");
					return 0;
				}

				iHeaderLenRet += iTempRecv;
			}

			int iPayloadLen = (int)net_byte_to_short( pibBuff, 0 );

			// a ring buffer frame header carries the real frame size at offset 5
			if( iPayloadLen == iHPNRT_RB_HEAD_LEN && pibBuff.length > iHPNRT_RB_HEAD_LEN )
			{
				// 13 is the 15-byte ring-buffer header less its 2 length bytes, which were already
				// consumed.
				while( iDataLenRet != (iHPNRT_RB_HEAD_LEN-2) )
				{
					int iTempRecv = sock.getInputStream().read( pibBuff, iDataLenRet, (iHPNRT_RB_HEAD_LEN-2) - iDataLenRet );

					if( iTempRecv < 0 )
					{
						Log.e("_fRecvStreamFrame", "if(iTempRecvSize < 0)  1 ==> return 0;  ");
						return 0;
					}

					iDataLenRet += iTempRecv;
				}

				// For example, a value of 1000 at offset 5 gives a total of 1013, so 1000 more
				// bytes are read after the 13 already in the buffer.
				long lFrameLen = CParserNetPktForBtnc._fGetNetByteToLong( pibBuff, 5 ) + iDataLenRet;

				// Rejects totals below 13 and totals that leave no room for the terminator.
				if( lFrameLen < iDataLenRet || lFrameLen >= pibBuff.length )
				{
					Log.e("_fRecvStreamFrame", "frame length " + lFrameLen + " exceeds buffer ==> return 0;  ");
					return 0;
				}

				iPayloadLen = (int)lFrameLen;
			}

			// the payload and its null terminator have to fit into the buffer
			if( iPayloadLen < iDataLenRet || iPayloadLen >= pibBuff.length )
			{
				Log.e("_fRecvStreamFrame", "frame length " + iPayloadLen + " exceeds buffer ==> return 0;  ");
				return 0;
			}

			while( iDataLenRet != iPayloadLen )
			{
				int iTempRecv = sock.getInputStream().read( pibBuff, iDataLenRet, iPayloadLen - iDataLenRet );

				if( iTempRecv < 0 )
				{
					Log.e("_fRecvStreamFrame", "if(iTempRecvSize < 0)  2 ==> return;  ");
					return 0;
				}

				iDataLenRet += iTempRecv;
			}
			if( iDataLenRet > 0 )
			{
				pibBuff[ iDataLenRet ] = 0;
			}

			return iDataLenRet;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	void _pFillRBuff( byte[] cbBuff, CNetRawFrameBuff cFrameBuff, int iFrameSize, CBtncFrameHeader cCurFrameHdr, CNetRecvSizeHandler cNetRecvSizeHandler )
	{
	}

	/**
	 * Parses _shCount time entries out of cBuff by index and appends each one to the list. It
	 * stops at the first entry that fails and returns false; entries added before the failure stay
	 * in the list. A count of 0 or less adds nothing and returns true.
	 */
	public boolean _fFillBtncVttTimeInfo( CBtncVttInfo pcVttInfo, ArrayList<CBtncVttTimeInfo> pcBtncVttInfo, CNetRawBuff cBuff )
	{
		boolean bErrorOccurred = false;

		for( int iIdx = 0; ((pcVttInfo._shCount>iIdx) && (false == bErrorOccurred)); iIdx++ )
		{
			CBtncVttTimeInfo cVttTimeInfo = new CBtncVttTimeInfo();

			if( false == CParserNetPktForBtnc._fGetBtncVttTimeInfo( pcVttInfo, cBuff, iIdx, cVttTimeInfo ) )
			{
				bErrorOccurred = true;
				break;
			}

			pcBtncVttInfo.add(cVttTimeInfo);
		}

		return !bErrorOccurred;
	}

	/**
	 * Accepts the entry reply only when its size matches the count. Returns false for a count of 0
	 * or a size mismatch, and otherwise fills the list and returns true.
	 */
	public boolean _fSetBtncVttTimeInfo( CBtncVttInfo pcVttInfo, ArrayList<CBtncVttTimeInfo> pcBtncVttInfo, CNetRawBuff cBuff, int iVttRecvSize )
	{
		boolean bRet = false;

		if( 0 == pcVttInfo._shCount )
		{
			bRet = false;
		} else {
			// 13 bytes per time entry
			int iVTTDataSize = iHPNRT_HEAD_LEN +
									(13 * pcVttInfo._shCount) -
									2 + 2;

			// The expected size works out to 6 + 13 * count; for example, 3 entries need exactly
			// 45 bytes.
			if( iVTTDataSize != iVttRecvSize )
			{
				bRet = false;
			}
			else
			{
				_fFillBtncVttTimeInfo( pcVttInfo, pcBtncVttInfo, cBuff );
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Requests the recording list with command 86, sent as a header with no data, on the shared
	 * buffer. The first reply fills _cVttInfo. If it reports entries, a second reply carries them.
	 * Returns false only when one of the reply reads yields nothing.
	 */
	public boolean _fGetBtncVTT( Socket pSocket, CNetRawBuff cBuff )
	{
		boolean bRet = _fSetCommand(cBuff._fGetHeadBuffPtr(), (byte) 86);

		if(false == bRet)
		{
			return false;
		} else {
			int iSendSize = _fSendFrame( pSocket, cBuff, _fGetSendSizeHandler(), null, 0 );

			if( iHPNRT_HEAD_LEN == iSendSize )
			{
				_fGetRecvSizeHandler()._pPrepareRecv( iHPNRT_HEAD_LEN );

				_fGetRecvSizeHandler()._iRecvSize = _fRecvFrame(pSocket, cBuff._bDataBuff);

				if( _fGetRecvSizeHandler()._iRecvSize <= 0 )
				{
					return false;
				}

				// Must run before the count check below, since it fills _shCount from the first
				// reply.
				CParserNetPktForBtnc._fGetBtncVttInfo( cBuff, _fGetBtncVttInfo() );

				// With no entries the host sends no second reply, so none is read.
				if( _fGetBtncVttInfo()._shCount > 0 )
				{
					_fGetRecvSizeHandler()._pPrepareRecv( iHPNRT_HEAD_LEN );

					_fGetRecvSizeHandler()._iRecvSize = _fRecvFrame( pSocket, cBuff._bDataBuff );

					if( _fGetRecvSizeHandler()._iRecvSize <= 0 )
					{
						return false;
					}

					_fSetBtncVttTimeInfo( _fGetBtncVttInfo(), _fGetBtncVttTimeInfo(), cBuff, _fGetRecvSizeHandler()._iRecvSize );
				}
			}
		}
		return true;
	}

	/**
	 * Only writes the command byte at offset 4; the length and marker bytes are added later by
	 * _fMakeHead and _fMakeCrc. It always returns true, and cbData needs at least 5 bytes.
	 */
	public boolean _fSetCommand(byte cbData[], byte bCommand)
	{
		cbData[iHEADER_CMD_POS] = bCommand;

		return true;
	}

	/**
	 * Big-endian: for example, 0x01020304 fills the first four bytes with 01 02 03 04.
	 */
	public boolean _fFillIntToByteBuff( byte[] cbBuff, int iData )
	{
		cbBuff[0] = (byte)((iData >> 24) & 0xFF);
		cbBuff[1] = (byte)((iData >> 16) & 0xFF);
		cbBuff[2] = (byte)((iData >> 8) & 0xFF);
		cbBuff[3] = (byte)((iData >> 0) & 0xFF);

		return true;
	}

	/**
	 * Sends command 102 with the 4-byte big-endian host FD as data, which makes 10 bytes on the
	 * wire. Success needs all 10 bytes to be written, a reply body longer than 6 bytes, and body
	 * byte 5 equal to 'T'.
	 */
	public boolean _fSetHostFD( Socket pSocket, CNetRawBuff cBuff, int iHostFD )
	{
		boolean bRet = _fSetCommand(cBuff._fGetHeadBuffPtr(), (byte) 102);

		if(false == bRet)
		{
			return false;
		} else {
			byte cbData[] = new byte[4];

			_fFillIntToByteBuff( cbData, iHostFD );

			int iSendSize = _fSendFrame(pSocket, cBuff, _fGetSendSizeHandler(), cbData, cbData.length);

			if(iSendSize == (cbData.length + iHPNRT_HEAD_LEN))
			{
				_fGetRecvSizeHandler()._pPrepareRecv(iHPNRT_HEAD_LEN);

				_fGetRecvSizeHandler()._iRecvSize = _fRecvFrame(pSocket, cBuff._bDataBuff);

				if(iHPNRT_HEAD_LEN >= _fGetRecvSizeHandler()._iRecvSize)
				{
					return false;
				}

				// Offset 5 counts from the body start, because _fRecvFrame strips the 2-byte
				// length.
				if(cBuff._bDataBuff[5] == 'T')
				{
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Sends one video-stream command cCmd and reads its reply into cBuff. On success the last byte
	 * of the reply body is copied into cbRecvBuff[0]. Returns false if the send is short or the
	 * reply is shorter than the header.
	 */
	public boolean _fSetVideoStream( Socket pSocket, CNetRawBuff cBuff, char cCmd, boolean bRegist,
									byte[] cbRecvBuff, byte bPlaySpeed, byte[] cbData)
	{
		int iSendSize = 0;
		int iDataSize = 0;
		boolean bRet = _fSetCommand(cBuff._fGetHeadBuffPtr(), (byte)cCmd);

		if( false == bRet )
		{
			return false;
		}
		else
		{
			_pSetPlaySpeed(bPlaySpeed);

			byte[] cbData1 = new byte[iDATA_MAX_LEN];


			// Data byte 0 is 'T' to register and 'F' otherwise; it is always sent.
			if( bRegist )
			{
				cbData1[0] = 'T';
			}
			else
			{
				cbData1[0] = 'F';
			}

			iDataSize = 1;

			byte cMySpeed = 0x41;

			// For 'a' the speed goes in data byte 1, while the stored play speed is set to 0x41,
			// replacing the bPlaySpeed set just above.
			if( cCmd == 'a' )
			{
				cbData1[1] = bPlaySpeed;
				_pSetPlaySpeed(cMySpeed);
				iDataSize = 2;
			}

			// Extra data starts at byte 2 and is counted with one more byte, which stays zero. For
			// example, ReqSearch with "abc" plus its NUL (4 bytes) gives the size 1 + 5 = 6: 'T',
			// 1, 'a', 'b', 'c', 0.
			if( null != cbData )
			{
				iDataSize += cbData.length + 1;
				cbData1[1] = bPlaySpeed;

				for( int i=0; i<cbData.length; i++ )
				{
					cbData1[i+2] = cbData[i];
				}
			}

			iSendSize = _fSendFrame(pSocket, cBuff, _fGetSendSizeHandler(), cbData1, iDataSize);

			if(iSendSize != (iDataSize + iHPNRT_HEAD_LEN))
			{
				return false;
			} else {
				_fGetRecvSizeHandler()._pPrepareRecv(iHPNRT_HEAD_LEN);

				_fGetRecvSizeHandler()._iRecvSize = _fRecvFrame(pSocket, cBuff._bDataBuff);

				if(iHPNRT_HEAD_LEN > _fGetRecvSizeHandler()._iRecvSize)
				{
					return false;
				}
			}

			// The reply length was checked to be at least 6, so the index is never negative.
			cbRecvBuff[0] = cBuff._bDataBuff[_fGetRecvSizeHandler()._iRecvSize - 1];

			return true;
		}
	}

	/**
	 * Builds and sends one frame in the raw buffer. The header takes the length 4 + iDataSize and
	 * is copied to the start of the data buffer, the data is appended after the 6 header bytes,
	 * and the marker bytes are set. Returns the byte count written or 0. For example, 4 data bytes
	 * give the length 8 and 10 bytes on the wire.
	 */
	public int _fSendFrame( Socket pSocket, CNetRawBuff pcRawBuff, CNetSendSizeHandler cSendSizeHandler, byte[] cbData, int iDataSize )
	{
		_fMakeHead(pcRawBuff._fGetHeadBuffPtr(), (short) ( 4 + iDataSize ) );

		// Header bytes not written by _fSetCommand or _fMakeHead keep whatever an earlier frame
		// left in the head buffer.
		System.arraycopy(pcRawBuff._fGetHeadBuffPtr(), 0, pcRawBuff._fGetDataBuffPtr(), 0, iHPNRT_HEAD_LEN);

		if (null != cbData)
		{
			for( int i=0; i<iDataSize; i++ )
			{
				pcRawBuff._fGetDataBuffPtr()[i+iHPNRT_HEAD_LEN] = cbData[i];
			}
		}

		// Marks the frame after the data copy, so bytes 2..3 of the copied header are overwritten
		// here.
		_fMakeCrc(pcRawBuff._fGetDataBuffPtr(), (short)( iHPNRT_HEAD_LEN + iDataSize ) );

		return _fSendFrameToNet(pSocket, pcRawBuff._fGetDataBuffPtr(), cSendSizeHandler, iHPNRT_HEAD_LEN + iDataSize);
	}

	/**
	 * Writes iDataSize bytes in one call; returns iDataSize on success and 0 after an IOException,
	 * which callers compare against the size they expected.
	 */
	public int _fSendFrameToNet( Socket pSocket, byte pibBuff[], CNetSendSizeHandler cSendSizeHandler, int iDataSize )
	{
		cSendSizeHandler._pPrepareSend(iDataSize);

		try
		{
			pSocket.getOutputStream().write(pibBuff, 0, iDataSize);
			return iDataSize;
		}


		catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * len counts the bytes after the 2-byte length field, stored big-endian; for example, 10 gives
	 * 0x00, 0x0A. Offset 5 is set to 'T'.
	 */
	public boolean _fMakeHead( byte[] head, short len )
	{
		head[0] = (byte) ( len >> 8 & 0xff );
		head[1] = (byte) ( len & 0xff );
		head[5] = 'T';

		return true;
	}
	
	/**
	 * Writes the fixed bytes 'C' and 'R' at offsets 2 and 3; len is not read.
	 */
	public boolean _fMakeCrc( byte[] head, short len )
	{
		head[2] = 'C';
		head[3] = 'R';

		return true;
	}

	public int GetLimit()
	{
		return Limit;
	}

    String settingText;
    String loginLine;
    String loginId;

	/**
	 * Remaining play allowance, in connected seconds, that OneDayPlayLimit counts down and Connect
	 * checks.
	 */
	int Limit, tempPlus, temp;
	long Now;
	Date mDate;
	ImgViewTouch m_MyView;

    String urlstr;

    /**
     * Sends one playback or live request on the command socket, holding its lock so the request
     * and its reply are not mixed with other command exchanges on the shared _cBuff. Every case
     * goes through _fSetVideoStream and differs only in the command, the speed byte and extra
     * data. Failures are reported as "Request Fail". Nothing happens before Connect has created
     * the socket.
     */
    public void _pSendCommand( eBtncNetCommand eCommand, Object pParam1, String strUserId, String strUserPwd )
    {
        switch( eCommand )
        {
            case eBtncNetCommand_ReqLive:
            {
                if(_cSockCommand != null) {
                    synchronized(_cSockCommand) {

                        byte cb2Recv[] = new byte[2];
                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'l', true,
                                                cb2Recv, (byte)0x01, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                        else
                        {
                            m_viewer.SetText( "Live" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_ReqSearch:
            {
                if(_cSockCommand != null) {
                    synchronized(_cSockCommand) {

                        // pParam1 must be a String, encoded in the platform default charset.
                        String str = (String) pParam1;
                        byte cbTemp[] = str.getBytes();

                        // One byte longer than the text, so the copied string is followed by a
                        // zero byte.
                        byte cbData[] = new byte[cbTemp.length+1];

                        System.arraycopy(cbTemp, 0, cbData, 0, cbTemp.length);

                        byte cb2Recv[] = new byte[2];
                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'p', true,
                                                cb2Recv, (byte)0x01, cbData ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                        else
                        {
                            m_viewer.SetText( "Play back" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchPlay:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'a', true,
                                                cb2Recv, (byte)0x01, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchPlayPause:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 's', true,
                                                cb2Recv, (byte)0x00, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchPlayFast:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'a', true,
                                                cb2Recv, (byte)0x24, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchPlayFastFast:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'a', true,
                                                cb2Recv, (byte)0x2f, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchRevPlay:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'a', true,
                                                cb2Recv, (byte)0x41, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            case eBtncNetCommand_SearchRevPlayFast:
            {
                if( _cSockCommand != null )
                {
                    synchronized( _cSockCommand )
                    {
                        byte cb2Recv[] = new byte[2];

                        if( !_fSetVideoStream( _cSockCommand, _fGetRawBuff(), 'a', true,
                                                cb2Recv, (byte)0x44, null ) )
                        {
                            m_viewer.SetText( "Request Fail" );
                        }
                    }
                }
            }
            break;

            default:
            break;
        }
    }

    /**
     * Calendar months are 0-based, hence the increment. Slots 6 and 7 are left untouched, and
     * iDateTime needs at least 9 elements.
     */
    public void _pMakeDateTime( CBtncFrameHeader pcFrameHeader, int[] iDateTime )
    {
        iDateTime[0] = pcFrameHeader._cCal.get( Calendar.YEAR );
        iDateTime[1] = pcFrameHeader._cCal.get( Calendar.MONTH );
        iDateTime[1]++;
        iDateTime[2] = pcFrameHeader._cCal.get( Calendar.DAY_OF_MONTH );
        iDateTime[3] = pcFrameHeader._cCal.get( Calendar.HOUR_OF_DAY );
        iDateTime[4] = pcFrameHeader._cCal.get( Calendar.MINUTE );
        iDateTime[5] = pcFrameHeader._cCal.get( Calendar.SECOND );
        iDateTime[8] = pcFrameHeader._iPreFrameCnt;
    }

    /**
     * Fills the channel's frame header from the received frame and then passes it to the decoder;
     * it returns true whatever the decoder reports.
     */
    public boolean _fProcBtncVideoStream( CNetRawFrameBuff pcRawBuff, int iChannelIndex, CBtncFrameHeader pcFrameHeader, CNetRecvSizeHandler pcNetRecvSizeHandler )
    {
        CParserNetPktForBtnc._pSetBtncFrameHeader( pcRawBuff, pcFrameHeader, pcNetRecvSizeHandler );


        _fDecodeBtncVideoStream( pcRawBuff, iChannelIndex, pcFrameHeader, pcNetRecvSizeHandler );

        return true;
    }

    /**
     * While _bIsNeedFrameType_I is set, frames whose type is not 1 are skipped. Returns false on
     * every path.
     */
    public boolean _fDecodeBtncVideoStream( CNetRawFrameBuff pcRawBuff, final int iChannelIndex, CBtncFrameHeader pcFrameHeader, CNetRecvSizeHandler pcNetRecvSizeHandler )
    {
        // skip frames until an I-frame arrives
        if( true == pcFrameHeader._bIsNeedFrameType_I )
        {
            if( pcFrameHeader._bFrameType != 1 )
            {
                return false;
            }

            pcFrameHeader._bIsNeedFrameType_I = false;
        }

        pcFrameHeader._bIsNeedFrameType_I = true;

        return false;
    }
}

/*
 * Runs a client session with a server over a byte connection and turns its replies into video
 * frames and saved-file search results. Data from onReceived is first checked as text for a
 * welcome or timeout message, then reassembled into binary packets framed by A5 5A and 5A A5 and
 * dispatched by packet id in parserBinary. Each reply changes the shared cmdstep field and counts
 * a receive under a packet kind in eilte_packet_state. SendMassageThread posts a message every 2
 * seconds so CommandHandler can resend the current request, send keep-alives, or in some states
 * call onClosed after more than 5 unanswered sends. Finished frames go to the I_EliteVideoFrame
 * listener, so setSender and setmHandler_Frame must run before data arrives, and
 * Http_getURLRequest must set modem_number before the welcome message.
 */
package galtatra.viewer.eliteview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

public class EliteServerParser implements I_EliteRecver, I_EliteCommand {

    private static EliteServerParser instance;

    private static final int PACKET_STOP_VALUE = 256;
    private static final int CONT_SEND_LIMIT = 5;
    private static final int CONT_RECV_LIMIT=5;

    private static final int START_SEND_LIMIT = 5;

    protected static final String REQ_URL_MODEM_ID = "http://device-api.example/api/requestDeviceId.php";
    protected static final String REQ_URL_MODEM_ID_APIKEY = "YOUR_API_KEY";
    protected static final String REQ_URL_MODEM_ID_PARAM_1 = "viewId=";
    protected static final String REQ_URL_MODEM_ID_PARAM_2 = "apikey=";

    enum Elite_state{
        ELITE_NOT_CONNECT,
        ELITE_CONNECT,
        ELITE_BYPASS
    }
    enum Network_state{
        NET_STAT_WAIT,
        NET_STAT_DATA_PARSING,
        NET_STAT_STOP
    }

    /**
     * The counters inside are static, so this object and every other eilte_packet_state share one
     * send count, one receive count and one current kind; building another instance replaces the
     * shared counters with new zeroed ones.
     */
    private eilte_packet_state mPacketStat = new eilte_packet_state();

    public  static final int MODEM_ID_REQUEST =1;


    /**
     * Counts requests sent and replies received for one packet kind at a time. setKind resets both
     * counts only when the kind changes, so CommandHandler can call it on every tick with the same
     * kind and the counts keep growing. send_cnt and recv_cnt ignore any kind other than the
     * current one, and the reply kinds in parserBinary match the handler's kinds, e.g. a 0x92
     * reply counts 0x12, the 18 set in RT_START.
     */
    static class eilte_packet_state{
        private static AtomicInteger  send_cnt;
        private static AtomicInteger recv_cnt;
        private static int mkind = -1;

        public eilte_packet_state(){
            send_cnt = new AtomicInteger(0);
            recv_cnt = new AtomicInteger(0);

        }
        public static void setKind(int kind){
            if(mkind != kind){
                send_cnt.set(0);
                recv_cnt.set(0);
                mkind = kind;
            }

        }
        public static void send_cnt(int kind){
            if(mkind == kind){
                send_cnt.incrementAndGet();
            }

        }
        public static void recv_cnt(int kind){
            if(mkind == kind){
                recv_cnt.incrementAndGet();
            }
        }
        public static  int recv_value(){
            return recv_cnt.intValue();
        }
        public static  int send_value(){
            return send_cnt.intValue();
        }
        /**
         * Sets the kind to -1, which no caller in this class passes, so every count call is
         * ignored until the next setKind.
         */
        public void clear(){
            mkind = -1;
            send_cnt.set(0);
            recv_cnt.set(0);
        }
    }
    enum Elite_step{
        WAIT,
        HEALTH,
        QUERY_DEVICE,
        RT_START,
        RT_RUNNING,
        RT_STOP,
        SAVE_FIRST,
        SAVE_START,
        SAVE_RUNNING,
        SAVE_STOP,
        STOP
    }

    private VieoFrameData frameData;
    private Calendar startCalendar;
    private Calendar endCalendar;
    private Calendar playCalendar;
    private String loginId;

    /**
     * Picks the path after the server confirms the connection in reply 0x83: true goes to
     * RT_START, false to SAVE_FIRST.
     */
    private boolean liveRequested=true;
    ;


    I_EliteSender mHandler;

    I_EliteVideoFrame mHandler_Frame;

    private int mMode = 0;
    private int seq_num = 0;

    private boolean mMoreData = false;

    /**
     * Body length of the packet being collected, from bytes 4 and 5 low byte first; 0 means those
     * bytes have not been read yet. BL_LOW and BL_HIGH hold the two halves until both are seen.
     */
    long BL  = 0;
    long BL_HIGH;
    long BL_LOW;

    private boolean mIsBinary = false;

    public boolean getLiveRequested(){

        return liveRequested;
    }

    public void setLiveRequested(boolean p){

        liveRequested=p;
    }

    public EliteServerParser(){
        BL = 0;

        Log.d("TEST", "EliteServerParse Create");
    }

    public  Calendar getStartCalendar(){
        return  startCalendar;
    }

    /**
     * Stores copies, so later changes to the caller's Calendar do not reach this object. The
     * search window ends 5 minutes after the start, and Calendar.add carries into hour and day, so
     * a start at 23:57 ends at 00:02 the next day. playCalendar begins equal to the start and is
     * later overwritten from server replies.
     */
    public  void setStartCalendar(Calendar p_cal){

        startCalendar = (Calendar)p_cal.clone();
        endCalendar = (Calendar) startCalendar.clone();
        playCalendar =(Calendar)p_cal.clone();
        endCalendar.add(Calendar.MINUTE,5);
    }

    public  Calendar getPlayCalendar(){

        return playCalendar;

    }

    public  void setLoginId(String id){

        loginId = id;
    }

    /**
     * Six-byte time fields filled by Recode_Play, Recode_Get_List and pkt_id_saved_first; each
     * copy reads exactly six bytes, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    byte[] play_date = {0, 0, 0, 0, 0, 0};
    byte[] search_first = {0, 0, 0, 0, 0, 0};;
    byte[] search_end = {0, 0, 0, 0, 0, 0};;
    /**
     * Ticks spent in HEALTH; reset each time it reaches CONT_RECV_LIMIT.
     */
    int health_wait_count =0;
    /**
     * Stays false until the welcome text arrives; until then every incoming chunk is read as text,
     * not as packets.
     */
    Boolean Modem_Connection = false;

    /**
     * Collects raw bytes from onReceived until more than 6 are held; the scan then copies what it
     * needs into recv_buffer and clears this buffer.
     */
    ByteArrayBuffer packet_buffer = new ByteArrayBuffer(1024*1024*4);



    /**
     * 0 while scanning for the A5 5A start code, 1 while bytes of a started packet are copied into
     * recv_buffer; it stays 1 across calls, so a packet may span several chunks.
     */
    int find_frame_count = 0;

    // CMD Thread

    int start_code_point = 0;
    @Override
    public void pkt_id_realtime_start() {

    }

    /**
     * On stop, waits up to 50 sleeps of 10 ms (about half a second) for cmdstep to reach STOP,
     * then sets RT_STOP in any case so the next ticks resend the stop request until it is
     * acknowledged.
     */
    @Override
    public void pkt_id_realtime_cont(boolean stop) {
        if(stop==true){
            int i = 0;
            mIsBinary = false;
            while(cmdstep!=Elite_step.STOP) {
                i++;
                if (i > 50) {

                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cmdstep =Elite_step.RT_STOP;
        }
        Log.d("TEST", "PKT_ID_CONT_REALTIME "+ (stop ? "STOP CMD" :"START CMD"));

    }

    @Override
    public void pkt_id_saved_start(byte[] play_date) {

    }

    /**
     * Copies the two six-byte time fields and posts one message to run the SAVE_FIRST step at
     * once. That step builds its request from startCalendar and endCalendar, so setStartCalendar
     * must have run first.
     */
    @Override
    public void pkt_id_saved_first(byte[] list_first,byte[]list_end) {
        for(int i =0; i<6; i++){
            search_first[i] = list_first[i];
            search_end[i] = list_end[i];
        }
        cmdstep = Elite_step.SAVE_FIRST;
        cmdHandler.sendEmptyMessage(0);
        Log.d("TEST", "EliteServerParser pkt_id_saved_first");

    }

    /**
     * Same bounded wait as pkt_id_realtime_cont, ending in SAVE_STOP so the stop packet for saved
     * playback is resent on each tick until acknowledged.
     */
    @Override
    public void pkt_id_saved_cont(boolean stop) {
        if(stop ==true){
            int i = 0;
            mIsBinary = false;
            while(cmdstep!=Elite_step.STOP) {
                i++;
                if (i > 50) {

                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            cmdstep = Elite_step.SAVE_STOP;
        }
    }

    @Override
    public void pkt_id_saved_next(boolean stop){

    }

    /**
     * Sends the saved-stream control packet at once with the given flag, outside the tick schedule
     * and without changing the send counters.
     */
    public void sendPktIdSavedCont(byte flag){
        byte[] data = pkt.pktid_con_saved(flag);

        Log.d("TEST", "SAVE_RUNNING : send byte : " + mHandler.Sender(ByteBuffer.wrap(data)));
    }

    /**
     * Runs one step of the state machine per message; SendMassageThread posts one every 2 seconds.
     * cnt counts ticks in RT_RUNNING and SAVE_RUNNING and is shared by both.
     */
    class CommandHandler extends Handler {
        int cnt = 0;
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch(cmdstep){

                case HEALTH:
                    int send = 0;
                    // A health check goes out on every 5th tick, so about every 10 seconds at the
                    // 2-second tick.
                    health_wait_count++;
                    if((health_wait_count == CONT_RECV_LIMIT)){
                        mPacketStat.setKind(0);
                        byte[] data = pkt.pktid_healthcheck();
                        mHandler.Sender(ByteBuffer.wrap(data));
                        mPacketStat.send_cnt(0);
                        health_wait_count = 0;
                        Log.d("TEST", "PKTID_CONT_HEALTHCHECK SEND ");
                    }
                    break;
                case QUERY_DEVICE:
                    mPacketStat.setKind(3);
                    // Retry limit: sends happen while the count is 0 through 5, so the 7th tick
                    // without a 0x83 reply, about 14 seconds in, closes the session.
                    if(mPacketStat.send_value()> 5){
                        Log.d("TEST", "PKTID_QUERY_DEVICE SEND FAILED [LIMIT : 5 ]");
                        onClosed();
                        break;
                    }
                    byte[] data = pkt.pktid_query_device();
                    send = mHandler.Sender(ByteBuffer.wrap(data));
                    mPacketStat.send_cnt(3);
                    Log.d("TEST", "PKTID_QUERY_DEVICE : send byte : "+send );

                    break;
                case RT_START:

                    Log.d("TEST", "RT_START start");
                    mPacketStat.setKind(18);
                    Log.d("TEST","send count : " +mPacketStat.send_value()+ " recv count : "+ mPacketStat.recv_value());
                    if(mPacketStat.send_value() > 5){
                        Log.d("TEST", "PKTID_START_REALTIME SEND FAILED [LIMIT : 5 ]");
                        onClosed();
                        break;
                    }

                    // Resends the start request until a 0x92 reply has been counted under kind 18.
                    if(mPacketStat.recv_value() < 1 ) {
                        byte[] start_rt = pkt.pktid_start_real();
                        send = mHandler.Sender(ByteBuffer.wrap(start_rt));
                        mPacketStat.send_cnt(18);
                        Log.d("TEST", "RT_START : send byte : "+ send);
                    }

                    // After the first reply, waits until more than 6000 ms pass with no received
                    // data before forcing RT_RUNNING; a 0x92 reply also sets RT_RUNNING directly.
                    if(mPacketStat.recv_value() > 0) {
                         long time = packet_wait_time();
                        Log.d("TEST", "PACKET_WAIT_TIME : "+ time);
                        if(time > 6000) {
                            cmdstep = Elite_step.RT_RUNNING;
                        }
                    }
                    break;
                case RT_RUNNING:
                    // On 2-second ticks this sends a health check on every even count (about every
                    // 4 seconds) and, once cnt passes 20, the real-time continue packet, about
                    // every 42 seconds.
                    this.cnt++;
                    if(this.cnt > 20) {
                        byte[] con_data = pkt.pktid_con_real(false);
                        send = mHandler.Sender(ByteBuffer.wrap(con_data));
                        this.cnt = 0;
                    }else {
                        if (this.cnt % 2 == 0) {
                            byte[] con_data = pkt.pktid_healthcheck();
                            send = mHandler.Sender(ByteBuffer.wrap(con_data));
                            Log.d("DVN2", "PKTID_HEALTHCHECK");
                        }
                    }

                    mPacketStat.setKind(19);
                    if(mPacketStat.send_value()>5){
                        Log.d("TEST", "PKTID_CONT_REALTIME (RUNNING) SEND FAILED [LIMIT : 5 ]");
                        byte[] rt_data = pkt.pktid_con_real(true);


                    }
                    // Once any 0x93 reply without the fail flag has been counted, the send count
                    // is zeroed on every tick, so the limit above is not reached again while
                    // replies keep the receive count above 0.
                    if(mPacketStat.recv_value() > 0){
                        mPacketStat.send_cnt.set(0);
                    }
                    mPacketStat.send_cnt(19);
                    break;
                case RT_STOP:
                    // Resends the stop request until a 0x93 reply with byte 6 equal to 1 is
                    // counted under 0x113; after more than 5 sends it sends one last stop and
                    // closes the session.
                    mPacketStat.setKind(0x113);
                    if(mPacketStat.send_value() > 5){
                        Log.d("TEST", "PKTID_CONT_REALTIME (STOP) SEND FAILED [LIMIT : 5 ]");
                        byte[] rt_data = pkt.pktid_con_real(true);
                        send = mHandler.Sender(ByteBuffer.wrap(rt_data));
                        onClosed();
                        break;
                    }
                    if(mPacketStat.recv_value() < 1){
                        byte[] con_save = pkt.pktid_con_real(true);
                        send = mHandler.Sender(ByteBuffer.wrap(con_save));
                        mPacketStat.send_cnt(0x113);
                        Log.d("TEST", "RT_STOP : send byte : "+ send );
                    }
                    break;
                case SAVE_FIRST:

                    mPacketStat.setKind(0x14);
                    // Calendar months are 0-based, so +1 turns January's 0 into 1; years go out as
                    // an offset from 2000 in one byte, and seconds are always 0.
                    byte[] save_first = pkt.pktid_saved_first( (byte)(startCalendar.get(Calendar.YEAR)-2000), (byte)(startCalendar.get(Calendar.MONTH)+1),(byte)startCalendar.get(Calendar.DAY_OF_MONTH),(byte)startCalendar.get(Calendar.HOUR_OF_DAY), (byte)startCalendar.get(Calendar.MINUTE),(byte)0,(byte)(endCalendar.get(Calendar.YEAR)-2000), (byte)(endCalendar.get(Calendar.MONTH)+1),(byte)endCalendar.get(Calendar.DAY_OF_MONTH), (byte)endCalendar.get(Calendar.HOUR_OF_DAY),(byte)endCalendar.get(Calendar.MINUTE),(byte)0);
                    send = mHandler.Sender(ByteBuffer.wrap(save_first));
                    mPacketStat.send_cnt(0x14);
                    Log.d("TEST", "SAVE_FIRST : send byte : "+ send );
                    // Sent once; the step then idles in WAIT until the 0x94 reply is handled by
                    // parserSavedFirst.
                    cmdstep  = Elite_step.WAIT;
                    break;
                case SAVE_START:
                    mPacketStat.setKind(22);
                    // After more than 5 unanswered start requests, sends the saved-stream control
                    // packet with flag 0 and drops to WAIT instead of closing.
                    if(mPacketStat.send_value() > 5){
                        mPacketStat.setKind(0x117);
                        Log.d("TEST", "PKTID_START_SAVED SEND FAILED [LIMIT : 5 ]");
                        byte[] start_save_data = pkt.pktid_con_saved( (byte)0);
                        mHandler.Sender(ByteBuffer.wrap(start_save_data));
                        mPacketStat.send_cnt(23);
                        cmdstep = Elite_step.WAIT;
                        break;
                    }
                    // Resends the saved-playback start from playCalendar until a 0x96 reply has
                    // been counted under 0x16, which is 22.
                    if(mPacketStat.recv_value() < 1) {

                        byte[] start_save_data = pkt.pktid_start_saved( (byte)(playCalendar.get(Calendar.YEAR)-2000), (byte)(playCalendar.get(Calendar.MONTH)+1),(byte)playCalendar.get(Calendar.DAY_OF_MONTH),(byte)playCalendar.get(Calendar.HOUR_OF_DAY), (byte)playCalendar.get(Calendar.MINUTE),(byte)0);
                        send = mHandler.Sender(ByteBuffer.wrap(start_save_data));
                        mPacketStat.send_cnt(22);
                        Log.d("TEST", "SAVE_START : send byte : " + send);
                    }
                    break;
                case SAVE_RUNNING:
                    this.cnt++;
                    // Sends the saved-stream continue packet with flag 1 once cnt passes 20, about
                    // every 42 seconds on 2-second ticks.
                    if(this.cnt > 20) {
                        byte[] data1 = pkt.pktid_con_saved((byte) 1);
                        Log.d("TEST", "SAVE_RUNNING : send byte : " + mHandler.Sender(ByteBuffer.wrap(data1)));
                        this.cnt = 0;
                    }

                    break;
                case SAVE_STOP:
                    mPacketStat.setKind(0x117);
                    // Past the limit this only logs; the stop packet keeps going out until a 0x97
                    // reply with byte 6 equal to 0 is counted under 0x117.
                    if(mPacketStat.send_value() > 5){
                        Log.d("TEST", "PKTID_CONT_SAVED SEND (STOP) FAILED [LIMIT : 5 ]");
                    }
                    if(mPacketStat.recv_value() < 1){
                        byte[] con_save = pkt.pktid_con_saved((byte)0);
                        send = mHandler.Sender(ByteBuffer.wrap(con_save));
                        mPacketStat.send_cnt(0x117);
                        Log.d("TEST", "SAVE_STOP : send byte : "+ send );
                    }
                    break;
                case STOP:
                    Log.d("TEST", "Parsing STOP");
                    break;
                    default:
                        break;
            }
        }
    }

    /**
     * The first call builds the instance, and its field initializers create a Handler with no
     * Looper argument, so that call must come from a thread with a Looper or Android throws a
     * RuntimeException.
     */
    public static EliteServerParser getInstance(){
        if (instance == null) {
            instance = new EliteServerParser();
        }

        return instance;
    }

    public void setmHandler_Frame( I_EliteVideoFrame mHandler){
        this.mHandler_Frame = mHandler;
    }



    /**
     * len is an end index, not a count, and a new line starts every 8 bytes; sidx 0 and len 10
     * give one line of 8 values and one of 2.
     */
    String byteArrayToHex(byte[] a,int len,int sidx) {
        StringBuilder sb = new StringBuilder();
        int i=0;
        for(int idx=sidx;idx<len;idx++){
            byte b = a[idx];
            if(i%8==0) sb.append(String.format("\n0x%02X ", b & 0xff));
            else  sb.append(String.format("0x%02X ", b & 0xff));
            i++;
        }

        return sb.toString();
    }

    /**
     * Returns null only if UTF-8 is unsupported, which Java platforms are required to support.
     */
    String byteArrayToString(byte[] a) {
        String str=null;
        try {
            str  = new String(a,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return str;
    }

    @Override
    public void setSender(I_EliteSender mHandler) {
        this.mHandler =mHandler;
    }

  /**
   * Builds the request URL for MODEM_ID_REQUEST and opens a connection object, which is
   * disconnected in finally. Its lasting effect is setting modem_id and modem_number from View_Id;
   * it returns View_Id, or null on a URL or I/O exception.
   */
  public String Http_getURLRequest(int cmd,String View_Id){

      String view_id = View_Id;

      String requestURL = null;

      switch (cmd){
          case MODEM_ID_REQUEST:
              requestURL = String.format("%s?%s%s&%s%s", REQ_URL_MODEM_ID, REQ_URL_MODEM_ID_PARAM_1, view_id,REQ_URL_MODEM_ID_PARAM_2,REQ_URL_MODEM_ID_APIKEY);
              break;
      }

      HttpURLConnection conn = null;

      try {
          URL url = new URL(requestURL);
          conn = (HttpURLConnection)url.openConnection();
          if((View_Id != null) &&(MODEM_ID_REQUEST == cmd)){
            int len=  View_Id.length();
            // Takes the last 8 characters as hex: a suffix of 0000001A gives 26, and FFFFFFFF
            // parses to 4294967295, which the int cast wraps to -1. An id shorter than 8
            // characters throws StringIndexOutOfBoundsException, which is not caught here.
            String up_st =  View_Id.substring(len-8,len);
            modem_id = (int)((Long.parseLong(up_st,16)));
              modem_number = View_Id;
          }

      } catch (MalformedURLException e) {
          e.printStackTrace();
          return null;
      } catch (IOException e) {
          e.printStackTrace();
          return null;
      }finally {
          if(conn!=null){

              conn.disconnect();
          }

       }
      return View_Id;

       }

    int modem_id;
    String modem_number;

    /**
     * Answers the server's 0x01 packet with the modem id, modem number and login id. Only when
     * bytes were sent does it start the tick thread, reusing it if it is already running; after
     * onClosed a new thread is made, since a finished Thread cannot be started again.
     */
    private void pktid_ack_view(byte[] data,String modemId){

        byte[] s = pkt.pktid_ack_view(modem_id,modem_number,modemId);

        int success_byte =  mHandler.Sender(ByteBuffer.wrap(s));

        Log.d("TEST", "ACT_VIEW send_size : "+ success_byte);
        if(success_byte > 0 ) {
            if (mSendThread == null) {
                mSendThread = new SendMassageThread();
            }
            if (mSendThread.isAlive() == false) {
                mSendThread.cnt = 0;
                mSendThread.running = true;
                mSendThread.start();
            }
        }
    }

    /**
     * Decodes one video packet of at least 14 bytes and hands a frame to the listener only when
     * its last packet has arrived. Calls with EOF true do nothing.
     */
    private  void video_frame(byte[] recv_data,boolean PLAY_FILE, boolean EOF){
        if(EOF == false) {
            if (recv_data == null || recv_data.length < 14) {
                Log.d("TEST", "video frame packet too short");
                return;
            }
            // clean resets the header fields but keeps frame and frameFullSize, so a frame split
            // over several packets keeps building across calls.
            if (frameData == null) {
                frameData = new VieoFrameData();
            } else {
                frameData.clean();
            }
            frameData.setSeq_num(recv_data);
            frameData.setTime(recv_data);
            frameData.setPkt_num(recv_data);
            int frame_size = frameData.setFramesize(recv_data);
            // The packet ends with its checksum and the 5A A5 end code, which are not frame data.
            mMoreData = frameData.setFrame(ByteBuffer.wrap(recv_data), frame_size, recv_data.length - 3);

            if (mHandler_Frame != null) {
                // While the state is still SAVE_START the listener is always told this is not file
                // playback.
                if(cmdstep == Elite_step.SAVE_START){
                    PLAY_FILE = false;
                }
                Log.d("TEST", "CMD STEP : "+ cmdstep.name());

                // setFrame returns false only for the last packet of a frame, when frame_size has
                // been replaced by the total byte count.
                if (mMoreData == false) {
                    mHandler_Frame.showVideoFrame(PLAY_FILE, frameData.getSeq_num(), frameData.getTime(), frameData.frame_size, frameData.frame);
                    frameData.clean();
                }
            }
        }
    }

    /**
     * Byte 6 equal to 1 means a recording exists: bytes 7 to 12 set playCalendar, with the year
     * offset from 2000 and the month 1-based, and the state moves to SAVE_START so the next tick
     * requests playback. Otherwise the state becomes STOP.
     */
    private void parserSavedFirst(ByteBuffer buf,int recvBufSize){

        ByteArrayBuffer first_buf = new ByteArrayBuffer(7);
        first_buf.append(buf.array(),6,7);

        Log.d("TEST", "parserSavedFirst packet len : "+recvBufSize);
        Log.d("TEST", " msg : " + byteArrayToHex(first_buf.toByteArray(),7, 0 ));
        byte[] frame_data = null;
        frame_data = buf.array();

        if(frame_data[6] == 1){
            Log.d("TEST","Existed File");
            playCalendar.set(Calendar.YEAR,frame_data[7]+2000);
            playCalendar.set(Calendar.MONTH,frame_data[8]-1);
            playCalendar.set(Calendar.DATE,frame_data[9]);

            playCalendar.set(Calendar.HOUR_OF_DAY,frame_data[10]);
            playCalendar.set(Calendar.MINUTE,frame_data[11]);
            playCalendar.set(Calendar.SECOND,frame_data[12]);

            cmdstep = Elite_step.SAVE_START;


        }else{
            Log.d("TEST","NO File");

            cmdstep = Elite_step.STOP;
        }

        // The whole packet goes to the listener in every case, so mHandler_Frame must be set
        // before a 0x94 reply arrives.
        mHandler_Frame.SearchListener(0,buf.array(),recvBufSize);
    }

    /**
     * Dispatches the complete packet in recv_buffer; pk is the raw chunk that was being scanned.
     * Reply ids here pair with the counter kinds in CommandHandler, and the buffer is cleared
     * afterwards so the next packet starts empty.
     */
    private boolean parserBinary(byte[] pk,int recvBufSize) {
        byte[] pktBodyByte = recv_buffer.toByteArray();
        // Low byte first: bytes 0x10 and 0x01 give 0x0110, which is 272.
        BL = (0x00000000000000FFL & (long) pktBodyByte[4]) + ((0x00000000000000FFL & (long) pktBodyByte[5]) << 8);
        // packet id is at offset 3
        switch (pktBodyByte[3]) {

            // Answering the 0x01 packet starts the tick thread, and the next ticks send the device
            // query.
            case 0x01:
                Log.d("TEST", "PKTID_ACK_VIEW Enter");
                pktid_ack_view(pk,loginId);
                cmdstep = Elite_step.QUERY_DEVICE;
                mPacketStat.recv_cnt(0x00000001);

                break;
            case (byte)0x83:
                mPacketStat.recv_cnt(0x00000003);
                // Byte 6 equal to 1 confirms the connection; any other value leaves the state
                // unchanged, so QUERY_DEVICE keeps resending until its limit closes the session.
                if(pktBodyByte[6] == 1){
                    mSendThread.cnt = 100;
                    Log.d("TEST", "Connect Success");
                    if (getLiveRequested() == true) {
                        cmdstep = Elite_step.RT_START;
                    } else {
                        cmdstep = Elite_step.SAVE_FIRST;
                    }
                }else{
                    Log.d("TEST", "Not Connect Server");
                }
                break;
            // The real-time start reply already carries video, so it is decoded before the state
            // moves to RT_RUNNING.
            case (byte)0x92:
                Log.d("TEST", "PKTID_START_REALTIME");
                mPacketStat.recv_cnt(0x00000012);
                video_frame(pktBodyByte,true,false);
                cmdstep = Elite_step.RT_RUNNING;

                break;

            // Byte 6 equal to 1 counts under the RT_STOP kind and ends the stop resends; any other
            // value counts under kind 19 for RT_RUNNING.
            case (byte)0x93:
                Log.d("TEST", "PKT_CONT_REALTIME");
                if (pktBodyByte[6] == 1){
                    mPacketStat.recv_cnt(0x113);
                    Log.d("TEST","Realtime trans fail");

                }else{
                    mPacketStat.recv_cnt(0x13);
                    Log.d("TEST","Realtime trans");

                }
                break;
            case (byte)0x94:
                Log.d("TEST", "PKT_SAVED_FIRST");
                mPacketStat.recv_cnt(0x0014);
                parserSavedFirst(ByteBuffer.wrap(pktBodyByte),pktBodyByte.length);

                break;
            case (byte)0x95:
                mPacketStat.recv_cnt(0x0015);

                break;
            // Counted under 0x16, the 22 used by SAVE_START, which stops the start resends; the
            // packet carries video.
            case (byte)0x96:
                mPacketStat.recv_cnt(0x0016);
                video_frame(pktBodyByte,false,false);
                cmdstep = Elite_step.SAVE_RUNNING;
                break;
            // Byte 6 equal to 0 counts under the SAVE_STOP kind and ends the stop resends.
            case (byte)0x97:
                if (pktBodyByte[6] == 0){
                    mPacketStat.recv_cnt(0x117);

                }else{
                    mPacketStat.recv_cnt(0x0017);
                }
                break;
            case (byte)0x98:
                mPacketStat.recv_cnt(0x18);
                break;
            case (byte)0x99:
                mPacketStat.recv_cnt(0x19);
                break;
            // Updates the playback clock from bytes 10 to 15 with the same year and month offsets
            // as parserSavedFirst; the state is unchanged.
            case (byte)0xA1:
                playCalendar.set(Calendar.YEAR,2000+pktBodyByte[10]);
                playCalendar.set(Calendar.MONTH,pktBodyByte[11]-1);
                playCalendar.set(Calendar.DATE,pktBodyByte[12]);
                playCalendar.set(Calendar.HOUR_OF_DAY,pktBodyByte[13]);
                playCalendar.set(Calendar.MINUTE,pktBodyByte[14]);
                playCalendar.set(Calendar.SECOND,pktBodyByte[15]);

                break;

        }

        recv_buffer.clear();
        return true;
    }

    /**
     * Handles text from the server before binary mode begins. modem_number must already be set by
     * Http_getURLRequest, since its length and prefix pick the reply.
     */
    private void checkWelcomMsg(byte[] data) {
        Log.d("TEST", byteArrayToString(data));
        if (byteArrayToString(data).contains("WCPOE16S")) {

            // A 12-character modem number that does not start with 01 gets the M reply; every
            // other number gets the T reply. Either way binary parsing starts with the next chunk.
            Log.d("TEST", "sendbyte : "+ ((modem_number.length()==12)&&(!"01".equals(modem_number.substring(0,2)))?mHandler.Sender(ByteBuffer.wrap("%%WCPOE16M%%\r".getBytes())): mHandler.Sender(ByteBuffer.wrap("%%WCPOE16T%%\r".getBytes()))));
            Modem_Connection = true;

        }
        if(byteArrayToString(data).contains("TIMEOUT")){
            Log.d("TEST", "SERVER TIMEOUT MESSAGE RECIVED");
            onClosed();
        }
    }
    long old_time;
    long cur_time;
    long diff_time;
    long recv_start_time;
    long recv_end_time;

    /**
     * Milliseconds since the last onReceived call finished, clamped to 0 if the clock moved back.
     */
    public long packet_wait_time(){
        long time = System.currentTimeMillis() - recv_end_time;

        if(time < 0 ){
            return 0;
        }
        return time;
    }


    /**
     * Copies size bytes from the buffer's current position and advances it. The start and end
     * times of each call are kept for packet_wait_time.
     */
    @Override
    public void onReceived(ByteBuffer buf, int size) {
        byte[] temp = new byte[size];
        buf.get(temp, 0, size);
        cur_time = System.currentTimeMillis();
        recv_start_time = System.currentTimeMillis();
        diff_time = cur_time - old_time;
        old_time = cur_time;
        // Reset on every call, so only case 0 runs.
        mMode = 0;


        switch (mMode) {
            case 0:

                if (Modem_Connection == false) {
                    checkWelcomMsg(temp);
                    break;
                }

                packet_buffer.append(temp, 0, size);

                // Six bytes or fewer stay in packet_buffer and wait for the next chunk.
                if (packet_buffer.length() > 6) {
                    byte[] buffer_data = packet_buffer.toByteArray();

                        for (int idx = 1; idx < packet_buffer.length(); idx++) {

                            if (find_frame_count == 0) {
                                // A start code found at any position begins a packet in
                                // recv_buffer; bytes before it are dropped.
                                if ((buffer_data[idx] == (byte) 0x5a) && (buffer_data[idx - 1] == (byte) 0xa5)) { // start code A5 5A
                                        recv_buffer.append(buffer_data, idx - 1, 2); // A5 5A Append
                                        find_frame_count = 1;
                                        start_code_point = 0;
                                        BL = 0;
                                        BL_LOW = 0;
                                        BL_HIGH = 0;
                                    }

                             }else if(find_frame_count > 0){
                                // The loop starts at index 1, so when a packet continues from an
                                // earlier chunk, byte 0 is copied together with byte 1 here.
                                if(idx == 1) { // COPY Packet>  A5 & 5A
                                    recv_buffer.append(buffer_data,0,2);
                                }else{
                                    recv_buffer.append(buffer_data,idx,1);
                                    // start_code_point counts bytes copied after the start code;
                                    // counts 3 and 4 land on packet offsets 4 and 5, the two
                                    // length bytes.
                                    if (BL == 0) { //BL COPY
                                        start_code_point++;
                                        if (start_code_point == 3) {
                                            BL_LOW = 0x00000000000000FFL & (long) buffer_data[idx];
                                        }
                                        if (start_code_point == 4) {
                                            BL_HIGH = (0x00000000000000FFL & (long) buffer_data[idx]) << 8;
                                            BL = BL_LOW + BL_HIGH;
                                        }
                                    }
                                }

                                // A packet can end only after more than 8 bytes and more than BL
                                // bytes are collected, so a 5A A5 inside the header or body does
                                // not end it early.
                                if ((recv_buffer.length() > BL) && ((recv_buffer.length() >  8))) {

                                        // The end code is 5A followed by A5; when it is found the
                                        // packet is parsed and scanning goes back to looking for a
                                        // start code.
                                        if ((buffer_data[idx] == (byte) 0xA5) && (buffer_data[idx-1] == (byte) 0x5A)) {
                                            if (parserBinary(packet_buffer.toByteArray(), packet_buffer.length()))
                                                find_frame_count =0;
                                            find_frame_count =0;
                                        }
                                    }

                                }
                            }
                        // Everything scanned has been copied or dropped, so the next chunk is
                        // scanned from its first byte.
                        packet_buffer.clear();
                }

                break;

        }
        recv_end_time = System.currentTimeMillis();
    }

    /**
     * Sends a stop request if video is starting or running, waits up to about half a second for
     * STOP or WAIT, then stops the tick thread, resets state, counters and recv_buffer, and
     * disconnects. mHandler must be an EliteTCPClient or the cast throws ClassCastException.
     */
    @Override
    public void onClosed() {

        Log.d("TEST", "EliteServerParser onClosed");

        if ((cmdstep == Elite_step.RT_RUNNING) || (cmdstep == Elite_step.RT_START)) {
            RealTime_Stop();
        }
        if ((cmdstep == Elite_step.SAVE_RUNNING) || (cmdstep == Elite_step.SAVE_START)) {
            Recode_Stop();
        }

        int i = 0;
        mIsBinary = false;
        while ((cmdstep != Elite_step.STOP) && (cmdstep != Elite_step.WAIT)) {
            i++;
            if (i > 50) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The thread ends after its current sleep and one more post; mSendThread is cleared so the
        // next 0x01 packet starts a new thread.
        if (mSendThread != null) {
            mSendThread.stopRunning();
        }
        cmdstep = Elite_step.WAIT;
        mMode = 0;
        Modem_Connection = false;
        mMoreData = false;
        BL = 0;
        recv_buffer.clear();
        mPacketStat.clear();
        ((EliteTCPClient)mHandler).disconnect();
        mSendThread = null;
    }

    /**
     * setKind resets the counters, so the RT_STOP step resends the stop up to its limit until
     * acknowledged.
     */
    public void RealTime_Stop(){
        mPacketStat.setKind(0x113);
        byte[] data = pkt.pktid_con_real(true);
        mHandler.Sender(ByteBuffer.wrap(data));
        cmdstep = Elite_step.RT_STOP;
        Log.d("TEST", "RealTime STOP SEND");
    }
    /**
     * Same as RealTime_Stop for saved playback, leaving the SAVE_STOP step to resend until a 0x97
     * reply with byte 6 equal to 0 arrives.
     */
    public void Recode_Stop(){
        mPacketStat.setKind(0x117);
        byte[] data = pkt.pktid_con_saved((byte)0);
        mHandler.Sender(ByteBuffer.wrap(data));
        cmdstep = Elite_step.SAVE_STOP;
        Log.d("TEST", "RealTime STOP SEND");
    }

    /**
     * Sends the start at once from the given six bytes. This send is not counted, and the
     * SAVE_START step resends from playCalendar on later ticks until a 0x96 reply is counted.
     */
    public void Recode_Play(byte[] data){
        for(int i =0; i < 6; i++){
            play_date[i] = data[i];
        }
        cmdstep = Elite_step.SAVE_START;
        mPacketStat.setKind(22);
        byte[] send_data = pkt.pktid_start_saved(play_date[0], play_date[1], play_date[2], play_date[3], play_date[4], play_date[5]);
        mHandler.Sender(ByteBuffer.wrap(send_data));
        Log.d("TEST", "SAVE START SEND");
    }
    /**
     * Sends the search request at once from the given six-byte start and end fields, then sets
     * SAVE_FIRST so the next tick sends the calendar-based request as well.
     */
    public void Recode_Get_List(byte[] first,byte[] end){
        for(int i =0; i < 6; i++){
            search_first[i] = first[i];
            search_end[i] = end[i];
        }
        cmdstep = Elite_step.SAVE_FIRST;
        mPacketStat.setKind(0x14);
        byte[] data = pkt.pktid_saved_first(search_first[0], search_first[1], search_first[2], search_first[3], search_first[4], search_first[5], search_end[0],search_end[1],search_end[2],search_end[3],search_end[4],search_end[5]);
        mHandler.Sender(ByteBuffer.wrap(data));
        Log.d("TEST", "SAVE FIRST SEND");
    }

    /**
     * Posts one empty message to cmdHandler after each 2-second sleep until stopRunning is called;
     * the posts run on the Handler's thread, not on this one.
     */
    class SendMassageThread extends Thread {
        int cnt =0;
        public boolean running = true;

        @Override
        public void run() {
            cnt = 0;
            while (running) {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cmdHandler.sendEmptyMessage(0);
            }
        }

        public void stopRunning() {
            running = false;
        }
    }


    /**
     * Holds the header of the current packet and the frame assembled across packets; frame and
     * frameFullSize carry over between packets, and the header fields are reset per packet.
     */
    class VieoFrameData {
        byte[] frame;
        int seq_num;
        long time;
        int frameFullSize = 0;
        int pkt_num;
        byte[] stream = new byte[ 2 * 1024 * 1024];

        int frame_offset;
        int frame_size;

        /**
         * Bytes 6 and 7, high byte first: 0x01 then 0x02 give 258.
         */
        public void setSeq_num(byte[] data) {
            seq_num = 0;
            seq_num = 0xffff & (((int) (data[6] << 8) & 0xff00) + ((int) data[7] & 0xff));
        }

        public int getSeq_num() {
            return seq_num;
        }

        public void setPkt_num(byte[] data) {

            pkt_num = 0;
            pkt_num = (int) data[12] & 0xff;

        }

        public int getPkt_num() {
            return pkt_num;
        }

        /**
         * Bytes 8 to 11, lowest byte first: 01 00 00 00 gives 1.
         */
        public void setTime(byte[] data) {
            time = (long) (data[11] & 0xffL) << 24;
            time += (long) (data[10] & 0xffL) << 16;
            time += (long) (data[9] & 0xffL) << 8;
            time += (long) (data[8] & 0xffL) << 0;
        }

        public long getTime() {
            return time;
        }

        /**
         * Byte 13 is the number of packets in the frame, not a byte count.
         */
        public int setFramesize(byte[] data) {
            frame_size = 0;
            frame_size = (int) (data[13] &  0xff);
            return frame_size;
        }

        /**
         * Packet 0 starts a new frame buffer. Each packet adds its bytes from offset 14 up to
         * recvBufSize; video_frame passes the length minus 3, so a 1017-byte packet adds 1000
         * bytes. On a bad size it resets the frame and returns true, so nothing is shown until the
         * next packet 0.
         */
        public boolean setFrame(ByteBuffer buf, int frame_size, int recvBufSize) {
            if (pkt_num == 0) {
                frame = new byte[ 2 * 1024 * 1024];
                frameFullSize = 0;
            }
            byte[] pk = buf.array();
            int payloadSize = recvBufSize - 14;
            if (frame == null || payloadSize < 0 || recvBufSize > pk.length
                    || frameFullSize < 0 || payloadSize > frame.length - frameFullSize) {
                Log.d("DVN", "FRAME DROPPED, PKT NUM: " + pkt_num + " LN: " + frameFullSize);
                frameFullSize = 0;
                return true;
            }
            // payload follows the 14-byte packet header
            for (int i = 0; i < (recvBufSize - 14); i++) {
                frame[i + frameFullSize] = pk[i + 14];
            }
            frameFullSize += (recvBufSize - 14);

            Log.d("DVN", "FRAME SIZE: " + this.frame_size + ", PKT NUM: " + pkt_num + "LN: " + frameFullSize);
            // With byte 13 equal to 3, packets 0, 1 and 2 make up the frame and packet 2 completes
            // it.
            if (pkt_num == frame_size - 1) {
                this.frame_size = frameFullSize;
                return false;
            }

            return true;
        }

        public byte[] getFrame() {
            return frame;
        }

        /**
         * Returns true only when the payload leaves the frame short of frame_size.
         */
        public boolean appendFrame(ByteBuffer buf, int payloadSize) {
            if (frame_size == (frame_offset + payloadSize)) {
                byte[] temp = new byte[payloadSize];
                buf.get(temp, 0, payloadSize);
                for (int i = 0; i < payloadSize; i++) {
                    frame[frame_offset + i] = buf.get();
                }
            } else if (frame_size > (frame_offset + payloadSize)) {
                byte[] temp = new byte[payloadSize];
                buf.get(temp, 0, payloadSize);
                frame_offset += payloadSize;
                for (int i = 0; i < payloadSize; i++) {
                    frame[frame_offset + i] = buf.get();
                }
                return true;
            } else {
                if (frame_size > (frame_offset + payloadSize)) {
                    Log.d("TEST", "video frame size over : " + ((frame_offset + payloadSize) - frame_size));
                }
            }

            return false;
        }

        /**
         * frame and frameFullSize are left alone so setFrame can keep adding to the frame.
         */
        public void clean() {
            seq_num = 0;
            time = 0;
            pkt_num = 0;
            frame_offset = 0;
            frame_size = 0;
        }
    }

    /**
     * Read by CommandHandler on each tick and written by parserBinary, the public commands and
     * onClosed.
     */
    Elite_step cmdstep = Elite_step.WAIT;

    private ElitePacket pkt = new ElitePacket();

    /**
     * Created here but started only by pktid_ack_view.
     */
    private SendMassageThread mSendThread = new SendMassageThread();
    /**
     * Created with the Looper of the thread that builds this instance, so every step runs on that
     * thread.
     */
    CommandHandler cmdHandler = new CommandHandler();
    /**
     * Holds one packet from its start code on, possibly across several onReceived calls, until
     * parserBinary clears it.
     */
    ByteArrayBuffer recv_buffer = new ByteArrayBuffer(1024*1024);

    int recv_total = 0;
}

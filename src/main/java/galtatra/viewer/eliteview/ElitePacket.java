package galtatra.viewer.eliteview;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Builds outgoing packets framed as A5 5A, seq, id, little-endian 16-bit length, body, checksum,
 * 5A A5. One instance owns the sequence counters, so packets from it share one rolling sequence.
 */
public class ElitePacket {

    private final String TAG = "ElitePacket"; // 로그 출력시
    private final boolean PKT_DEBUG = true;

    /**
     * Incremented by makePacket after each packet and wrapped back to 0 after 255, so it always
     * fits the one header byte.
     */
    private int seq_num = 0; // 시퀀스 번호 증가
    private int seq_health = 0; // 하트비트 시퀀스 번호 증가값
    private int mDevID = 0;
    /*
      =============================================
      Packet 처리 정의 시작
      =============================================
     */
    /* start code */
    public static final byte StartCode_1 = (byte)0xA5;
    public static final byte StartCode_2 = (byte)0x5A;

    /* Packet ID: Client to Server */
    public static final byte PKTID_HEALTHCHECK = (byte)0x00;	/* healthcheck Packet */
    public static final byte PKTID_ACK_VIEW = (byte)0x01;		/* ACKnowledge to view live or saved streaming Packet */
    public static final byte PKTID_TEL_WAITING = (byte)0x02;		/* call waiting Packet */
    public static final byte PKTID_QUERY_DEVICE = (byte)0x03;		/* query device Packet */
    public static final byte PKTID_START_REALTIME = (byte)0x12;	/* request for starting streaming realtime view Packet */
    public static final byte PKTID_START_SAVED = (byte)0x16;	    /* request for starting streaming saved data view Packet */
    public static final byte PKTID_SAVED_FIRST = (byte)0x14;		/* prepare first Packet streaming */
    public static final byte PKTID_SAVED_NEXT = (byte)0x15;		/* prepare next Packet streaming */
    public static final byte PKTID_CONT_REALTIME = (byte)0x13;	/* continuous Packet streaming for realtime data on/off */
    public static final byte PKTID_CONT_SAVED = (byte)0x17;	    /* continuous Packet streaming for saved data on/off */
    public static final byte PKTID_RESET = (byte)0x18;				/* reset device */

    public static final byte PKTID_VOICE_ONOFF = (byte)0x19;		/* voice on/off 패킷 */
    public static final byte PKTID_SAVED_INFO = (byte)0xA1;		/* saved data info Packet */
    /* Packet ID: Server to ClientEx */
    public static final byte PKTID_ASK_VIEWLOG = (byte)0x31;		/* ask for view log to client */

    /*  buf[pos] 부터 buf[len - 1] 까지 바이트의 합 (8비트) */
    private byte makeCHK(byte[] buf, int pos, int len)
    {
        // Byte addition wraps modulo 256, e.g. 0xF0 + 0x20 gives 0x10, which is the 8-bit sum the
        // protocol uses.
        byte msg = 0;
        for(int i = pos; i < len; i++) msg += buf[i];
        return msg;
    }

    /* packetIdPos 부터 checkSumPos 앞까지의 합이 checkSumPos 위치의 값과 맞으면 유효 */
    public boolean checkCHK(byte[] packetBuf, int packetIdPos, long checkSumPos)
    {
        // The checksum byte sits directly after the summed range, so checkSumPos is both the
        // exclusive end and the index that is compared.
        byte check = makeCHK(packetBuf, packetIdPos, (int)checkSumPos);
        return (check == packetBuf[(int)checkSumPos]);
    }

    /********************* BUILD FUNCITON **********************/
    // byte 배열 HEX형태 문자열로 바꾸어 반환
    private String byteArrayToHex(byte[] a, int end, int start)
    {
        StringBuilder sb = new StringBuilder();
        int line = 0;
        for(int i = start; i < end; i++)
        {
            final byte b = a[i];
            if( line % 8 == 0){
                // Starts a new line every 8 bytes, so the log reads as rows of eight hex values.
                sb.append(String.format("\n0x%02X ", b & 0xff));
            }
            else{
                sb.append(String.format("0x%02X ", b & 0xff));
            }
            line++;
        }
        return sb.toString();
    }

    /*
    make Packet

    StartCode_1 + StartCode_2 + SEQ + PktID + len(1) + len(2) +
    BODY ...
    CHK + StartCode_2 + StartCode_1
    */
    private ByteBuffer makePacket(byte pktid, byte[] bodyBuf, int body_size){

        Log.d(TAG, "makePacket : body_size : " + body_size);

        byte[] pktBuf;

        int sum = 0;

        byte[] startCode = new byte[6]; // 헤더 6바이트
        startCode[0] = StartCode_1;
        startCode[1] = StartCode_2;
        startCode[2] = (byte)seq_num; // 시퀀스 번호
        startCode[3] = pktid; // 해당 패킷 아이디 정의
        // Length is little-endian; a 300-byte body gives 0x2C then 0x01. Bodies over 65535 bytes
        // lose their upper bits here.
        startCode[4] = (byte)(body_size & 0xff);
        startCode[5] = (byte)((body_size & 0xff00) >> 8);

        // The start codes are left out of the sum. Java promotes the bytes to int, so sum can go
        // negative, but its low 8 bits match the byte-wise sum.
        sum = startCode[2]+startCode[3]+startCode[4]+startCode[5]+makeCHK(bodyBuf, 0, body_size);

        byte[] endCode = new byte[3];
        endCode[0] = (byte)(sum & 0xff); // 체크섬 하위 8비트
        endCode[1] = StartCode_2;
        endCode[2] = StartCode_1;

        // allocate : 전달로 바이트 버퍼를 생성
        ByteBuffer buffer = ByteBuffer.allocate(startCode.length + body_size + endCode.length);
        buffer.put(startCode);
        if(body_size != 0){
            // Puts the whole bodyBuf, not just body_size bytes, so bodyBuf.length must equal
            // body_size or the buffer overflows.
            buffer.put(bodyBuf);
        }
        buffer.put(endCode);

        // The sequence is advanced only after the header has captured the current value, so the
        // first packet carries 0.
        seq_num++; // 시퀀스 증가
        if(seq_num > 255) // 0~255 순환
            seq_num = 0;

        // 버퍼에 내용 담긴거가 로그로 표현
        if(PKT_DEBUG)
        {
            Log.d(TAG, "S_PKT [header] : " + byteArrayToHex(startCode, startCode.length, 0));
            Log.d(TAG, "S_PKT [body] : " + byteArrayToHex(bodyBuf, body_size, 0));
            Log.d(TAG, "S_PKT [tail] : " + byteArrayToHex(endCode, endCode.length, 0));
        }
        // Returned with its position at the end; callers use array(), which ignores position.
        return buffer;
    }

    /*
    make QueryDevicePacket on inbuffer
    PKTID_QUERY_DEVICE
    <StartPkt :: Header :: Body :: EndPkt>
    Body -> <deviceid(4bytes)><0x00(1byte)>
    */
    public byte[] pktid_query_device(){
        byte[] deviceid = new byte[5];
        // Device id is sent little-endian. mDevID is only set by pktid_ack_view, so before that
        // the id is 0.
        deviceid[0] = (byte)((mDevID&0x000000ff)>>0);
        deviceid[1] = (byte)((mDevID&0x0000ff00)>>8);
        deviceid[2] = (byte)((mDevID&0x00ff0000)>>16);
        // For ids with the top bit set the shift sign-extends, but the byte cast keeps only the
        // low 8 bits, so the result is still correct.
        deviceid[3] = (byte)((mDevID&0xff000000)>>24);
        deviceid[4] = (byte)(0x00);

        ByteBuffer buffer = makePacket(PKTID_QUERY_DEVICE, deviceid, deviceid.length);
        return buffer.array();
    }

    /*
      =============================================
      Packet 처리 정의 끝
      =============================================
     */

    /*
    make HealthCheckPacket
    PKTID_HEALTHCHECK
    Body -> <health sequence(1byte)>
    */
    public byte[] pktid_healthcheck()
    {
        byte[] healthBuf = new byte[1];
        // The health counter is separate from seq_num and also wraps from 255 back to 0.
        healthBuf[0] = (byte)(seq_health & 0xff);
        seq_health++;
        if(seq_health > 255){
            seq_health = 0;
        }

        ByteBuffer buffer = makePacket(PKTID_HEALTHCHECK, healthBuf, healthBuf.length);
        return buffer.array();
    }

    // Body -> <deviceid(4bytes)><cameraname\0><answerphonenum\0>, 패킷 아이디는 0x81
    public byte[] pktid_ack_view(int deviceId, String cameraname, String AnswerPhoneNum)
    {
        int size;
        //devid 4byte
        byte[] devid = new byte[4];
        devid[0] = (byte)((deviceId&0x000000ff)>>0);
        devid[1] = (byte)((deviceId&0x0000ff00)>>8);
        devid[2] = (byte)((deviceId&0x00ff0000)>>16);
        devid[3] = (byte)((deviceId&0xff000000)>>24);
        // Remembers the id so later query-device packets carry the same device id.
        mDevID = deviceId;
        //cameraname 채널 네임 null이면 null값만 넣어 주기
        String cameraNAME;
        if (cameraname == null)
        {
            cameraNAME = new String("\0");
        }
        else
        {
            // Each string is terminated with a NUL; a null argument becomes a single NUL, so the
            // field is never omitted.
            cameraNAME = new String(String.format("%s\0",cameraname));
        }

        //answerphonenum null이면 null값만 넣어 주기
        String answerphonenum;
        if (AnswerPhoneNum == null)
        {
            answerphonenum = new String("\0");
        }
        else
        {
            answerphonenum = new String(String.format("%s\0",AnswerPhoneNum));
        }

        // getBytes uses the platform default charset, so non-ASCII names may take several bytes
        // each; size is taken from the encoded arrays.
        byte[] cameraNameBytes = cameraNAME.getBytes();
        byte[] answerPhoneNumBytes = answerphonenum.getBytes();
        size = devid.length + cameraNameBytes.length + answerPhoneNumBytes.length;
        // allocate
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(devid);
        buffer.put(cameraNameBytes);
        buffer.put(answerPhoneNumBytes);

        // Uses the literal id 0x81, not PKTID_ACK_VIEW (0x01).
        buffer = makePacket((byte)0x81, buffer.array(), size);
        return buffer.array();

    }

    // 실시간 영상 시작 요청 패킷
    public byte[] pktid_start_real(){
        byte[] start_real_Buf = new byte[4];
        // Fixed body bytes; byte 2 holds the channel and is always 0 here.
        start_real_Buf[0] = (byte)0x05;
        start_real_Buf[1] = (byte)0x02;
        start_real_Buf[2] = 0; //ch
        start_real_Buf[3] = 0;

        ByteBuffer buffer = makePacket(PKTID_START_REALTIME, start_real_Buf, start_real_Buf.length);
        return buffer.array();
    }

    // 저장 영상 시작 요청 패킷
    public byte[] pktid_start_saved(byte year, byte month, byte day, byte hour, byte min, byte sec)
    {
        // The first four body bytes are always zero; the start time follows, one byte per field
        // in year, month, day, hour, minute, second order.
        byte[] start_saved_Buf = new byte[10];
        start_saved_Buf[0] = (byte)0x00;
        start_saved_Buf[1] = (byte)0x00;
        start_saved_Buf[2] = (byte)0x00;
        start_saved_Buf[3] = (byte)0x00;

        start_saved_Buf[4] = year;
        start_saved_Buf[5] = month;
        start_saved_Buf[6] = day;
        start_saved_Buf[7] = hour;
        start_saved_Buf[8] = min;
        start_saved_Buf[9] = sec;

        ByteBuffer buffer = makePacket(PKTID_START_SAVED, start_saved_Buf, start_saved_Buf.length);
        return buffer.array();
    }

    // 저장 영상 첫 패킷 요청 (시작 시각, 끝 시각)
    public byte[] pktid_saved_first(byte year0, byte mon0, byte day0, byte hour0, byte min0, byte sec0, byte year1,
                                    byte mon1, byte day1, byte hour1, byte min1, byte sec1)
    {
        byte[] saved_first_Buf = new byte[12];

        // Start and end times are one byte per field in year, month, day, hour, minute, second
        // order.
        saved_first_Buf[0] = year0;
        saved_first_Buf[1] = mon0;
        saved_first_Buf[2] = day0;
        saved_first_Buf[3] = hour0;
        saved_first_Buf[4] = min0;
        saved_first_Buf[5] = sec0;

        saved_first_Buf[6] = year1;
        saved_first_Buf[7] = mon1;
        saved_first_Buf[8] = day1;
        saved_first_Buf[9] = hour1;
        saved_first_Buf[10] = min1;
        saved_first_Buf[11] = sec1;

        ByteBuffer buffer = makePacket(PKTID_SAVED_FIRST, saved_first_Buf, saved_first_Buf.length);
        return buffer.array();
    }

    // 저장 영상 다음 패킷 요청 (act 이면 0x00, 아니면 0x01)
    public byte[] pktid_saved_next(boolean act)
    {
        byte[] saved_next_Buf = new byte[1];

        if (act){
            // The flag is inverted on the wire: true sends 0x00, false sends 0x01.
            saved_next_Buf[0] = 0x00;
        }
        else{
            saved_next_Buf[0] = 0x01;
        }

        ByteBuffer buffer = makePacket(PKTID_SAVED_NEXT, saved_next_Buf, saved_next_Buf.length);
        return buffer.array();

    }

    // 실시간 연속 스트리밍 on/off (act 이면 0x00, 아니면 0x01)
    public byte[] pktid_con_real(boolean act)
    {
        byte[] con_real_Buf = new byte[1];

        if (act){
            // Same inversion as saved_next: true, which turns streaming on, sends 0x00.
            con_real_Buf[0] = 0x00;
        }
        else{
            con_real_Buf[0] = 0x01;
        }

        ByteBuffer buffer = makePacket(PKTID_CONT_REALTIME, con_real_Buf, con_real_Buf.length);
        return buffer.array();

    }

    // 저장 영상 연속 스트리밍
    public byte[] pktid_con_saved(byte act)
    {
        byte[] con_save_Buf = new byte[1];
        // Unlike pktid_con_real, the raw byte is passed through, so the caller chooses its
        // encoding.
        con_save_Buf[0] = act;

        ByteBuffer buffer = makePacket(PKTID_CONT_SAVED, con_save_Buf, con_save_Buf.length);
        return buffer.array();
    }

    // 장치 리셋 패킷
    public byte[] pktid_reset(){
        byte[] reset_Buf = new byte[1];
        reset_Buf[0] = (byte)0x00;

        ByteBuffer buffer = makePacket(PKTID_RESET, reset_Buf, reset_Buf.length);
        return buffer.array();
    }

    // 음성 on/off 패킷
    public byte[] pktid_voice_onoff(boolean isInMute, boolean isOutMute)
    {
        byte[] voice_onoff_pkt = new byte[2];
        // Mute sends 0x01 and unmute sends 0x00; byte 0 is input and byte 1 is output.
        if(!isInMute){voice_onoff_pkt[0] = 0x00;}
        else{voice_onoff_pkt[0] = 0x01;}

        if(!isOutMute){voice_onoff_pkt[1] = 0x00;}
        else{voice_onoff_pkt[1] = 0x01;}

        ByteBuffer buffer = makePacket(PKTID_VOICE_ONOFF, voice_onoff_pkt, voice_onoff_pkt.length);
        return buffer.array();
    }
}

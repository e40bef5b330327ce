/*
 * Connects to a device over a non-blocking TCP socket channel and runs reception on a background
 * loop. connect opens the channel and waits up to the given number of seconds on a selector. It
 * then hands that channel and selector to a SelectRunnable, which an EliteRecvThread calls
 * repeatedly. Each pass waits for read events and passes the bytes to the I_EliteRecver handler,
 * or reports end of stream and read errors through onClosed. Outgoing buffers are written on the
 * caller's thread, and disconnect stops the loop before closing the runnable and the channel.
 */
package galtatra.viewer.eliteview;

import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class EliteTCPClient implements I_EliteSender {
    private static EliteTCPClient instance = null;

    /**
     * Used as both the socket's receive and send buffer size, so a change takes effect only at the
     * next connect.
     */
    public int RECV_BUFFER_SIZE = 1024*1024;
    private SocketChannel mChannel;
    private EliteRecvThread mThread;
    private SelectRunnable mRunnable;
    private I_EliteRecver mHandler;

    /**
     * Created on the first call; every later call returns that same object, so all callers share
     * one connection.
     */
    public static EliteTCPClient getInstance() {
        if (instance == null) {
            instance = new EliteTCPClient();
        }
        return instance;
    }

    public boolean isConnected() {
        if (mChannel == null) return false;

        return mChannel.isConnected();
    }

    /**
     * Permits all StrictMode checks on the calling thread so socket calls made from the main
     * thread do not raise NetworkOnMainThreadException; each network method here calls it first.
     */
    private void setNetworkThreadPolicy() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

    }

    public boolean connect(final String device_ipAddr, final short port, final int timeout,
                           I_EliteRecver handler) {
        setNetworkThreadPolicy();

        // handler must be non-null: it is stored and given this client as its sender before the
        // try, so it is replaced even when the call then returns false because a connection
        // already exists.
        mHandler = handler;
        mHandler.setSender(this);

        Selector connectSelector = null;
        try{
            /* 이미 연결되어 있으면 실패 */
            if(mChannel != null && mChannel.isConnected())
                return false;

            mChannel = SocketChannel.open();
            // In non-blocking mode connect() below only starts the handshake; finishConnect()
            // completes it after the selector reports OP_CONNECT.
            mChannel.configureBlocking(false); // Non Blocking Mode
            mChannel.socket().setReceiveBufferSize(RECV_BUFFER_SIZE);
            mChannel.socket().setSendBufferSize(RECV_BUFFER_SIZE);
            mChannel.connect(new InetSocketAddress(device_ipAddr, port));

            // 접속 확인 부분 : OP_CONNECT 이벤트를 timeout 초 동안 기다림
            connectSelector = Selector.open();
            SelectionKey connectKey = mChannel.register(connectSelector, SelectionKey.OP_CONNECT);

            // timeout is in seconds, so 5 waits up to 5000 ms; a result of 0 means the wait ran
            // out and the attempt fails.
            int select_cnt = connectSelector.select(timeout*1000);
            if(select_cnt > 0){
                if(connectKey.isConnectable()){
                    if(mChannel.finishConnect()){
                        /* Thread Setup from here */
                        mRunnable = new SelectRunnable(mChannel, connectSelector, mHandler);

                        // The runnable reuses the connect selector, and the thread calls it in a
                        // loop until stop() clears its flag.
                        mThread = new EliteRecvThread();
                        mThread.addRunnable(mRunnable);
                        mThread.start();
                    }
                    else
                        return connectFailed(connectSelector);
                }
                else
                    return connectFailed(connectSelector);
            }
            else
                return connectFailed(connectSelector);

        }catch (Exception e){
            e.printStackTrace();
            // Any exception, such as an unresolvable address or a refused connection, takes the
            // same cleanup path and returns false.
            return connectFailed(connectSelector);
        }

        return true;
    }

    /** Closes the selector and channel that a failed connect opened. */
    private boolean connectFailed(Selector connectSelector) {
        try {
            if (connectSelector != null) connectSelector.close();
            if (mChannel != null) mChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the field makes isConnected report false and lets the next connect open a new
        // channel.
        mChannel = null;
        return false;
    }

    public void disconnect() {
        setNetworkThreadPolicy();
        try {
            // Stopping only clears the loop flag; the sleep gives a pass in progress time to end
            // before its selector and channel are closed beneath it.
            if (mThread != null) {
                mThread.stop();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { // RecvThread 멈추기 위해 sleep
                }
                /* Receiver 의 close() 콜하고 Null 처리함 */
                mRunnable.close();
                mThread.removeRunnable(mRunnable);
                mRunnable = null;
            }

            // SelectRunnable.close() closes the channel only while it is connected, so a channel
            // that is open but no longer connected is closed here.
            if (mChannel != null) {
                if (mChannel.isOpen())
                    mChannel.close(); // 소켓 채널 닫기
                mChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes at once on the caller's thread, and the buffer's position advances by the count
     * written. Without a connected channel the method returns -1.
     */
    public int Sender(ByteBuffer bytebuffer) {
        setNetworkThreadPolicy();
        if (mChannel == null) return -1;
        if (mChannel.isConnected()) {
            return mRunnable.write(bytebuffer);
        } else {
            return -1;
        }
    }

    public long Sender(ByteBuffer[] bb){
        setNetworkThreadPolicy();
        if(mChannel == null || !mChannel.isConnected())
            return -1;

        return -1;
    }

    /**
     * Gathering write made straight on the channel: with offset 1 and length 2 it sends bb[1] and
     * then bb[2]. Returns the bytes written, or -1 when not connected or when the write fails.
     */
    public long Sender(ByteBuffer[] bb, int offset, int length) {
        setNetworkThreadPolicy();
        if (mChannel != null && mChannel.isConnected()) {
            try {
                return mChannel.write(bb, offset, length); // 버퍼배열의 offset 부터 length 개 전송
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * 셀렉터로 수신/송신 이벤트를 처리하는 러너블
     */
    private class SelectRunnable implements Runnable {

        /**
         * Each readable event allocates a fresh buffer of this size, so a single read hands the
         * handler at most 1 MB.
         */
        private static final int BUFFER_SIZE = 1024 * 1024; // 1M Max Buffer
        private SocketChannel m_channel;
        Selector selector;
        private I_EliteRecver mHandler;

        public boolean misRunning = false;
        private boolean isSend = false;
        private long sendByte = 0;
        private ByteBuffer writeBuffer;

        long old_time;
        long cur_time;
        long diff_time;

        /**
         * Registers for read and write on the selector used for connecting; since the channel
         * already has a key there, this changes that key's interest set. A closed channel is only
         * logged, and nothing is registered.
         */
        public SelectRunnable(SocketChannel channel, Selector newselector, I_EliteRecver handler) {
            m_channel = channel;
            mHandler = handler;
            selector = newselector;
            try {
                m_channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            }
            Log.d("TEST", "SelectRunnable Create");
        }

        /**
         * Runs on the sender's thread while the loop may be selecting on the same channel. In
         * non-blocking mode the count can be less than the buffer's remaining bytes.
         */
        public int write(ByteBuffer writeBuffer) {
            try {
                sendByte = m_channel.write(writeBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                sendByte = -1;
            }
            this.writeBuffer = null;
            // If the write throws, -1 is returned.
            return (int)sendByte;
        }

        /**
         * The channel is closed only while it is still connected, and each field is set to null
         * once closed, so a repeated call skips what is already done.
         */
        public void close(){
            try {
                if(m_channel != null && m_channel.isConnected()){
                    m_channel.close();
                    m_channel = null;
                    Log.d("TEST", "m_channel Close");
                }
                if(selector != null && selector.isOpen()){
                    selector.close();
                    selector = null;
                    Log.d("TEST", "Selector Close");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            SocketChannel channel;
            try {
                // Each call is one pass that blocks up to 2000 ms for events; a result of 0 ends
                // the pass with nothing done, and EliteRecvThread calls it again.
                int keyCount = selector.select(2000);
                if (keyCount > 0) {
                    Set keys = selector.selectedKeys(); // 이벤트가 발생한 키 셋
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        SelectionKey key = (SelectionKey) it.next();
                        // The selector never clears its selected-key set, so without this removal
                        // the same key would be handled again after the next select.
                        it.remove(); // 처리한 키는 셋에서 제거

                        // Because of the else-if, a key that is both readable and writable is
                        // handled only as readable in this pass.
                        if (key.isReadable()) {
                            channel = (SocketChannel) key.channel();
                            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                            buffer.clear();
                            int ret = 0;
                            try {
                                ret = channel.read(buffer); // 읽은 바이트 수
                                Log.d("TEST","readable ret = " + ret);
                            } catch (IOException e) {
                                e.printStackTrace();
                                if (mHandler != null) {
                                    mHandler.onClosed();
                                }
                                key.cancel();
                                continue;
                            }
                            // A zero-byte read cancels the key, so this selector reports no more
                            // events for the channel, but onClosed is not called.
                            if (ret == 0) {
                                key.cancel();
                                continue;
                            } else if (ret < 0) { // 상대방이 연결을 끊음
                                if (mHandler != null) {
                                    mHandler.onClosed();
                                }
                                key.cancel();
                                continue;
                            }

                            // rewind keeps the limit at capacity because there is no flip. After a
                            // 300-byte read, position is 0 and limit is 1048576, so the handler
                            // must take the valid length from ret and not from the limit.
                            buffer.rewind(); // position 을 0으로 재설정
                            if (mHandler != null) {
                                cur_time = System.currentTimeMillis();
                                diff_time = cur_time - old_time;
                                mHandler.onReceived(buffer, ret); // 수신 패킷 파싱
                                old_time = cur_time;
                            } else {
                                Log.d("TEST","mHandler NULL");
                            }
                            buffer.clear();
                        }else if (key.isWritable()) {
                            if(writeBuffer != null) {
                                Log.d("TEST", "Select Writeable === >");
                                channel = (SocketChannel) key.channel();

                                try {

                                    sendByte = channel.write(writeBuffer);
                                    isSend = true;
                                    Log.d("TEST", "writeable ret = " + sendByte);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (mHandler != null) {
                                        mHandler.onClosed();
                                    }
                                    key.cancel();
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A failed select is only logged, and the next pass selects again.
                e.printStackTrace();
            }
        }

    }
}

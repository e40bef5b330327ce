/*
 * Turns timestamped H.264 packets into scaled bitmaps handed to one listener at a paced rate.
 * VideoDataThread feeds packets from parse to NativeHelper, adjusting its pace to the backlog, and
 * frames arriving through onDataRecv go to a handler thread that keeps a ten-frame queue, rebuilds
 * the MediaCodec decoder on resolution changes and decodes one frame per message. Each decoded
 * buffer is remapped to NV21 on an AsyncTask, passed through JPEG into a Bitmap and inserted by
 * frame index into bitmap_datalist, which VideoFrameThread drains to the listener. init registers
 * for those callbacks; stop and release tear the threads, handler and codec down.
 */
package galtatra.viewer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Implements NativeHelper.NativeDataListener so that onDataRecv receives frames once init has
 * registered this object; the one shared instance comes from getInstance.
 */
public class galtatra_decoder implements NativeHelper.NativeDataListener {

    protected final String TAG = getClass().getSimpleName();

    /**
     * Set by init and cleared by release; while it is non-null, further init calls do nothing.
     */
    private Context m_ctx;

    private static galtatra_decoder instance = null;

    /**
     * Resolution the codec is configured for; stays 0 until onFrameQueueIn sees a frame with
     * non-zero width and height, and initCodec does nothing while either is 0.
     */
    int video_width = 0;
    int video_height = 0;

    /**
     * Size of every output bitmap, set only by parse to 1024 by 720; saveYuvDataToJPEG scales each
     * decoded image to it.
     */
    int m_width, m_height;

    private VideoFrameThread m_VideoThread = null;
    private VideoDataThread m_VideoDataThread = null;
    private DecoderListener m_listener = null;

    public static final String VIDEO_ENCODING_FORMAT = "video/avc";
    private MediaCodec codec;
    /**
     * Reused across decodeFrame calls; dequeueOutputBuffer fills in its offset and size, which
     * bound the bytes copied out of each output buffer.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Times in milliseconds of recent INFO_OUTPUT_BUFFERS_CHANGED results, kept as a sliding
     * window of ten to detect a burst within one second.
     */
    LinkedList<Long> bufferChangedQueue = new LinkedList<>();

    /**
     * Message codes handled on the dataHandler thread; MSG_YUV_DATA is accepted but does nothing.
     */
    private static final int MSG_FRAME_QUEUE_IN = 1;
    private static final int MSG_DECODE_FRAME = 2;

    private static final int MSG_INIT_CODEC = 0;
    private static final int MSG_YUV_DATA = 3;
    private Handler dataHandler;
    private HandlerThread dataHandlerThread;
    /**
     * Capacity of frameQueue; when it is full, onFrameQueueIn drops the oldest frame to make room.
     */
    private static final int BUF_QUEUE_SIZE = 10;

    /**
     * Frames waiting for the codec, filled by onFrameQueueIn and drained by decodeFrame, both on
     * the dataHandler thread.
     */
    private Queue<Video_Frame> frameQueue;
    private long createTime;
    private long currentTime;

    /**
     * Incremented before use in onDataRecv, so the first frame gets index 0; the index later
     * orders bitmaps in bitmap_datalist.
     */
    public int frameIndex = -1;

    /**
     * Decoded bitmaps kept sorted by frame index; saveYuvDataToJPEG and VideoFrameThread lock on
     * the list object when changing it, as it is a plain LinkedList shared between pool threads
     * and VideoFrameThread.
     */
    private LinkedList<node_data_element> bitmap_datalist = new LinkedList<>();
    /**
     * Packets from parse waiting for VideoDataThread; a concurrent deque, so parse can append
     * without taking its monitor.
     */
    private ConcurrentLinkedDeque<node_element> data_datalist = new ConcurrentLinkedDeque<>();

    private Handler decoder_handler;
    private HandlerThread decoder_thread_handler;

    /**
     * Starts both worker threads and the handler thread but builds no codec, since video_width and
     * video_height are still 0; codec setup waits for init or for the first frame with a size.
     */
    private galtatra_decoder()
    {
        m_VideoThread = new VideoFrameThread();
        m_VideoDataThread = new VideoDataThread();

        m_VideoThread.start();
        m_VideoDataThread.start();

        createTime = System.currentTimeMillis();
        frameQueue = new ArrayBlockingQueue<>(BUF_QUEUE_SIZE);
        frameQueue.clear();
        startDataHandler();
    }

    // Reads the bytes as an unsigned big-endian number.
    public long bytesToLong(byte[] bArr){
        // An empty array gives 0, and with more than eight bytes the leading ones are shifted out
        // of the 64-bit result; for example {0x01, 0x02} gives 0x0102 = 258.
        long value = 0;
        for (int i = 0; i < bArr.length; i++)
        {
            value = (value << 8) + (bArr[i] & 0xff);
        }
        return value;
    }

    /**
     * Builds fresh lists, worker threads and frame queue, (re)creates the codec on the calling
     * thread if a resolution is already known, then makes sure the handler thread runs. New
     * threads are started without touching earlier ones, whose loops end only once stop() has
     * cleared their mRun flags.
     */
    public void  initDecoder()
    {

        bitmap_datalist = new LinkedList<>();
        data_datalist = new ConcurrentLinkedDeque<>();

        m_VideoThread = new VideoFrameThread();
        m_VideoDataThread = new VideoDataThread();

        m_VideoThread.start();
        m_VideoDataThread.start();


        createTime = System.currentTimeMillis();
        frameQueue = new ArrayBlockingQueue<>(BUF_QUEUE_SIZE);
        frameQueue.clear();
        initCodec();
        startDataHandler();
    }

    /**
     * A decoded frame ready for display: its bitmap, the 7-byte time from parse and its frame
     * index, which orders bitmap_datalist.
     */
    private class node_data_element
    {
        Bitmap m_bitmap;
        byte[] m_time;
        long m_index;

        /**
         * Builds an RGB_565 bitmap from raw pixels, so bytes must hold at least width times height
         * times 2 bytes for copyPixelsFromBuffer.
         */
        public node_data_element(byte[] bytes, int mWidth, int mHeight, byte[] time, long index)
        {
            m_bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
            m_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            m_time = time;
            m_index = index;
        }


        /**
         * Wraps an existing bitmap; mWidth and mHeight are not used here.
         */
        public node_data_element(Bitmap bitmap, int mWidth, int mHeight, byte[] time, long index)
        {
            m_bitmap = bitmap;
            m_time = time;
            m_index = index;
        }

        public Bitmap getBitmap()
        {
            return m_bitmap;
        }

        public byte[] getTimeInfo()
        {
            return m_time;
        }
    }


    /**
     * A raw packet from parse with its size, target size and time, queued in data_datalist for
     * VideoDataThread to hand to NativeHelper.parse.
     */
    private class node_element
    {
        byte[] ne_data;
        byte[] ne_time;
        int ne_size;
        int ne_width;
        int ne_height;

        public node_element(byte[] ret, int ret_size, int width, int height, byte[] time)
        {
            ne_data = ret;
            ne_time = time;
            ne_size = ret_size;
            ne_width = width;
            ne_height = height;
        }

        public byte[] getData()
        {
            return ne_data;
        }

        public byte[] getTimeInfo()
        {
            return ne_time;
        }

        public int getWitdh()
        {
            return ne_width;
        }

        public int getHeight()
        {
            return ne_height;
        }

        public int getSize()
        {
            return ne_size;
        }
    }



    /**
     * Lazily creates the one shared decoder; synchronized so that concurrent first calls cannot
     * build two, each of which would start its own threads.
     */
    public static synchronized galtatra_decoder getInstance()
    {
        if (instance == null)
            instance = new galtatra_decoder();
        return instance;
    }

    /**
     * A compressed frame as received in onDataRecv, with timing fields for queue and decode delays
     * and the frame index that travels on to the decoded bitmap.
     */
    private static class Video_Frame {
        public byte[] videoBuffer;
        public int size;
        public long pts;
        public long incomingTimeMs;
        public boolean isKeyFrame;
        public int frameNum;
        public long frameIndex;
        public int width;
        public int height;
        public long fedIntoCodecTime;
        public long codecOutputTime;
        public byte[] RecodeTime;

        public Video_Frame(byte[] videoBuffer, int size, long pts, long incomingTimeMs, boolean isKeyFrame, int frameNum, long frameIndex, int width, int height, byte[] time) {
            this.videoBuffer = videoBuffer;
            this.size = size;
            this.pts = pts;
            this.incomingTimeMs = incomingTimeMs;
            this.isKeyFrame = isKeyFrame;
            this.frameNum = frameNum;
            this.frameIndex = frameIndex;
            this.width = width;
            this.height = height;
            this.RecodeTime = time;
        }

        /**
         * Milliseconds between arrival and being fed to the codec; meaningful only after
         * decodeFrame has set fedIntoCodecTime.
         */
        public long getQueueDelay() {
            return fedIntoCodecTime - incomingTimeMs;
        }

        public long getDecodingDelay() {
            return codecOutputTime - fedIntoCodecTime;
        }

        public long getTotalDelay() {
            return codecOutputTime - fedIntoCodecTime;
        }

        /**
         * Encodes frameIndex as 8 big-endian bytes, the default ByteBuffer order, which
         * bytesToLong reads back to the same value; for example index 258 becomes 0,0,0,0,0,0,1,2.
         */
        public byte[] getFrameIndexByte() {
            byte[] indexByte = new byte[8];
            ByteBuffer buffer = ByteBuffer.wrap(indexByte);
            buffer.putLong(this.frameIndex);
            return indexByte;
        }
    }


    /**
     * Only the first call after construction or release does anything: it stores the context,
     * registers this object as NativeHelper's data listener and, unless one is already pending,
     * posts MSG_INIT_CODEC, whose handler then starts the decode loop. If the handler thread has
     * been stopped, dataHandler is null and no codec request is posted.
     */
    public void init(Context ctx)
    {
        if (m_ctx == null)
        {
            m_ctx = ctx;
            NativeHelper.getInstance().setDataListener(this);

            if (dataHandler != null) {
                if (!dataHandler.hasMessages(MSG_INIT_CODEC)) {
                    dataHandler.sendEmptyMessage(MSG_INIT_CODEC);
                } 
            }
        }
    }

    public interface DecoderListener
    {
        /**
         * Called on VideoFrameThread with each bitmap and its 7-byte time.
         */
        void onVideoFrame(Bitmap bitmap, byte[] time);
    }

    /**
     * Keeps only the first listener; later calls are ignored until release clears it.
     */
    public void addListener(DecoderListener listener)
    {
        if (m_listener == null)
        {
            m_listener = listener;
        }
    }

    public boolean isListener()
    {
        return m_listener != null ? true : false;
    }

    /**
     * Drops pending handler messages, tells both worker threads to leave their loops after the
     * current pass, empties the frame queue, flushes the codec and stops the handler thread, which
     * also releases the codec. Afterwards dataHandler is null until startDataHandler runs again
     * through initDecoder.
     */
    public void stop()
    {
        if (dataHandler != null) {
            dataHandler.removeCallbacksAndMessages(null);
        }


        m_VideoThread.mRun = false;
        m_VideoDataThread.mRun = false;

        if (frameQueue != null) frameQueue.clear();
        // A flush on a codec in the wrong state throws IllegalStateException, which is ignored
        // here; stopDataHandler releases the codec when the handler thread is alive.
        if (codec != null) {
            try {
                codec.flush();

            } catch (IllegalStateException e) {

            }
        }
        stopDataHandler();


        if(bitmap_datalist !=null)
        {
            bitmap_datalist.clear();
        }

        if(data_datalist !=null)
        {
            data_datalist.clear();
        }

    }


    /**
     * Clears the context so that a later init registers again, releases NativeHelper and runs
     * stop. m_VideoThread and the listener are dropped, so initDecoder is needed for a new frame
     * thread and addListener then accepts a new listener.
     */
    public void release()
    {
        m_ctx = null;

        NativeHelper.getInstance().release();
        stop();
        m_VideoThread.mRun = false;
        m_VideoDataThread.mRun = false;

        m_VideoThread = null;
        m_listener = null;
    }

    /**
     * Does nothing until both dimensions are known. An existing codec is released first, which
     * also empties frameQueue, so frames waiting at a resolution change are lost. The decoder asks
     * for YUV420Planar output and has no surface, so decoded frames come back in ByteBuffers for
     * decodeFrame to copy. If creation throws IOException, codec stays null and the next
     * decodeFrame posts another MSG_INIT_CODEC.
     */
    private void initCodec() {
        if (video_width != 0 && video_height != 0) {
            if(codec!=null){
                releaseCodec();
            }
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_ENCODING_FORMAT,
                    video_width, video_height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            try {
                codec = MediaCodec.createDecoderByType(VIDEO_ENCODING_FORMAT);
                codec.configure(videoFormat, null, null, 0 /* Decoder */);
                if (codec == null) {
                    Log.e(TAG, "Create Codec Failed");
                } else {
                    codec.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the handler thread only when none is alive, so repeated calls keep a single thread;
     * its messages run one at a time: codec setup, queuing frames and decoding them.
     */
    private void startDataHandler() {
        if (dataHandlerThread == null || !dataHandlerThread.isAlive()) {
            dataHandlerThread = new HandlerThread("frame data handler thread");
            dataHandlerThread.start();
            dataHandler = new Handler(dataHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // After the rebuild every pending message is discarded, including frames
                        // posted but not yet queued, and decoding restarts 1 ms later.
                        case MSG_INIT_CODEC:
                            try {
                                initCodec();
                            } catch (Exception e) {
                                Log.e(TAG, "init codec error: " + e.getMessage());
                                e.printStackTrace();
                            }
                            removeCallbacksAndMessages(null);
                            sendEmptyMessageDelayed(MSG_DECODE_FRAME, 1);
                            break;
                        // A new decode is posted only when none is pending, so a stream of
                        // queue-in messages does not pile up extra decode requests.
                        case MSG_FRAME_QUEUE_IN:
                            try {
                                onFrameQueueIn(msg);
                            } catch (Exception e) {
                                Log.e(TAG, "queue in frame error: " + e);
                                e.printStackTrace();
                            }

                            if (!hasMessages(MSG_DECODE_FRAME))
                            {
                                sendEmptyMessage(MSG_DECODE_FRAME); // start decoder
                            } 
                            else 
                            {
                                Log.d(TAG,"Message failed : MSG_DECODE_FRAME ");
                            }
                            break;
                        // A failing decode rebuilds the codec directly; whether or not it fails,
                        // the finally block reposts the decode while frames remain, so the queue
                        // drains one frame per message with queue-in messages interleaved.
                        case MSG_DECODE_FRAME:
                            try {
                                decodeFrame();
                            } catch (Exception e) {
                                Log.e(TAG, "handle frame error: " + e);
                                e.printStackTrace();
                                initCodec();
                            } finally {
                                if (frameQueue.size() > 0) {
                                    sendEmptyMessage(MSG_DECODE_FRAME);
                                }
                            }
                            break;

                        case MSG_YUV_DATA:

                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Acts only while the handler thread is alive. quitSafely still lets messages already due run,
     * but the queue was just emptied; the join waits at most 3 seconds before the codec is
     * released, and nulling dataHandler makes init and decodeFrame skip posting afterwards.
     */
    private void stopDataHandler() {
        if (dataHandlerThread != null && dataHandlerThread.isAlive()) {
            if (dataHandler != null) {
                dataHandler.removeCallbacksAndMessages(null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataHandlerThread.quitSafely();
            } else {
                dataHandlerThread.quit();
            }
            try {
                dataHandlerThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            releaseCodec();

            dataHandler = null;
            bufferChangedQueue.clear();
        }
    }

    /**
     * Flush and stop/release sit in separate try blocks so that a failed flush still releases the
     * codec, and codec is nulled in finally even if release throws. Clearing frameQueue first
     * drops frames meant for the old codec.
     */
    private void releaseCodec() {
        if (frameQueue != null) frameQueue.clear();
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                Log.e(TAG, "flush codec error: " + e.getMessage());
            }
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                Log.e(TAG, "close codec error: " + e.getMessage());
            } finally {
                codec = null;
            }
        }
    }

    /**
     * Runs on the handler thread. A frame with zero width or height never triggers a rebuild and
     * is decoded at the current size. The new size is recorded before the rebuild runs, so the
     * later MSG_INIT_CODEC builds for it; when a codec already exists, that rebuild clears
     * frameQueue, which can drop this frame too.
     */
    private void onFrameQueueIn(Message msg) {
        Video_Frame frame = (Video_Frame) msg.obj;
        if (frame == null) return;

        // The codec is rebuilt when the width or the height differs from the current values.
        if (frame.width != 0 && frame.height != 0 && (frame.width != video_width || frame.height != video_height)) {
            video_width = frame.width;
            video_height = frame.height;

            Log.e(TAG, "init decoder for the 1st time or when resolution changes");

            if (dataHandler != null) {
                if (!dataHandler.hasMessages(MSG_INIT_CODEC)) {
                    dataHandler.sendEmptyMessage(MSG_INIT_CODEC);
                } 
            }
        }

        // offer never blocks: when all ten slots are full the oldest frame is polled out, so with
        // indices 5 to 14 queued, index 15 replaces 5.
        if (frameQueue.offer(frame)) {
            Log.d(TAG, "put a frame into the Extended-Queue with index=" + frame.frameIndex);
        } else {
            Video_Frame droppingFrame = frameQueue.poll();
            frameQueue.offer(frame);
            Log.e(TAG, "Drop a frame with index=" + droppingFrame.frameIndex + " and append a frame with index=" + frame.frameIndex);
        }
    }

    /**
     * Feeds at most one frame and drains at most one output per call, both without waiting. With
     * no codec, the polled frame is discarded and a rebuild requested; with no free input buffer,
     * the codec is flushed and the frame is lost.
     */
    private void decodeFrame() throws Exception {
        Video_Frame frame = frameQueue.poll(); // Remove and return the head of queue.
        if (frame == null) return;

        if (codec == null) {
            if (dataHandler != null) {
                if (!dataHandler.hasMessages(MSG_INIT_CODEC)) {
                    dataHandler.sendEmptyMessage(MSG_INIT_CODEC);
                } 
            }
            return;
        }

        int inputBufferIndex = codec.dequeueInputBuffer(0);

        if (inputBufferIndex >= 0) {
            // get input buffer
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            // The whole videoBuffer array is copied while queueInputBuffer is given frame.size, so
            // an array larger than the input buffer makes put throw, which the handler treats as a
            // decode error and rebuilds the codec.
            inputBuffer.put(frame.videoBuffer); // fill buffer with valid data
            frame.fedIntoCodecTime = System.currentTimeMillis();
            frame.getQueueDelay();

            // send data
            codec.queueInputBuffer(inputBufferIndex, 0, frame.size,
                    frame.pts /*timestamp*/, 0 /*flags*/);

            int outputBufferIndex;
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0); // Try to get available decoded output buffer

            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex); // Get available/filled buffer.

                // The decoded data is size bytes from offset.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                // The bytes are copied before releaseOutputBuffer hands the buffer back to the
                // codec, so the AsyncTask works on its own array.
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                // Conversion runs on the shared thread pool, so several frames can convert at once
                // and finish out of order, which is why saveYuvDataToJPEG sorts by the index
                // passed here.
                new decoder_asynce().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,outData,frame.RecodeTime,frame.getFrameIndexByte());
                // With no surface configured, render has no display effect and the buffer simply
                // returns to the codec.
                codec.releaseOutputBuffer(outputBufferIndex, true /* render */);

           } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // At ten entries the oldest is popped, leaving nine, and the codec is reset if
                // that oldest event is under 1000 ms old; events at 0, 100, ..., 900 ms give 900 -
                // 0 = 900 < 1000, so a reset follows, while a spread of 1000 ms or more only
                // slides the window.
                long current = System.currentTimeMillis();
                bufferChangedQueue.addLast(current);
                if (bufferChangedQueue.size() >= 10) {
                    long first = bufferChangedQueue.pollFirst();
                    if (current - first < 1000) {
                        Log.d(TAG, "Reset decoder. Get INFO_OUTPUT_BUFFERS_CHANGED more than 10 times within a second.");
                        bufferChangedQueue.clear();
                        // Pending messages are dropped so that the rebuild is the next message
                        // handled.
                        dataHandler.removeCallbacksAndMessages(null);
                        dataHandler.sendEmptyMessage(MSG_INIT_CODEC);
                        return;
                    }
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               // The reported color format is only logged and does not change how
               // saveYuvDataToJPEG reads later buffers.
               long color_format = codec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
               Log.e(TAG, "format changed, color: " + color_format);
                
           }

        } else { // dequeTueInputBuffer() return negative index if there is no available buffer.
            // A negative index means no input buffer was free; flushing empties the codec so later
            // frames find free buffers, at the cost of this frame and any undrained output.
            codec.flush();
        }
    }

    /**
     * Runs saveYuvDataToJPEG off the handler thread with the decoded bytes, the frame's time bytes
     * and its 8-byte index, in that order.
     */
    private class decoder_asynce extends AsyncTask<byte[],Bitmap,Bitmap>
    {
        Bitmap m_bitmap;
        int[] m_dt = new int[7];
        @Override
        protected Bitmap doInBackground(byte[]... params) {
            // video_width and video_height are read when the task runs, not when the frame was
            // decoded.
            saveYuvDataToJPEG(params[0], video_width, video_height,params[1],params[2]);

            return m_bitmap;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Treats the frame as width times height luma bytes followed by chroma, remaps the chroma into
     * NV21, converts it through a quality-100 JPEG into a Bitmap, scales it to m_width by m_height
     * and stores it in index order for VideoFrameThread. The length check covers only luma, while
     * the chroma loop reads width times height times 3/2 bytes in all.
     */
    private void saveYuvDataToJPEG(byte[] yuvFrame, int width, int height,byte[] time, byte[] index) {
        if (yuvFrame.length < width * height) {
            Log.d(TAG, "yuvFrame size is too small " + yuvFrame.length);
            return;
        }

        // extract y, u, v color to make it is easy to scale, crop use for other purpose
        byte[] y = new byte[width * height];
        byte[] u = new byte[y.length / 4];
        byte[] vTmp = new byte[u.length];
        byte[] u2 = new byte[u.length];
        byte[] vTmp2 = new byte[u.length];
        System.arraycopy(yuvFrame, 0, y, 0, y.length);

        // Splits the bytes after luma into alternating pairs: even offsets go to vTmp and odd ones
        // to u, each of width times height / 4 entries.
        for(int u_vIndex = 0; u_vIndex < u.length; u_vIndex ++){
            vTmp[u_vIndex] = yuvFrame[y.length + (2 * u_vIndex)];
            u[u_vIndex] = yuvFrame[y.length + (2 * u_vIndex) + 1];
        }
        // Reads only the top half of u's rows and the bottom half of vTmp's rows, each row uvWidth
        // long, stretching every half-row two-fold: the left half of row i fills row 2i, the right
        // half row 2i+1. For width 8, height 4: uvWidth 4, uvHeight 2, i is 0, j is 0 or 1; u2
        // becomes u[0],u[0],u[1],u[1],u[2],u[2],u[3],u[3] and vTmp2 takes vTmp[4] to vTmp[7] the
        // same way.
        int uvWidth = width / 2;
        int uvHeight = height / 2;
        for(int j = 0; j < uvWidth / 2; j ++){
            for(int i = 0; i < uvHeight / 2; i++){
                byte uSample1 = u[i * uvWidth + j];
                byte uSample2 = u[i * uvWidth + j + uvWidth / 2];
                byte vSample1 = vTmp[(uvHeight / 2 + i) * uvWidth + j];
                byte vSample2 = vTmp[(uvHeight / 2 + i) * uvWidth + j + uvWidth / 2];
                u2[2 * (i * uvWidth + j)] = uSample1;
                u2[2 * (i * uvWidth + j) + 1] = uSample1;
                u2[2 * (i * uvWidth + j) + uvWidth] = uSample2;
                u2[2 * (i * uvWidth + j) + 1 + uvWidth] = uSample2;
                vTmp2[2 * (i * uvWidth + j)] = vSample1;
                vTmp2[2 * (i * uvWidth + j) + 1] = vSample1;
                vTmp2[2 * (i * uvWidth + j) + uvWidth] = vSample2;
                vTmp2[2 * (i * uvWidth + j) + 1 + uvWidth] = vSample2;
            }
        }

        // Convert back to NV21.
        byte[] bytes = new byte[yuvFrame.length];
        System.arraycopy(y, 0, bytes, 0, y.length);
        // NV21 interleaves V then U after luma, so vTmp2 lands on even offsets and u2 on odd ones;
        // if yuvFrame is longer than width times height times 3/2, the extra bytes stay zero.
        for (int k = 0; k < u.length; k ++) {
            bytes[y.length + (k * 2)] = vTmp2[k];
            bytes[y.length + (k * 2) + 1] = u2[k];
        }

        YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG is only an intermediate step, decoded back into a Bitmap below, and quality 100
        // keeps its loss low.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] imageBytes = out.toByteArray();


        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // Scales to m_width by m_height, which parse sets to 1024 by 720, whatever the decoded
        // resolution.
        bitmap = Bitmap.createScaledBitmap(bitmap, m_width, m_height, true);

        // Sorting after each insert keeps the list ordered by frame index even when conversion
        // tasks finish out of order; Collections.sort is stable, so equal indices keep insertion
        // order. VideoFrameThread takes from the head under the same lock.
        synchronized (bitmap_datalist)
        {
            bitmap_datalist.addLast(new node_data_element(bitmap, m_width, m_height, time,bytesToLong(index)));
            Collections.sort(bitmap_datalist, new Comparator<node_data_element>() {
                @Override
                public int compare(node_data_element o1, node_data_element o2) {
                    if(o1.m_index > o2.m_index)
                    {
                        return 1;
                    }else if( o1.m_index < o2.m_index)
                    {
                        return  -1;
                    }

                    return  0;
                }
            });
        }

        Log.d(TAG,"bitmap image createing success");
    }



    /**
     * Hands queued packets to NativeHelper.parse one at a time, pausing 1000 / FPS ms after each
     * and adapting FPS to the backlog.
     */
    public class VideoDataThread extends Thread
    {
        node_element m_data;
        public volatile boolean mRun = false;
        /**
         * Starts at 32, so the first pause is 1000 / 32 = 31 ms with integer division.
         */
        long FPS = 32;
        long sleeptime;

        @Override
        public void run() {
            mRun = true;

            while (mRun)
            {
                try {
                    // Polls every 5 ms while the list is empty.
                    Thread.sleep(5);
                    synchronized (data_datalist)
                    {
                        if(!data_datalist.isEmpty())
                        {
                            Log.d(TAG,"dataList size "+data_datalist.size());

                            m_data = data_datalist.getFirst();

                            NativeHelper.getInstance().parse(m_data.getData(), m_data.getSize(), m_data.getWitdh(), m_data.getHeight(), m_data.getTimeInfo());
                            data_datalist.removeFirst();

                            sleeptime = 1000 / FPS;
                            try {
                                // The sleep runs while holding data_datalist; parse() adds to the
                                // concurrent list without the lock, so it is not held up.
                                Thread.sleep(sleeptime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // FPS falls by one when fewer than two packets remain and rises by one
                            // otherwise, with a floor of 1 and no ceiling, and sets the next
                            // pause; a backlog that stays at 5 lifts FPS from 32 to 40 over eight
                            // packets, cutting the pause to 25 ms, and above 1000 the pause
                            // becomes 0.
                            if(data_datalist.size() < 2)
                            {
                                FPS--;
                                if(FPS < 1)
                                {
                                    FPS =1;
                                }
                            }
                            else if(data_datalist.size() > 1) {
                                FPS++;
                            }

                            Log.d(TAG,"sleeptime "+sleeptime+" FPS "+FPS);
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(TAG, "exception : " + e.getMessage() + "/ StackTrace: " + e.getStackTrace().toString());
                }
            }
        }
    }


    /**
     * Delivers bitmaps to the listener in index order but always keeps one back, since it needs
     * the next bitmap's time to know how long to wait; the newest frame is shown only after a
     * later one arrives.
     */
    public class VideoFrameThread extends Thread {

        node_data_element m_data;
        node_data_element m_data_second;
        int diffent_time;
        public volatile boolean mRun = false;

        @Override
        public void run() {
            mRun = true;
            while (mRun) {
                try {
                    Thread.sleep(5);
                    // This check runs without the lock, so the size is checked again inside it
                    // before the list is read.
                    if(bitmap_datalist.size() > 1)
                    {
                        if(m_listener !=null) {
                            synchronized (bitmap_datalist)
                            {
                                if (!bitmap_datalist.isEmpty()) {
                                    if (bitmap_datalist.size() > 1)
                                    {
                                        m_data = bitmap_datalist.getFirst();
                                        m_data_second = bitmap_datalist.get(1);


                                        // Built only for the log line below.
                                        String time = String.format("time 0 : %d time 1 :  %d ", bytesToLong(m_data.m_time), bytesToLong(m_data_second.m_time) );


                                        // Only the seventh time byte is compared, treated as
                                        // wrapping at 100: 95 then 3 gives 100 + 3 - 95 = 8, and
                                        // 20 then 27 gives 7.
                                        if(m_data_second.m_time[6] >= m_data.m_time[6])
                                        {
                                            diffent_time =  (m_data_second.m_time[6] - m_data.m_time[6]);
                                        }
                                        else
                                        {
                                            diffent_time =  (100 + m_data_second.m_time[6] - m_data.m_time[6]);
                                        }


                                        Log.d(TAG,"time info  : "+time+" diffent_time : "+diffent_time+" index = "+m_data.m_index);

                                        // The listener runs on this thread while the
                                        // bitmap_datalist lock is held, so new insertions wait
                                        // until it returns.
                                        m_listener.onVideoFrame(m_data.getBitmap(), m_data.getTimeInfo());
                                        bitmap_datalist.removeFirst();


                                        // Gaps above 12 are cut to 10, so a gap of 12 waits 120 ms
                                        // while 13 or more waits 100 ms. The sleep happens inside
                                        // the lock, so conversion tasks waiting to add a bitmap
                                        // wait with it.
                                        if(diffent_time > 12)
                                        {
                                            diffent_time = 10;
                                        }


                                        try {
                                            Thread.sleep(diffent_time*10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(TAG, "exception : " + e.getMessage() + "/ StackTrace: " + e.getStackTrace().toString());
                }
            }
        }
    }

    /**
     * Called through the NativeHelper listener registered in init; wraps the data as a Video_Frame
     * stamped with the arrival time as both pts and incoming time, and posts it to the handler
     * thread, where onFrameQueueIn queues it.
     */
    @Override
    public void onDataRecv(byte[] ret, int ret_size, int frameNumber, boolean KeyFrame, int Width, int Height, byte[] time) {
        Log.d(TAG,"recv data size : "+ret_size + " frameNum : "+frameNumber+ " isKeyframe "+KeyFrame +" width:"+Width+"height :"+Height);

        currentTime = System.currentTimeMillis();

        frameIndex++;
        Video_Frame frame = new Video_Frame(ret, ret_size, currentTime, currentTime, KeyFrame, frameNumber, frameIndex, Width, Height, time);
        dataHandler.obtainMessage(MSG_FRAME_QUEUE_IN, frame).sendToTarget();

    }


    /**
     * Fixes the output bitmap size at 1024 by 720 and packs dateTime into seven bytes, which
     * VideoFrameThread later reads for pacing; dateTime needs at least seven entries.
     */
    public void parse(byte[] ret, int ret_size, int[] dateTime) {
        m_width = 1024;
        m_height = 720;

        byte[] time = new byte[7];

        // Subtraction binds before & here, so 2023 gives 23; each later entry keeps only its low 8
        // bits.
        time[0] = (byte) (dateTime[0] - 2000 & 0xff);
        for (int i = 1; i < 7; i++) {
            time[i] = (byte) (dateTime[i] & 0xff);
        }

        // The list is concurrent, so this add needs no lock while VideoDataThread reads.
        data_datalist.addLast(new node_element(ret, ret_size, m_width, m_height, time));
    }

}

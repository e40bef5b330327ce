/*
 * Stand-in for the relay server and the cameras behind it, on port 5059 of this machine: the
 * welcome, the device query, live frames (0x92) and recorded frames (0x96) of a synthetic H.264
 * stream for the cameras in stubs/cameras.json, pace and direction changes and stop. It keeps the
 * packets it receives, in order, for tests to read.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayServer {
    public static final int PORT = 5059;
    static final int FRAME_SIZE = 400;
    static final int FRAME_MS = 40;
    static final int MAX_PACKET_PAYLOAD = 64 * 1024 - 8;

    private final Map<Integer, String> devices = new HashMap<>();
    private final Map<String, List<LocalDateTime>> recordings = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private final List<byte[]> received = new ArrayList<>();
    private ServerSocket server;

    public RelayServer(JSONObject data) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray cameras = accounts.getJSONObject(i).getJSONArray("cameras");
            for (int j = 0; j < cameras.length(); j++) {
                String viewId = cameras.getJSONObject(j).getString("camera_id");
                devices.put((int) Long.parseLong(viewId.substring(viewId.length() - 8), 16), viewId);
            }
        }
        JSONArray recorded = data.getJSONArray("relayRecordings");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject r = recorded.getJSONObject(i);
            recordings.computeIfAbsent(r.getString("camera_id"), k -> new ArrayList<>())
                    .add(LocalDateTime.parse(r.getString("start"), format));
        }
        for (List<LocalDateTime> list : recordings.values()) list.sort(null);
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(new Session(socket), "relay session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "relay accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The packets received so far, each as its id followed by its body. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /** One frame of the synthetic stream: SPS, PPS and an IDR unit for a key frame, else one non-IDR unit. */
    static byte[] frame(boolean key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            // baseline SPS of a 16 by 16 picture, and its PPS
            out.writeBytes(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x0A, (byte) 0xDA, 0x79});
            out.writeBytes(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80});
            out.writeBytes(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88});
        } else {
            out.writeBytes(new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9A});
        }
        while (out.size() < FRAME_SIZE) out.write(key ? 0x11 : 0x22);
        return out.toByteArray();
    }

    private class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        int seq = 0;
        String viewId = null;
        LocalDateTime recording = null;
        Stream stream = null;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                out.write("%%WCPOE16S%%\r".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                for (int c; (c = in.read()) != '\r'; ) {
                    if (c < 0) return;
                }
                send(0x01, new byte[0]);
                while (true) {
                    if (in.readUnsignedByte() != 0xA5 || in.readUnsignedByte() != 0x5A) continue;
                    in.readUnsignedByte();
                    int id = in.readUnsignedByte();
                    int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    in.readFully(new byte[3]);
                    handle(id, body);
                }
            } catch (IOException e) {
                // the client closed the connection
            } finally {
                stopStream();
            }
        }

        void handle(int id, byte[] body) throws IOException {
            synchronized (RelayServer.this) {
                byte[] packet = new byte[body.length + 1];
                packet[0] = (byte) id;
                System.arraycopy(body, 0, packet, 1, body.length);
                received.add(packet);
            }
            switch (id) {
                case 0x81:
                    viewId = devices.get((body[0] & 0xff) | (body[1] & 0xff) << 8 | (body[2] & 0xff) << 16 | (body[3] & 0xff) << 24);
                    break;
                case 0x03:
                    send(0x83, new byte[] {(byte) (viewId != null ? 1 : 0)});
                    break;
                case 0x12:
                    if (viewId != null) startStream(0x92, null);
                    break;
                case 0x13:
                    if (body.length > 0 && body[0] == 0) stopStream();
                    break;
                case 0x14:
                    firstRecording(body);
                    break;
                case 0x16:
                    if (recording != null) startStream(0x96, recording);
                    break;
                case 0x17:
                    pace(body.length > 0 ? body[0] : 0);
                    break;
                default:
                    break;
            }
        }

        /** Answers with the first recording at or after the requested start (months from 1). */
        void firstRecording(byte[] body) throws IOException {
            recording = null;
            try {
                LocalDateTime from = LocalDateTime.of(2000 + body[0], body[1], body[2], body[3], body[4]);
                for (LocalDateTime start : recordings.getOrDefault(viewId, new ArrayList<>())) {
                    if (!start.isBefore(from)) {
                        recording = start;
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // not a date
            }
            if (recording == null) {
                send(0x94, new byte[7]);
            } else {
                send(0x94, new byte[] {1, (byte) (recording.getYear() - 2000), (byte) recording.getMonthValue(),
                        (byte) recording.getDayOfMonth(), (byte) recording.getHour(), (byte) recording.getMinute(),
                        (byte) recording.getSecond()});
            }
        }

        void pace(int flag) {
            Stream current = stream;
            if (flag == 0) {
                stopStream();
            } else if (current != null && current.recorded != null) {
                switch (flag) {
                    case 5: current.step = 2; break;
                    case 2: current.step = 4; break;
                    case 6: current.step = -1; break;
                    case 3: current.step = -4; break;
                    default: break;
                }
            }
        }

        synchronized void startStream(int id, LocalDateTime recorded) {
            stopStream();
            stream = new Stream(id, recorded);
            stream.setDaemon(true);
            stream.start();
        }

        synchronized void stopStream() {
            if (stream != null) stream.running = false;
            stream = null;
        }

        synchronized void send(int id, byte[] body) throws IOException {
            out.write(packet(id, body));
            out.flush();
            seq++;
        }

        byte[] packet(int id, byte[] body) {
            byte[] p = new byte[body.length + 9];
            p[0] = (byte) 0xA5;
            p[1] = 0x5A;
            p[2] = (byte) seq;
            p[3] = (byte) id;
            p[4] = (byte) body.length;
            p[5] = (byte) (body.length >> 8);
            int sum = p[2] + p[3] + p[4] + p[5];
            for (byte b : body) sum += b;
            System.arraycopy(body, 0, p, 6, body.length);
            p[p.length - 3] = (byte) sum;
            p[p.length - 2] = 0x5A;
            p[p.length - 1] = (byte) 0xA5;
            return p;
        }

        /** Sends the frames of one stream at a steady rate until stopped. */
        class Stream extends Thread {
            final int id;
            final LocalDateTime recorded;
            volatile boolean running = true;
            volatile int step = 1;

            Stream(int id, LocalDateTime recorded) {
                super("relay stream");
                this.id = id;
                this.recorded = recorded;
            }

            @Override
            public void run() {
                long position = 0;
                try {
                    for (int n = 0; running; n++) {
                        long time = recorded == null ? System.currentTimeMillis() - startedAt : position;
                        sendFrame(n, time, frame(n % 10 == 0));
                        position = Math.max(0, position + (long) FRAME_MS * step);
                        Thread.sleep(FRAME_MS);
                    }
                } catch (IOException | InterruptedException e) {
                    // the connection is gone
                }
            }

            void sendFrame(int n, long time, byte[] frame) throws IOException {
                int count = (frame.length + MAX_PACKET_PAYLOAD - 1) / MAX_PACKET_PAYLOAD;
                for (int i = 0; i < count; i++) {
                    int from = i * MAX_PACKET_PAYLOAD;
                    int len = Math.min(MAX_PACKET_PAYLOAD, frame.length - from);
                    synchronized (Session.this) {
                        if (!running) return;
                        byte[] body;
                        // a time whose bytes would hold the end marker 5A A5 is moved on by a millisecond
                        do {
                            body = new byte[len + 8];
                            body[0] = (byte) (n >> 8);
                            body[1] = (byte) n;
                            for (int k = 0; k < 4; k++) body[2 + k] = (byte) (time >> (8 * k));
                            body[6] = (byte) i;
                            body[7] = (byte) count;
                            System.arraycopy(frame, from, body, 8, len);
                            time++;
                        } while (holdsEndMarker(packet(id, body)));
                        send(id, body);
                    }
                }
            }
        }
    }

    /** Whether the client's parser would see the end marker 5A A5 before the packet's end. */
    static boolean holdsEndMarker(byte[] packet) {
        for (int i = 8; i < packet.length - 1; i++) {
            if (packet[i - 1] == 0x5A && packet[i] == (byte) 0xA5) return true;
        }
        return false;
    }
}

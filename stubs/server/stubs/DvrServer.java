/*
 * Stand-in for the DVR that MyClientWh and SiteEdit reach directly, on port 10430 of this
 * machine: the "Btnc" protocol as CParserNetPktForBtnc reads it (greeting with a HostFD, login,
 * the data socket's HostFD, stream requests, the recording list, channel 1 video frames on the
 * data socket) and the 6-byte answer to "MACA". Its FTP server, a served package (MockFtpServer),
 * holds a file for each recording not marked "file": false, on port 4999. Account, MAC and recordings come from
 * stubs/cameras.json; what it sees is kept for tests to read.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class DvrServer {
    public static final int PORT = 10430;
    public static final int FTP_PORT = 4999;

    private final String user;
    private final String password;
    private final byte[] mac = new byte[6];
    private final JSONArray recordings;
    private final List<String> events = new ArrayList<>();
    private ServerSocket server;
    private FakeFtpServer ftp;
    private int nextHostFd = 100;

    public DvrServer(JSONObject data) throws JSONException {
        JSONObject dvr = data.getJSONObject("dvr");
        user = dvr.getString("user");
        password = dvr.getString("password");
        String[] macParts = dvr.getString("mac").split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(macParts[i], 16);
        recordings = dvr.getJSONArray("recordings");
    }

    /** The remote path of a recording's file, as Search asks for it. */
    public static String recordingPath(JSONObject r) throws JSONException {
        return String.format("%04d%02d/%02d%02d/V_%02d.dat", r.getInt("year"), r.getInt("month"), r.getInt("day"),
                r.getInt("hour"), r.getInt("channel"));
    }

    public static String recordingContent(JSONObject r) throws JSONException {
        return "DVR recording " + recordingPath(r) + "\r\n";
    }

    public void start() throws IOException, JSONException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "dvr session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "dvr accept");
        accept.setDaemon(true);
        accept.start();

        ftp = new FakeFtpServer();
        ftp.setServerControlPort(FTP_PORT);
        ftp.addUserAccount(new UserAccount("root", "1", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject r = recordings.getJSONObject(i);
            if (r.optBoolean("file", true)) files.add(new FileEntry("/" + recordingPath(r), recordingContent(r)));
        }
        ftp.setFileSystem(files);
        ftp.start();
    }

    public void stop() throws IOException {
        server.close();
        ftp.stop();
    }

    /** What the DVR has seen, in order: "MACA", "login user password", "hostfd n", "stream c", "vtt". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized void clearEvents() {
        events.clear();
    }

    private synchronized void event(String e) {
        events.add(e);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // a command socket waits for the greeting; MACA and the data socket speak first
            s.setSoTimeout(300);
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException e) {
                first = -2;
            }
            s.setSoTimeout(0);
            if (first == 'M') {
                in.readFully(new byte[3]);
                event("MACA");
                out.write(mac);
                return;
            }
            if (first == -2) {
                int hostFd;
                synchronized (this) {
                    hostFd = nextHostFd++;
                }
                reply(out, 0, new byte[] {(byte) (hostFd >> 24), (byte) (hostFd >> 16), (byte) (hostFd >> 8), (byte) hostFd});
                commands(in, out, -1);
            } else if (first >= 0) {
                commands(in, out, first);
            }
        } catch (IOException | JSONException e) {
            // the client went away
        }
    }

    /** Answers the client's frames: 2-byte length, then 'C', 'R', command, 'T' and data. */
    private void commands(DataInputStream in, OutputStream out, int firstByte) throws IOException, JSONException {
        while (true) {
            int high = firstByte >= 0 ? firstByte : in.read();
            firstByte = -1;
            if (high < 0) return;
            byte[] frame = new byte[high << 8 | in.readUnsignedByte()];
            in.readFully(frame);
            int command = frame[2] & 0xff;
            byte[] data = java.util.Arrays.copyOfRange(frame, 4, frame.length);
            switch (command) {
                case 76: {
                    String[] login = new String(data, "EUC-KR").split("\0", -1);
                    char answer = login[0].isEmpty() ? 'N' : !login[0].equals(user) ? 'F'
                            : !login[1].equals(password) ? 'P' : 'T';
                    event("login " + login[0] + " " + login[1]);
                    reply(out, command, new byte[] {(byte) answer});
                    break;
                }
                case 102:
                    event("hostfd " + ((data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff)));
                    reply(out, command, new byte[] {'T'});
                    sendFrames(out);
                    return;
                case 86:
                    event("vtt");
                    recordingList(out);
                    break;
                default:
                    event("stream " + (char) command);
                    reply(out, command, new byte[] {0});
                    break;
            }
        }
    }

    /** A reply the client reads from offset 0: six header bytes, then data at offset 6. */
    private static void reply(OutputStream out, int command, byte[] data) throws IOException {
        byte[] payload = new byte[6 + data.length];
        payload[2] = 'C';
        payload[3] = 'R';
        payload[4] = (byte) command;
        payload[5] = 'T';
        System.arraycopy(data, 0, payload, 6, data.length);
        out.write(new byte[] {(byte) (payload.length >> 8), (byte) payload.length});
        out.write(payload);
        out.flush();
    }

    /** The count and base year, then 13 bytes a recording: channel, year - base, month, day, hour, minute map. */
    private void recordingList(OutputStream out) throws IOException, JSONException {
        int count = recordings.length();
        int base = 2000;
        reply(out, 86, new byte[] {(byte) count, (byte) (count >> 8), (byte) base, (byte) (base >> 8), 0});
        if (count == 0) return;
        byte[] list = new byte[13 * count];
        for (int i = 0; i < count; i++) {
            JSONObject r = recordings.getJSONObject(i);
            list[13 * i] = (byte) r.getInt("channel");
            list[13 * i + 1] = (byte) (r.getInt("year") - base);
            list[13 * i + 2] = (byte) r.getInt("month");
            list[13 * i + 3] = (byte) r.getInt("day");
            list[13 * i + 4] = (byte) r.getInt("hour");
            for (int k = 0; k < 8; k++) list[13 * i + 5 + k] = (byte) (k < 7 ? 0xFF : 0x0F);
        }
        reply(out, 86, list);
    }

    /** Channel 1 video on the data socket, ten frames a second, until the client closes it. */
    private void sendFrames(OutputStream out) throws IOException {
        for (int n = 0; ; n++) {
            byte[] payload = RelayServer.frame(n % 10 == 0);
            long kst = System.currentTimeMillis() / 1000 + 9 * 60 * 60;
            byte[] header = new byte[13];
            header[0] = 1;
            header[2] = 118;
            header[4] = (byte) (n % 10 == 0 ? 1 : 2);
            for (int k = 0; k < 4; k++) {
                header[5 + k] = (byte) (payload.length >> (8 * k));
                header[9 + k] = (byte) (kst >> (8 * k));
            }
            out.write(new byte[] {0, 15});
            out.write(header);
            out.write(payload);
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

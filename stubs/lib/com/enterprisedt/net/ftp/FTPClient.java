/*
 * Stand-in for the edtFTPj 2 API that Search calls (Maven's edtFTPj 1.5.3 lacks
 * quitImmediately): only the called members, each handed on to Apache commons-net.
 */
package com.enterprisedt.net.ftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private String remoteHost;
    private int remotePort = 21;
    private FTPProgressMonitor monitor;

    public void setRemoteHost(String host) {
        remoteHost = host;
    }

    public void setRemotePort(int port) {
        remotePort = port;
    }

    public void setMessageListener(FTPMessageCollector listener) {
        ftp.addProtocolCommandListener(listener);
    }

    public void setProgressMonitor(FTPProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public void connect() throws IOException, FTPException {
        ftp.connect(remoteHost, remotePort);
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
    }

    public void login(String user, String password) throws IOException, FTPException {
        check(ftp.login(user, password));
    }

    public void setConnectMode(FTPConnectMode mode) {
        if (mode == FTPConnectMode.ACTIVE) {
            ftp.enterLocalActiveMode();
        } else {
            ftp.enterLocalPassiveMode();
        }
    }

    public void setType(FTPTransferType type) throws IOException, FTPException {
        check(ftp.setFileType(type == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
    }

    public long size(String remoteFile) throws IOException, FTPException {
        String size = ftp.getSize(remoteFile);
        check(size != null);
        return Long.parseLong(size.trim());
    }

    /** Fetches remoteFile into the local file, telling the monitor the running total. */
    public void get(String localPath, String remoteFile) throws IOException, FTPException {
        InputStream in = ftp.retrieveFileStream(remoteFile);
        check(in != null);
        long total = 0;
        try (OutputStream out = new FileOutputStream(localPath)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                total += n;
                // The monitor is called after every read of up to 8 KB. edtFTPj calls it only once
                // per monitor interval of bytes.
                if (monitor != null) monitor.bytesTransferred(total);
            }
        } finally {
            in.close();
        }
        check(ftp.completePendingCommand());
    }

    public void quit() throws IOException, FTPException {
        try {
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    /** Closes the connection without the QUIT exchange. */
    public void quitImmediately() throws IOException, FTPException {
        ftp.disconnect();
    }

    private void check(boolean ok) throws FTPException {
        if (!ok) throw new FTPException(ftp.getReplyString());
    }
}

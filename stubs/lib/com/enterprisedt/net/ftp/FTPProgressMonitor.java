/*
 * Stand-in for the edtFTPj 2 API that Search calls; see FTPClient.
 */
package com.enterprisedt.net.ftp;

public interface FTPProgressMonitor {

    /** count is the running total of bytes transferred so far. */
    void bytesTransferred(long count);
}

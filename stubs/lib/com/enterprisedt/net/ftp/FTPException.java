/*
 * Stand-in for the edtFTPj 2 API that Search calls (Maven's edtFTPj 1.5.3 lacks
 * quitImmediately); the FTP work is done by Apache commons-net.
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

    public FTPException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the edtFTPj 2 API that Search calls; see FTPClient.
 */
package com.enterprisedt.net.ftp;

public enum FTPTransferType {
    ASCII, BINARY
}

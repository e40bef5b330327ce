/*
 * Stand-in for the edtFTPj 2 API that Search calls; see FTPClient. Collects the commands sent
 * and the replies received.
 */
package com.enterprisedt.net.ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

public class FTPMessageCollector implements ProtocolCommandListener {
    private final StringBuilder log = new StringBuilder();

    @Override
    public void protocolCommandSent(ProtocolCommandEvent event) {
        log.append(event.getMessage());
    }

    @Override
    public void protocolReplyReceived(ProtocolCommandEvent event) {
        log.append(event.getMessage());
    }
}

/*
 * Lists the destination settings render code reads: JSP root, URL prefix, host URL, file transfer
 * method, root, command and credentials, plus lookup of named file transfers.
 */
package com.evmefen.wa.render;

import elnetor.FileTransfer;

public interface Destination {
    String       getJspRoot();
    String       getUrlPrefix();
    String       getHostUrl();
    String       getFileTransferMethod();
    String       getFileTransferRoot();
    String       getFileTransferCmd();
    String       getUser();
    String       getPassword();
    FileTransfer getElnetorFileTransfer(String fileTransferName);
}

package com.welnelio.yimresearch.network;

/**
 * One file part of a Multipart request: file name, bytes and MIME type.
 */
public class DataPart {
    private final String fileName;
    private final byte[] content;
    private final String type;

    public DataPart(String fileName, byte[] data, String mime) {
        this.fileName = fileName;
        this.content = data;
        this.type = mime;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}

/*
 * Builds the JSON request for a camera file transfer. The two-argument form carries only the
 * camera path. The put form also reads the whole local file once, in 8 KiB blocks, to record its
 * byte count and lowercase hex MD5, together with the offset. The local path itself is not kept,
 * so it never appears in the JSON.
 */
package com.ralreren.geneliveman.wifi.bean;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * AMBA_PUT_FILE / AMBA_GET_FILE request. param is the camera path; the put form also tells the
 * camera the local file's size and md5sum, and the offset.
 */
public class FileRequest extends Request {

    private static final String TAG = "FileRequest";
    /**
     * Boxed types stay null in the path-only form and when the file cannot be read. fastjson
     * leaves null fields out, which keeps the get form to msg_id, token and param.
     */
    private Integer offset;
    private Long size;
    private String md5sum;

    public FileRequest(int msg_id, String param) {
        super(msg_id, param, null);
    }

    public FileRequest(int msg_id, String param, String type, int offset, String localPath) {
        super(msg_id, param, type);
        this.offset = offset;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Counted from the bytes actually read, so the size and the digest cover exactly the
            // same data.
            long size = 0;
            InputStream in = new FileInputStream(localPath);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    digest.update(buf, 0, len);
                    size += len;
                }
            } finally {
                // Closed in finally so that a read error still releases the file.
                in.close();
            }
            this.size = size;
            this.md5sum = toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // On failure only offset is set; size and md5sum stay null, and the request goes out
            // without them.
            Log.w(TAG, "FileRequest: can not read " + localPath, e);
        }
    }

    public Integer getOffset() {
        return offset;
    }

    public Long getSize() {
        return size;
    }

    public String getMd5sum() {
        return md5sum;
    }

    /**
     * Lowercase hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // Checked errors from the digest or from the UTF-8 encoding are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF formats each byte as 0 to 255, so byte -1 becomes "ff" rather than
            // "ffffffff"; %02x pads 10 to "0a".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}

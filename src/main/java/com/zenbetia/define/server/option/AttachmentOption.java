/*
 * Describes one attachment for AttachmentMng.addAttachment, which reads filename and
 * enumAttachmentDbType directly.
 */
package com.zenbetia.define.server.option;

public class AttachmentOption {
    public String filename;
    public String name;
    public String ContentType;
    public String type;
    public String remark;
    public long size;
    // 1 存在表里, 2 存为文件
    public int enumAttachmentDbType;
}

/*
 * Adds one attachment from its options and bytes and returns an int; AttachmentMng implements it.
 */
package com.zenbetia.feature;

import com.zenbetia.define.server.option.AttachmentOption;
import com.zenbetia.exception.EcityException;

public interface IAttachmentMng {
    int addAttachment(AttachmentOption option, byte[] data)
            throws EcityException;
}

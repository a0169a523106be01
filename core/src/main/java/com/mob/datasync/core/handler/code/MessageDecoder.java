/*
 * Turns the frames cut by Netty's length-field decoder back into Message objects, reading the
 * fields in the order MessageEncoder writes them.
 */
package com.mob.datasync.core.handler.code;

import com.lamfire.json.JSON;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Reads the frames MessageEncoder writes. The length field follows the int version and counts the
 * whole frame, hence the arguments (max, 4, 4, -8, 0).
 */
public class MessageDecoder extends LengthFieldBasedFrameDecoder {

	public MessageDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment,
			int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		// The superclass returns null until a whole frame has arrived; otherwise it returns a
		// frame of its own, which must be released here.
		ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (frame == null) {
			return null;
		}
		try {
			Header header = new Header();
			header.setVersion(frame.readInt());
			// Skipped, because the superclass has already used it to size the frame.
			frame.readInt();// 长度
			header.setSessionID(frame.readLong());
			header.setType(frame.readByte());
			header.setPriority(frame.readByte());
			String attachment = readText(frame);
			if (attachment != null) {
				header.setAttachment(JSON.fromJSONString(attachment));
			}
			Message message = new Message();
			message.setHeader(header);
			message.setBody(readText(frame));
			return message;
		} finally {
			// Released in finally, so the frame is freed even when a read or the JSON parse
			// throws.
			frame.release();
		}
	}

	private static String readText(ByteBuf frame) {
		int size = frame.readInt();
		// A negative size, which the encoder writes as -1 for null, yields null rather than text.
		if (size < 0) {
			return null;
		}
		return frame.readCharSequence(size, StandardCharsets.UTF_8).toString();
	}
}

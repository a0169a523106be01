package com.mob.datasync.core.handler.code;

import com.lamfire.json.JSON;
import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

/**
 * Frame layout: int version, int length of the whole frame, long session id, byte type, byte
 * priority, then the attachment as JSON and the body as text, each as an int byte count (-1 for
 * null) and UTF-8 bytes.
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
		Header header = msg.getHeader();
		int start = out.writerIndex();
		out.writeInt(header.getVersion());
		out.writeInt(0);// 长度, 写完后回填
		out.writeLong(header.getSessionID());
		out.writeByte(header.getType());
		out.writeByte(header.getPriority());
		writeText(out, header.getAttachment() == null ? null : JSON.toJSONString(header.getAttachment()));
		writeText(out, msg.getBody() == null ? null : msg.getBody().toString());
		out.setInt(start + 4, out.writerIndex() - start);
	}

	private static void writeText(ByteBuf out, String text) {
		if (text == null) {
			out.writeInt(-1);
			return;
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.writeBytes(bytes);
	}
}

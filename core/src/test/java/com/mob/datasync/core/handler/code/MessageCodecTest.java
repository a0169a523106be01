/*
 * Round-trips messages through MessageEncoder and MessageDecoder on Netty embedded channels.
 * Results are compared through toString, since neither Message nor Header overrides equals. The
 * decoder takes the constructor arguments MessageDecoder's doc gives for this frame layout, with a
 * 1 GiB cap on frame length.
 */
package com.mob.datasync.core.handler.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mob.datasync.core.entity.Header;
import com.mob.datasync.core.entity.Message;
import com.mob.datasync.core.utils.ProtocolCode;
import com.mob.datasync.core.utils.VersionGenner;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageCodecTest {

	private static Message message() {
		Header header = new Header();
		header.setVersion(VersionGenner.gen((short) 1, (short) 1));
		header.setPriority((byte) 1);
		// A negative session id checks that all 64 bits survive the write and the read.
		header.setSessionID(-42L);
		header.setType(ProtocolCode.REQ_SEND_DATA.getCodenum());
		Map<String, Object> attachs = new HashMap<String, Object>();
		attachs.put("msgid", "m-1");
		header.setAttachment(attachs);
		Message message = new Message();
		message.setHeader(header);
		// The body holds non-ASCII text, so byte counts must be taken from the UTF-8 bytes and not
		// from the string length.
		message.setBody("{\"topic\":\"a\",\"datetime\":7,\"text\":\"数据\"}");
		return message;
	}

	private static ByteBuf encode(Message message) {
		EmbeddedChannel encoder = new EmbeddedChannel(new MessageEncoder());
		encoder.writeOutbound(message);
		return encoder.readOutbound();
	}

	private static EmbeddedChannel decoder() {
		return new EmbeddedChannel(new MessageDecoder(1024 * 1024 * 1024, 4, 4, -8, 0));
	}

	@Test
	public void messageComesBackEqualAndTheDecodedAttachmentTakesNewKeys() {
		EmbeddedChannel decoder = decoder();
		decoder.writeInbound(encode(message()));
		Message decoded = decoder.readInbound();
		assertEquals(message().toString(), decoded.toString());
		// The decoded attachment must accept put, which needs the JSON parser to return a mutable
		// map.
		decoded.getHeader().getAttachment().put("server_hostname", "h");
	}

	@Test
	public void frameInTwoPiecesIsDecodedOnceWhole() {
		ByteBuf frame = encode(message());
		EmbeddedChannel decoder = decoder();
		// The first ten bytes hold the version and length fields but not the rest of the frame, so
		// the decoder must wait for more.
		decoder.writeInbound(frame.readRetainedSlice(10));
		assertNull(decoder.readInbound());
		// readRetainedSlice moved the buffer's reader index, so this writes only the remaining
		// bytes, which complete the frame.
		decoder.writeInbound(frame);
		Message decoded = decoder.readInbound();
		assertEquals(message().toString(), decoded.toString());
	}

	@Test
	public void nullAttachmentAndBodyStayNull() {
		Message message = message();
		message.getHeader().setAttachment(null);
		message.setBody(null);
		EmbeddedChannel decoder = decoder();
		decoder.writeInbound(encode(message));
		Message decoded = decoder.readInbound();
		assertNull(decoded.getHeader().getAttachment());
		assertNull(decoded.getBody());
	}
}

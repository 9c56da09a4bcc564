/*
 * Builds RTCP packets as byte arrays. buildByePacket and buildNackPacket produce compound packets:
 * a receiver report, a source description carrying the CNAME, and then a BYE or a generic NACK
 * feedback section. The two request builders produce an application-defined packet whose payload
 * is the channel's address and port followed by NACK entries or a burst request. Each private
 * assemble method writes one section as a first byte, a payload-type byte, a 16-bit length in
 * 32-bit words minus one, and SSRCs. The public methods concatenate the sections through
 * RTCPUtils.append, which encodes all multi-byte fields big-endian.
 */
package com.npaw.valeria.rtcp;

import java.net.InetAddress;
import java.util.List;

/**
 * Builder for RTCP packets
 */
public class RTCPParser {
	/**
	 * VERSION shifted left six is 0x80, which is already set in every first byte built here, so
	 * OR-ing it in changes nothing. PADDING is zero, so the padding bit always stays clear.
	 */
	private static final byte		VERSION			= 2;
	private static final byte		PADDING			= 0;

	/**
	 * These are RTCP payload-type values, each written as a single byte; for example, 201 becomes
	 * 0xC9.
	 */
	public static final int RTCP_SR					= 200;
	public static final int RTCP_RR					= 201;
	public static final int RTCP_SDES				= 202;
	public static final int RTCP_BYE				= 203;
	public static final int RTCP_APP				= 204;
	public static final int RTCP_RTPFB				= 205;

	private static final byte RTCP_SDES_CNAME		= 1;

	/**
	 * One NACK entry, a packet ID plus a bitmask. Both are serialized as two bytes, so only their
	 * low 16 bits are sent.
	 */
	public static class NackFbElement
	{
		private int pid;
		private int blp;

		public NackFbElement(int pid, int blp){
			this.pid = pid;
			this.blp = blp;
		}

		public int getPid() {
			return pid;
		}

		public int getBlp() {
			return blp;
		}
	}

	private static byte[] assembleRTCPReceiverReportPacket(long ssrc) {
		final int FIXED_HEADER_SIZE				= 4;
		// The first byte ends as 0x80, meaning version 2, no padding and a report count of zero,
		// because no report blocks are added.
		byte V_P_RC								= (byte)0x80;	// default value = B1
		V_P_RC									|= (byte) (VERSION << 6);	// B1-B2
		V_P_RC									|= (byte) (PADDING << 5);	// B3
		final byte[] ss							= RTCPUtils.longToBytes(ssrc, 4);
		final byte[] pt							= RTCPUtils.longToBytes(RTCP_RR, 1);
		final byte[] receptionReportBlocks		= new byte[0];
		final byte receptionReports				= (byte) (receptionReportBlocks.length / 24);
		V_P_RC									|= (byte) (receptionReports & 0x1F);
		// (4 + 4 + 0) / 4 - 1 = 1, which matches the eight bytes this section occupies.
		final byte length[]						= RTCPUtils.longToBytes(((FIXED_HEADER_SIZE + ss.length + receptionReportBlocks.length) / 4) - 1, 2);

		byte[] packet = new byte[1];
		packet[0]	= V_P_RC;
		packet		= RTCPUtils.append(packet, pt);
		packet		= RTCPUtils.append(packet, length);
		packet		= RTCPUtils.append(packet, ss);
		return packet;
	}

	private static byte[] assembleRTCPSourceDescriptionPacket(long ssrc, String cname) {
		final int FIXED_HEADER_SIZE				= 4;
		// 0x81 sets version 2 and a source count of 1 for the single SSRC chunk.
		byte v_p_sc								= (byte)0x81;	// default value = B1
		v_p_sc									|= (byte) (PADDING << 5);	// B3
		final byte[] pt							= RTCPUtils.longToBytes(RTCP_SDES, 1);
		final byte[] ss							= RTCPUtils.longToBytes(ssrc, 4);
		final byte item							= RTCP_SDES_CNAME;
		// getBytes uses the platform default charset. Only the low byte of the length is kept in
		// the item header, so the CNAME must stay under 256 bytes.
		final byte[] user_and_domain			= cname.getBytes();
		final byte[] cnameHeader				= { item, (byte)user_and_domain.length };
		byte sdesItem[]							= new byte[0];
		sdesItem								= RTCPUtils.append(sdesItem, cnameHeader);
		sdesItem								= RTCPUtils.append(sdesItem, user_and_domain);
		final int padLen						= RTCPUtils.calculatePadLength(sdesItem.length);
		// The chunk is padded to a four-byte multiple, so the integer division is exact in words.
		// For a 12-byte CNAME, the item is 14 bytes plus 2 pad bytes, and (4 + 4 + 14 + 2 + 4 - 2)
		// / 4 = 6. That is 28 bytes in all, or 7 words minus one.
		final byte sdesLength[]					= RTCPUtils.longToBytes((FIXED_HEADER_SIZE+ss.length+sdesItem.length+padLen+4-2)/4, 2);

		byte[] packet = new byte[2];
		packet[0]	= v_p_sc;
		packet[1]	= pt[0];
		packet		= RTCPUtils.append(packet, sdesLength);
		packet		= RTCPUtils.append(packet, ss);
		packet		= RTCPUtils.append(packet, sdesItem);
		if (padLen>0) {
			byte padBytes[]							= new byte[padLen];
			packet									= RTCPUtils.append(packet, padBytes);
		}

		//End of List
		byte sdesItemEnd[]						= new byte[4];
		// These four zero bytes end the item list and keep the section on a 32-bit boundary. They
		// are counted by the +4 in the length above.
		packet									= RTCPUtils.append(packet, sdesItemEnd);

		return packet;
	}

	private static byte[] assembleRTCPByePacket(long ssrc)	{
		final int FIXED_HEADER_SIZE				= 4;
		byte V_P_SC								= (byte)0x81;	// default value = B1
		V_P_SC									|= (byte) (PADDING << 5);	// B3
		final byte[] PT							= RTCPUtils.longToBytes(RTCP_BYE, 1);
		final byte[] ss							= RTCPUtils.longToBytes(ssrc, 4);
		final byte[] sds						= new byte[0];
		// A reason length of 0, then three null bytes that pad the packet to a 32-bit boundary.
		final byte[] textLength					= RTCPUtils.longToBytes(0, 4);
		// (4 + 4 + 0 + 4) / 4 - 1 = 2, for a 12-byte BYE section.
		final byte length[]						= RTCPUtils.longToBytes(((FIXED_HEADER_SIZE+ss.length+sds.length+textLength.length)/4)-1, 2);

		byte packet[] = new byte[1];
		packet[0]	= V_P_SC;
		packet		= RTCPUtils.append(packet, PT);
		packet		= RTCPUtils.append(packet, length);
		packet		= RTCPUtils.append(packet, ss);
		packet		= RTCPUtils.append(packet, textLength);

		return packet;
	}

	private static byte[] assembleRTCPNackPacket(long ssrcSender, long ssrcSource, List<NackFbElement> fbInformation) {
		final int FIXED_HEADER_SIZE	= 4;
		// 0x81 sets version 2 with feedback format 1, the generic NACK.
		byte V_P_FMT				= (byte)0x81;	// default value = B1
		V_P_FMT						|= (byte) (PADDING << 5);	// B3

		final byte[] PT				= RTCPUtils.longToBytes(RTCP_RTPFB, 1);
		final byte[] ssps			= RTCPUtils.longToBytes(ssrcSender, 4);
		final byte[] ssms			= RTCPUtils.longToBytes(ssrcSource, 4);
		// The +2 is dropped by the integer division, so n entries give a length of n + 2. Two
		// entries give (4 + 4 + 4 + 8 + 2) / 4 - 1 = 4, for 20 bytes.
		final byte length[]			= RTCPUtils.longToBytes(((FIXED_HEADER_SIZE + ssps.length + ssms.length + (fbInformation.size()*4) + 2) / 4) - 1, 2);

		byte packet[] = new byte[1];
		packet[0]	= V_P_FMT;
		packet		= RTCPUtils.append(packet, PT);
		packet		= RTCPUtils.append(packet, length);
		packet		= RTCPUtils.append(packet, ssps);
		// buildNackPacket passes its own ssrc as the first SSRC field and its ssrcSender argument
		// as the second.
		packet		= RTCPUtils.append(packet, ssms);

		for(int index = 0; index < fbInformation.size(); index ++) {
			NackFbElement fbElement = fbInformation.get(index);
			final byte[] pid	= RTCPUtils.longToBytes(fbElement.getPid(), 2);
			final byte[] blp	= RTCPUtils.longToBytes(fbElement.getBlp(), 2);
			packet = RTCPUtils.append(packet, pid);
			packet = RTCPUtils.append(packet, blp);
		}
		return packet;
	}

	private static byte[] assembleRTCPAppPacket(long ssrc, byte[] appData) {
		final int FIXED_HEADER_SIZE		= 4;
		byte V_P_SC						= (byte) 0x80;	// default value = B1
		V_P_SC							|= (byte) (VERSION << 6);	// B1-B2
		V_P_SC							|= (byte) (PADDING << 5);	// B3
		final byte[] PT					= RTCPUtils.longToBytes(RTCP_APP, 1);
		final byte[] ss					= RTCPUtils.longToBytes(ssrc, 4);
		// The four-byte ASCII name is written right after the SSRC and before appData.
		final byte[] appName			= "NPAW".getBytes();
		final int dataLen				= appName.length + appData.length;
		// The length is exact only when 8 plus dataLen is a multiple of four. This holds for both
		// request builders with a 4-byte or 16-byte address: an IPv4 retransmission request with
		// one entry has 16 data bytes, giving (4 + 4 + 16 + 2) / 4 - 1 = 5.
		final byte[] length				= RTCPUtils.longToBytes((FIXED_HEADER_SIZE + ss.length + dataLen + 2) / 4 - 1, 2);

		byte packet[] = new byte[1];
		packet[0]	= V_P_SC;
		packet		= RTCPUtils.append(packet, PT);
		packet		= RTCPUtils.append(packet, length);
		packet		= RTCPUtils.append(packet, ss);
		packet		= RTCPUtils.append(packet, appName);
		packet		= RTCPUtils.append(packet, appData);

		return packet;
	}

	public static byte[] buildNPAWRETReqPacket(long ssrc, InetAddress channelIp, int channelPort, List<NackFbElement> fbInformation) {
		// getAddress gives 4 bytes for IPv4 or 16 for IPv6, so the payload's layout shifts with
		// the address family.
		byte[] data	= channelIp.getAddress();
		data		= RTCPUtils.append(data, RTCPUtils.longToBytes(channelPort, 2));
		data		= RTCPUtils.append(data, RTCPUtils.longToBytes(0x0000, 2));	//	Separator

		for (int index = 0; index < fbInformation.size(); index++) {
			NackFbElement fbElement = fbInformation.get(index);
			final byte[] pid	= RTCPUtils.longToBytes(fbElement.getPid(), 2);
			final byte[] blp	= RTCPUtils.longToBytes(fbElement.getBlp(), 2);
			data = RTCPUtils.append(data, pid);
			data = RTCPUtils.append(data, blp);
		}
		return assembleRTCPAppPacket(ssrc, data);
	}

	public static byte[] buildNPAWFMAReqPacket(long ssrc, InetAddress channelIp, int channelPort, boolean start, int burstPercent){
		byte[] data	= channelIp.getAddress();
		data		= RTCPUtils.append(data, RTCPUtils.longToBytes(channelPort, 2));
		// The byte is 0x64 when start is true and 0x65 otherwise.
		data		= RTCPUtils.append(data, RTCPUtils.longToBytes(start ? 0x64 : 0x65, 1));
		// The percentage is sent in tens by integer division, so 75 becomes 7 and 100 becomes 10,
		// in one byte.
		data		= RTCPUtils.append(data, RTCPUtils.longToBytes(burstPercent / 10, 1));

		return assembleRTCPAppPacket(ssrc, data);
	}

	public static byte[] buildByePacket(long ssrc, String cname) {
		byte[] packet = new byte[0];
		// The receiver report comes first and the SDES section second, so a receiver sees the
		// report and CNAME before the BYE.
		packet = RTCPUtils.append(packet, assembleRTCPReceiverReportPacket(ssrc));
		packet = RTCPUtils.append(packet, assembleRTCPSourceDescriptionPacket(ssrc, cname));
		packet = RTCPUtils.append(packet, assembleRTCPByePacket(ssrc));
		return packet;
	}

	public static byte[] buildNackPacket(long ssrc, String cname, long ssrcSender, List<NackFbElement> fbInformation) {
		byte[] packet = new byte[0];
		packet = RTCPUtils.append(packet, assembleRTCPReceiverReportPacket(ssrc));
		packet = RTCPUtils.append(packet, assembleRTCPSourceDescriptionPacket(ssrc, cname));
		// This uses the same report and SDES prefix as buildByePacket, with the feedback section
		// in place of the BYE.
		packet = RTCPUtils.append(packet, assembleRTCPNackPacket(ssrc, ssrcSender, fbInformation));
		return packet;
	}
}

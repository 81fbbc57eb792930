/*
 * Builds playback requests for a channel (play a PlaybackNode, stop, search the recording list)
 * and decodes the replies. A search reply fills mRecordFileName, which putToList copies into a
 * caller's list. A play reply's int goes to echmcmd, which getBackCode returns.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.PlaybackNode;
import com.evdavel.zsight.net.data.RecordFileName;
import com.evdavel.zsight.net.data.TagFindFileType;

import java.util.List;

public class PlayBackDataPacket extends BaseDataPacket {

	public  RecordFileName mRecordFileName;
	/**
	 * Set to -2 by parse or release when no play reply was read; 0 on a new packet.
	 */
	public int echmcmd;

	public PlayBackDataPacket() {
		super(0);
	}

	public PlayBackDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}
	
	/**
	 * play video action.
	 * @param aChannel
	 * @param aNode
	 */
	public void play(int aChannel, PlaybackNode aNode) {
		if (null == aNode)
			return;
		// The cast keeps the low 8 bits, so channel 200 becomes -56 in the header.
		packagePacket(CMDConstants.CMD_PLAYBACK_PLAY, (byte) aChannel, aNode.toArray());
	}

	/**
	 * stop the current video playback.
	 */
	public void stop() {
		packagePacket(CMDConstants.CMD_PLAYBACK_STOP, (byte) 0, null);
	}

	public void searchPlaylist(int aChannel, int aType, TagFindFileType aTag) {
		if (null == aTag)
			return;
		// The payload is aType as converted by DataUtils.intToByte, followed by the tag's bytes.
		final byte[] bytes = DataUtils.build(DataUtils.intToByte(aType),
				aTag.toArray());
		packagePacket(CMDConstants.CMD_R_SEARCH_PLAYLIST, (byte) aChannel, bytes);
	}

	/**
	 * packaging a standard package according short, byte and aadditional array
	 * data.
	 * 
	 * @param cmd
	 *            CMD_ID of the packet.
	 * @param channel
	 * @param data
	 *            the additional data.
	 */
	private void packagePacket(short cmd, byte channel, byte[] data) {
		int dataSize = 0;
		// Search and play need non-null data because data.length is read. Stop carries no payload,
		// and any other command leaves the buffer untouched.
		switch (cmd) {
		case CMDConstants.CMD_R_SEARCH_PLAYLIST:// search play file list
			dataSize = data.length;
			break;
		case CMDConstants.CMD_PLAYBACK_PLAY:// play
			dataSize = data.length;
			break;
		case CMDConstants.CMD_PLAYBACK_STOP:// stop
			dataSize = 0;
			break;
		default:
			return;
		}
		reSetBuffer(12 + dataSize);
		setHeader(dataSize, channel, cmd);
		super.packagePacket();
		if (null != data)
			putContentData(data);
	}

	@Deprecated
	public void packagePacket(int aChannel, PlaybackNode aNode) {
		play(aChannel, aNode);
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		// Reads an int whatever the command, unlike parse.
		echmcmd = mBuff.getInt();
	}

	@Override
	public String toString() {
		String nHeadstr = super.toString();
		return nHeadstr + "Content: echmcmd=" + echmcmd;
	}

	@Override
	public void parse(Header aHead, byte[] aOtherData) {
		super.parse(aHead, aOtherData);
		// Reset first, so replies to other commands, or an empty playlist reply, leave echmcmd at
		// -2 and mRecordFileName null.
		echmcmd = -2;
		mRecordFileName = null;
		switch (getCmd()) {
		case CMDConstants.CMD_R_SEARCH_PLAYLIST:// play lsit
			if (aHead.length > 0) {
				mRecordFileName = new RecordFileName();
				mRecordFileName.parseData(mBuff);
			}
			break;
		case CMDConstants.CMD_PLAYBACK_PLAY:// In playing.
			echmcmd = getInt();
			break;
		}
	}

	public void putToList(List<RecordFileName.RecDirent> aList) {
		// Does nothing when no playlist was decoded.
		if (null != mRecordFileName) {
			mRecordFileName.putToList(aList);
		}
	}
	
	@Override
	public int getBackCode() {
		return echmcmd;
	}

	@Override
	public void release() {
		super.release();
		echmcmd = -2;
		mRecordFileName = null;
	}
	
}

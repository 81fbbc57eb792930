/*
 * Runs one TCP audio channel to a recorder. Connect only records the address. openAudio, on a
 * background thread, connects, sends an audio-on command, reads a 12-byte header and its body, and
 * starts playThread. It then reports the reply's back code through the callback. playThread reads
 * 16-byte frame headers and their bodies and feeds them to an AudioPlayer. closeAudio only pauses,
 * so the next openAudio resumes without reconnecting. ClearAudioAndTalk stops the loop and closes
 * the socket. sendTalk writes outgoing packets on the same socket.
 */
package com.evdavel.zsight.net.client;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.audiodata.AudioPlayer;
import com.evdavel.zsight.net.data.AudioFrameHeader;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.CMDNvrAudioOnDataPacket;
import com.evdavel.zsight.ui.view.TalkButton;
import com.evdavel.zsight.utils.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class NVRAudioManager {
	private TCPClient mTcpClient;
	private static NVRAudioManager mInstance;
	private String mIp;
	private int mPort;
	private AudioPlayer mAudioPlayer;
	/**
	 * When true, frames are still read from the socket but thrown away; openAudio clears it and
	 * answers 0 without reconnecting.
	 */
	private volatile boolean isPause = false;
	private byte[] nFrameData;
	/**
	 * Ends the play loop; openAudio sets it back to false right before a new loop starts.
	 */
	private volatile boolean isStop = false;
	private NVROPenAudioCallback callback;

	private NVRAudioManager() {

	}

	public static NVRAudioManager getInstance() {
		if (mInstance == null) {
			mInstance = new NVRAudioManager();
		}
		return mInstance;
	}
	private void playThread(){
		// Captures the current client, so the loop keeps reading its own socket even if openAudio
		// later replaces mTcpClient.
		final TCPClient client = mTcpClient;
		Thread mThread=new Thread("NVR PLAY sound ") {    
			public void run() {
				// Any earlier player is stopped and replaced, so each play thread gets a new
				// AudioPlayer.
				if (mAudioPlayer != null) {
					synchronized (mAudioPlayer) {
							mAudioPlayer.stop();
							mAudioPlayer = null;
							mAudioPlayer = new AudioPlayer(null);
					}
				} else {
					mAudioPlayer = new AudioPlayer(null);
				}
				byte[] audioFrameBytes = new byte[16];
				AudioFrameHeader audioFrameHeader = new AudioFrameHeader();
				while (!isStop) {
					try {
						// A short read of the 16-byte frame header means the stream has ended, so
						// the loop exits.
						if (StreamUtils.readByte(client.receive(), audioFrameBytes, 16) < 16) {
							break;
						}
						if (audioFrameBytes == null) {
							continue;
						}
						audioFrameHeader.parseHeader(audioFrameBytes);
						// A body is read only when the header gives a positive length. Frames are
						// dropped while paused or while TalkButton.isRealTalking is set.
						if (audioFrameHeader.m_nVFrameLen > 0) {
							nFrameData = StreamUtils.readByte(client.receive(), audioFrameHeader.m_nVFrameLen);
							if (!isPause && nFrameData != null&&!TalkButton.isRealTalking) {
								mAudioPlayer.AddDataPacket(nFrameData);
							}
						}
					} catch (Exception e) {
						// Any read or parse failure ends this thread for good; a new one starts
						// only through openAudio.
						e.printStackTrace();
						break;
					}
				}
			}
		};
		mThread.start();	
	}
	
	/**
	 * Sets only the pause flag, and only when a client exists; the socket and the play thread stay
	 * open.
	 */
	public void closeAudio() {
		if (mTcpClient != null) {
			isPause = true;
		}
	}

	public void ClearAudioAndTalk() {
		// Also clears pause, so a later openAudio takes the reconnect path and does not simply
		// resume.
		isStop = true;
		isPause = false;
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
		ZsightApp.mIsOpenDVRLiveTalk = false;
		if (mTcpClient != null) {
			mTcpClient.close();
		}
		mTcpClient = null;
	}

	/**
	 * Does nothing when there is no client; write errors are only printed and not reported back.
	 */
	public void sendTalk(BaseDataPacket aDataPacket) {
		if (null != mTcpClient) {
			OutputStream opStream;
			try {
				opStream = mTcpClient.getOutputStream();
				opStream.write(aDataPacket.toArrayByte());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes no network call; it only stores the address for openAudio and always returns true.
	 */
	public boolean Connect(String ip, int port) {
		mIp = ip;
		mPort = port;
		return true;
	}

	/**
	 * Callback codes: 0 when resuming from pause, -2 on any connect, read or parse failure, and
	 * otherwise the back code carried in the reply packet.
	 */
	public void openAudio(final NVROPenAudioCallback callback) {
		if (isPause) {
			isPause = false;
			// 打开声音
			callback.backcode(0);
		} else {
			// 打开声音
			new Thread() {
				public void run() {
					try {
						if (mTcpClient != null) {
							mTcpClient.close();
						}
						mTcpClient = new TCPClient();
						try {
							mTcpClient.connect(mIp, mPort);
						} catch (SocketException e) {
							callback.backcode(-2);
							e.printStackTrace();
							return;
						} catch (IOException e) {
							callback.backcode(-2);
							e.printStackTrace();
							return;
						}

						OutputStream opStream = mTcpClient.getOutputStream();
						CMDNvrAudioOnDataPacket paket = new CMDNvrAudioOnDataPacket();
						paket.packagePacket();
						opStream.write(paket.toArrayByte());

						byte[] nHeader = new byte[12];

						// parsePacket uses the 12-byte header to choose the packet type and the
						// body length read next.
						if (StreamUtils.readByte(mTcpClient.receive(), nHeader, nHeader.length) < 12) {
							mTcpClient.close();
							callback.backcode(-2);
							return;
						}
						BaseDataPacket nPacket = BaseDataPacket
								.parsePacket(nHeader);
						byte[] nData = new byte[nPacket.getDataLen()];
						int nReadLen = StreamUtils.readByte(
								mTcpClient.receive(), nData, nData.length);
						if (nReadLen < nPacket.getDataLen()) {
							mTcpClient.close();
							callback.backcode(-2);
							return;
						}
						nPacket.putContentData(nData);

						// If the reply is some other packet type, this cast throws, and the outer
						// catch reports -2.
						CMDNvrAudioOnDataPacket mPacket = (CMDNvrAudioOnDataPacket) nPacket;
						mPacket.parsePacket();

						// Reset before the thread starts; otherwise a flag left by
						// ClearAudioAndTalk would end the new loop at once.
						isStop = false;
						playThread();
						

						callback.backcode(mPacket.getBackCode());

					} catch (Exception e) {
						e.printStackTrace();
						callback.backcode(-2);
					}
				}
			}.start();
		}
	}

	/**
	 * Gets the result code of openAudio, called from the background thread.
	 */
	public interface NVROPenAudioCallback {
		public void backcode(int code);
	}

}

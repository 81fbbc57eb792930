/*
 * Test screen that connects to one fixed device over a NetEngine TCP link, asks it for recorded
 * files and plays one back. The engine calls onRunning, which sends a playlist search. Each reply
 * packet passed to handleRecData adds its file entries to mRecFileList until a packet without file
 * names arrives, which posts message 4 to mHandler. Message 4 sorts the list by start time and
 * fills the list view with file names. Tapping an entry or the play button starts that file in the
 * PlayBackVideoViewEx, and the back key closes the link and ends the whole process.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecordFileName;
import com.evdavel.zsight.net.data.RecordFileName.RecDirent;
import com.evdavel.zsight.net.data.TagFindFileType;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.PlayBackDataPacket;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.videodata.PlayBackImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestPlayBack extends Activity {
    private ListView mListView;
    public ArrayAdapter<String> mListAdapter;
    public NetEngine mTcpEngine;
    public PlayBackImpl mPlayBack;
    public List<RecDirent> mRecFileList;
    public TextView mInfo;
    public DeviceInfo mDevice;
    public Handler mHandler;
    public PlayBackVideoViewEx mPlayBackVideoView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Connection settings for the device are fixed here; its which value is used as the
        // channel for the search.
        mDevice = new DeviceInfo();
        mDevice.deviceID = "";
        mDevice.user = "admin";
        mDevice.password = "111111";
        mDevice.which = 0;
        mDevice.ipaddr = "192.168.10.151";
        mDevice.videoPort = 8000;

        this.setContentView(R.layout.activity_playbacktest);
        mRecFileList = new ArrayList<RecDirent>();
        mInfo = (TextView) findViewById(R.id.info);
        mListView = (ListView) findViewById(R.id.playlist);
        mListView.setBackgroundColor(Color.GRAY);
        mListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The bounds check skips taps whose position has no matching file entry, for
                // example after a new search has cleared the list.
                if (mRecFileList.size() > position) {
                    RecDirent nRecFile = mRecFileList.get(position);

                    mPlayBackVideoView.start(true, mDevice, nRecFile,
                            mHandler, 0L);
                }
            }
        });

        Button nPlayBackt = (Button) this.findViewById(R.id.playbackbt);
        nPlayBackt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // With no search results the tap does nothing. Otherwise the list is hidden and
                // the first entry is played, which is the earliest start time once message 4 has
                // sorted the list.
                if (mRecFileList.isEmpty()) {
                    return;
                }
                mListView.setVisibility(View.GONE);
                RecDirent nRecFile = mRecFileList.get(0);
                mPlayBackVideoView.start(true, mDevice, nRecFile,
                        mHandler, 0L);
            }
        });
        Button nPlayListBt = (Button) this.findViewById(R.id.playlistBt);
        nPlayListBt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clears the previous results and sends the same search request that onRunning
                // sends; the replies refill mRecFileList through handleRecData.
                mRecFileList.clear();
                TagFindFileType nFindFile = new TagFindFileType();
                nFindFile.setCurrChannel(mDevice.which);
                nFindFile.SetTime(13, 8, 26, 0, 0);

                PlayBackDataPacket nPlayListRequestPacket = new PlayBackDataPacket();
                nPlayListRequestPacket.searchPlaylist(mDevice.which, 0,
                        nFindFile);
                mTcpEngine.sendDataByThread(nPlayListRequestPacket,mDevice.ipaddr,mDevice.videoPort);
            }
        });
        // Message codes: 1 appends a separator and the bundle's msg text to mInfo and toasts the
        // whole log, 2 and 3 only toast the msg text, and 4 toasts it and rebuilds the list from
        // the sorted file entries.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    String nStr = mInfo.getText().toString();
                    nStr += "=========================>>\r\n "
                            + msg.getData().getString("msg") + "\r\n";
                    mInfo.setText(nStr);
                    Toast.makeText(TestPlayBack.this, nStr, Toast.LENGTH_SHORT)
                            .show();
                } else if (msg.what == 2) {
                    String nMsg = msg.getData().getString("msg");
                    Toast.makeText(TestPlayBack.this, nMsg, Toast.LENGTH_SHORT)
                            .show();
                } else if (msg.what == 3) {
                    String nMsg = msg.getData().getString("msg");
                    Toast.makeText(TestPlayBack.this, nMsg, Toast.LENGTH_SHORT)
                            .show();
                } else if (msg.what == 4) {
                    String nMsg = msg.getData().getString("msg");
                    Toast.makeText(TestPlayBack.this, nMsg, Toast.LENGTH_SHORT)
                            .show();
                    // The adapter is rebuilt from scratch so that its rows match mRecFileList
                    // index for index, which the item click handler relies on when it maps a
                    // position to a file.
                    mListAdapter.clear();
                    SortTaskArray();

                    for (int i = 0; i < mRecFileList.size(); ++i) {
                        RecDirent nRecFile = mRecFileList.get(i);
                        mListAdapter.add(new String(nRecFile.d_name));
                    }

                    mListAdapter.notifyDataSetChanged();
                }
            }
        };

        // mRecFileList and mHandler are created before the engine because the listener callbacks
        // use both.
        mTcpEngine = new NetEngine(new INetListener() {

            public int handleRecData(BaseClient aClient, BaseDataPacket aRecPacket) {
                // A null packet is ignored and reported back as 0; every other packet returns 1.
                if (aRecPacket == null) {
                    return 0;
                }
                PlayBackDataPacket nPacket = (PlayBackDataPacket) aRecPacket;

                // a packet without file names marks the end of the search
                if (nPacket != null && nPacket.mRecordFileName == null) {
                    Message msg = new Message();
                    msg.what = 4;
                    Bundle nBundle = new Bundle();
                    nBundle.putString("msg", "搜索文件完成!");
                    msg.setData(nBundle);
                    mHandler.sendMessage(msg);
                } else {
                    // Entries are added as packets arrive; sorting waits for the completion
                    // packet.
                    nPacket.putToList(mRecFileList);
                }
                return 1;
            }

            public void onRunning(BaseClient aClient) {
                mRecFileList.clear();
                TagFindFileType nFindFile = new TagFindFileType();
                nFindFile.setCurrChannel(mDevice.which);
                nFindFile.SetTime(13, 8, 26, 0, 0);

                PlayBackDataPacket nPlayListRequestPacket = new PlayBackDataPacket();
                nPlayListRequestPacket.searchPlaylist(mDevice.which, 0,
                        nFindFile);
                mTcpEngine.sendDataByThread(nPlayListRequestPacket, mDevice.ipaddr, mDevice.videoPort);
            }
        });
        // connect starts the link; the playlist search is sent from onRunning rather than here.
        mTcpEngine.connect(mDevice.ipaddr, mDevice.videoPort);

        mPlayBackVideoView = (PlayBackVideoViewEx) findViewById(R.id.playBackVideoView1);
    }

    /**
     * Sorts mRecFileList in place by ascending start_time while holding the list's lock; for
     * example, start times 300, 100, 200 become 100, 200, 300.
     */
    private void SortTaskArray() {
        synchronized (mRecFileList) {
            Collections.sort(mRecFileList,
                    new Comparator<RecordFileName.RecDirent>() {

                        public int compare(RecDirent lhs, RecDirent rhs) {
                            return lhs.start_time - rhs.start_time;
                        }
                    });
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is handled here; other keys go to the default
        // handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mTcpEngine != null) {
                mTcpEngine.close();
            }
            if (mPlayBack != null) {
                mPlayBack.Stop();
                mPlayBack = null;
            }
            // Killing the process ends the activity without going through finish, which is why the
            // engine and playback are stopped just before it.
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

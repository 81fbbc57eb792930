/*
 * Shows a help menu of four rows, and each tap asks the host activity to open the help detail
 * screen for the tapped row. onAttach requires the host to implement OnBaseListener. onCreateView
 * builds the rows through initView. onClick passes the clicked view's id to the host in a Bundle.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.activity.OnBaseListener;
import com.evdavel.zsight.ui.view.MoreItemView;

public class HelpFragment extends Fragment implements View.OnClickListener
{
	private View layout;
	private MoreItemView cameraConnection;
	private MoreItemView cameraAdd;
	private MoreItemView video;
	private MoreItemView playback;
	private OnBaseListener mCallBack;

	/**
	 * The host must implement OnBaseListener; otherwise attaching fails at once with a
	 * ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mCallBack = (OnBaseListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnBaseListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated layout is kept across view recreations, so later calls reuse it, and
		// initView binds the same rows again.
		if (layout == null)
		{
			layout = inflater.inflate(R.layout.help, null);
		}
		initView();
		return layout;
	}

	private void initView()
	{
		cameraConnection = (MoreItemView) layout.findViewById(R.id.help_camera_connection);
		cameraConnection.setText(R.string.help_camera_connection);
		cameraConnection.setSrc(R.drawable.go_one);
		cameraConnection.setOnClickListener(this);

		cameraAdd = (MoreItemView) layout.findViewById(R.id.help_camera_add);
		cameraAdd.setText(R.string.help_camera_add);
		cameraAdd.setSrc(R.drawable.go_one);
		cameraAdd.setOnClickListener(this);

		video = (MoreItemView) layout.findViewById(R.id.help_video);
		video.setText(R.string.help_video);
		video.setSrc(R.drawable.go_one);
		video.setOnClickListener(this);

		playback = (MoreItemView) layout.findViewById(R.id.help_playback);
		playback.setText(R.string.help_playback);
		playback.setSrc(R.drawable.go_one);
		playback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Bundle args = new Bundle();
		// The row's view id is the only thing that tells the detail screen which of the four
		// topics was tapped.
		args.putInt("id", v.getId());
		mCallBack.showDetailFragment(R.layout.helpdetail, (args));
	}

	@Override
	public void onDestroy()
	{
		// Clearing the cached layout makes a new fragment instance inflate a fresh view instead of
		// reusing a destroyed one.
		layout = null;
		super.onDestroy();
	}
}

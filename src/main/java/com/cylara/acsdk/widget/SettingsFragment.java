/*
 * Settings panel fragment that wires its buttons, test spinner and switches to player and
 * extension calls. onViewCreated binds the listeners, then seeds the audio and video switches from
 * the play tracks in PlayerConfig; toggling a switch writes the changed track bits back through
 * PlayerBase. The fragment's own state is the frame aspect cycle position and the admin transfer
 * flag, and it reaches the player view only through the PlayerFragment given to setPlayerFragment.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerBase;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.utils.RandomUtils;
import com.cylara.utils.TaskExecutor;
import com.galravex.telribex.R;

import org.json.JSONObject;


public final class SettingsFragment extends Fragment
{
	private PlayerFragment playerFragment;
	private boolean transferAdmin;
	/**
	 * Position in the aspect cycle; starting at 1 makes the first click request aspect 2.
	 */
	private int frameAspectIndex=1;
	/**
	 * Each click advances the index and passes 2, 3 or 4 as the aspect; the click that reaches 5
	 * sends the fixed pair 804, 414 instead and resets to 0, so the next click passes 1. From the
	 * start the sequence runs 2, 3, 4, fixed, 1, 2, 3, 4, fixed.
	 */
	private void onFrameAspectClick(View view)
	{
		int aspect= ++frameAspectIndex;
		if (aspect > 4) {
			ExtendHandler.setFrameAspect(804, 414);
			frameAspectIndex=0;
		} else {
			ExtendHandler.setFrameAspect(aspect, null);
		}

	}

	private void hideSettings(View view)
	{
		// Hides rather than removes, so the view and its switch states remain for the next show.
		getFragmentManager().beginTransaction().hide(this).commit();
	}

	private static void onMultiTaskClick(View view)
	{
		AcsInputEx.sendKeyCode(KeyEvent.KEYCODE_APP_SWITCH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// 把布局文件装载到Fragment中
		return inflater.inflate(R.layout.fragment_settings,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Listeners are bound first, so a setChecked below that changes a switch's state fires
		// setAudioFlag or setVideoFlag, which writes the same track bits back through PlayerBase.
		bindListeners(view);
		// Keeps this instance across configuration changes, so the aspect index and transfer flag
		// survive a rotation.
		setRetainInstance(true);
		int tracks= PlayerConfig.getPlayTracks();
		((Switch)view.findViewById(R.id.swAudio)).setChecked(AcsCore.isAudioEnabled(tracks));
		((Switch)view.findViewById(R.id.swVideo)).setChecked(AcsCore.isVideoEnabled(tracks));
	}

	private static void setVideoFlag(CompoundButton button, boolean checked)
	{
		int tracks= PlayerConfig.getPlayTracks();
		if (checked) {
			PlayerBase.getInstance().setPlayTracks(tracks | AcsCore.VIDEO);
		} else {
			// This clears only the video bit and keeps every other flag.
			PlayerBase.getInstance().setPlayTracks(tracks & ~AcsCore.VIDEO);
		}
	}

	private static void onCodecToggled(CompoundButton button, boolean checked)
	{
	}

	private void onTestClick(View view)
	{
		// Until setPlayerFragment has been called, the test button does nothing.
		if (null != this.playerFragment)
		{
			this.playerFragment.triggerSoftInput();
		}

	}
	// 修改管理员转移开关
	private void toggleTransferAdmin(Context context)
	{
		// Only the room admin may flip the flag; since it starts false, the first toggle requests
		// transfer on and each later one inverts the previous request.
		if (PlayerBase.getInstance().getSlot().admin) {
			this.transferAdmin = !this.transferAdmin;
			PlayerBase.getInstance().roomTransferAdmin(this.transferAdmin);
			Toast.makeText(context.getApplicationContext(), new StringBuilder("mTransferAdmin=").append(this.transferAdmin).toString(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context.getApplicationContext(), "你不是管理员，无权限修改!", Toast.LENGTH_SHORT).show();
		}
	}
	private static void setAudioFlag(CompoundButton button, boolean checked)
	{
		int tracks= PlayerConfig.getPlayTracks();
		if (checked) {
			PlayerBase.getInstance().setPlayTracks(tracks | AcsCore.AUDIO);
		} else {
			// This clears only the audio bit.
			PlayerBase.getInstance().setPlayTracks(tracks & ~AcsCore.AUDIO);
		}
	}

	private void bindListeners(View view)
	{
		view.findViewById(R.id.btnTest).setOnClickListener(this::onTestClick);
		view.findViewById(R.id.btnFrameAspect).setOnClickListener(this::onFrameAspectClick);
		view.findViewById(R.id.btnMultiTask).setOnClickListener(SettingsFragment::onMultiTaskClick);
		((Spinner)view.findViewById(R.id.spinnerTest)).setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
						// Index 0 matches no branch, so selecting the first entry triggers
						// nothing.
						if (index == 1) {
							toggleTransferAdmin(view.getContext());
						} else if (index == 2) {
							ExtendHandler.sendIntArray(new int[]{0, 1});
						} else if (index == 3) {
							ExtendHandler.sendIntArray(new int[]{0});
						} else if (index == 4) {
							PlayerBase.getInstance().applyStreams(new int[]{0, 1});
						} else if (index == 5) {
							sendClipboardText();
						} else if (index == 6) {
							ExtendHandler.sendToCloudApp(new StringBuilder("!efgh自定义消息测试").append(RandomUtils.randomString(5)).toString());
						} else if (index == 7) {
							// Runs through TaskExecutor instead of on the listener's thread;
							// runLibraryTest passes the JSON text as the third argument to
							// submitFile along with the fixed local path.
							TaskExecutor.getInstance().execute(() -> runLibraryTest("{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}"));
						} else if (index == 8) {
							try {
								PlayerBase.getInstance().sendMessage(new JSONObject("{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}"));
							} catch (Exception e) {
							}
						}
					}

					public void onNothingSelected(AdapterView<?> adapterView)
					{
					}

					private static void runLibraryTest(String filename){
						PlayerBase.getInstance().submitFile(2, "/sdcard/Download/libapptest.so",filename, 100);
					}
				}
		);
		view.findViewById(R.id.layout_settings_panel).setOnClickListener(this::hideSettings);
		((Switch)view.findViewById(R.id.swCodec)).setOnCheckedChangeListener(SettingsFragment::onCodecToggled);
		((Switch)view.findViewById(R.id.swAudio)).setOnCheckedChangeListener(SettingsFragment::setAudioFlag);
		((Switch)view.findViewById(R.id.swVideo)).setOnCheckedChangeListener(SettingsFragment::setVideoFlag);

	}

	public void setPlayerFragment(PlayerFragment playerFragment)
	{
		this.playerFragment=playerFragment;
	}

	/**
	 * Builds a single-part clipboard change message, part 1/1, whose text gets a random
	 * five-character suffix so consecutive sends differ, and hands it to
	 * ExtendHandler.sendExtraMessage.
	 */
	private void sendClipboardText() {
		try {
			JSONObject message = new JSONObject();
			message.put("type", "onRemoteClipChanged");
			message.put("part", "1/1");
			message.put("message", "!efgh剪切板测试文本" + RandomUtils.randomString(5));
			ExtendHandler.sendExtraMessage(message);
		} catch (Exception unused) {
		}
	}
}

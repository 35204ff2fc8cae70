/*
 * Plays MIDI or WAV resources through the MIDP media API, keeping at most one tracked player
 * active. Each instance realizes and prefetches its own Player at construction. loop(), play() and
 * playOnce() go through prepare(), which stops the previously tracked player before starting this
 * one. The static fields record the player now sounding, the instance that last asked to play, and
 * whether it loops. A volume of zero or less disables all playback.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 音频播放器类，用于播放游戏音频
public class SoundPlayer
{
	// 当前播放器
	private Player player;

	// 当前正在播放的播放器
	private static Player currentPlayer;

	// 当前播放器是否循环播放
	public static boolean looping = false;

	// 音量
	static int volume = 30;

	// 当前播放器
	public static SoundPlayer current;

	// 创建新的播放器
	public SoundPlayer(String filename)
	{
		try
		{
			// Loads the resource "/" + filename + ".mid"; if it is missing or cannot be prepared,
			// player stays null and every play call does nothing.
			this.player = Manager.createPlayer(new DataInputStream(""
					.getClass().getResourceAsStream(
							new StringBuffer().append("/").append(filename)
									.append(".mid").toString())),
					"audio/midi");
			(this.player).realize();
			(this.player).prefetch();
			VolumeControl vc = (VolumeControl) (this.player)
					.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(30);
		}
		catch (Exception err)
		{
			this.player = null;
		}
	}

	// 创建新的播放器（重载）
	public SoundPlayer(int soundEffectID)
	{
		try
		{
			DataInputStream din = new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/a")
							.append(soundEffectID).toString()));
			// IDs below 100 are decoded as MIDI and the rest as WAV, both from the resource "/a" +
			// id.
			if (soundEffectID < 100)
				this.player = Manager.createPlayer(din, "audio/midi");
			else
				this.player = Manager.createPlayer(din, "audio/x-wav");
			(this.player).realize();
			(this.player).prefetch();
			VolumeControl vc = (VolumeControl) (this.player)
					.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(30);
		}
		catch (Exception err)
		{
			this.player = null;
		}
	}

	// 停止播放所有音频
	public static void stopAll()
	{
		// Only the one tracked player is stopped; players started elsewhere are not known to this
		// class.
		if (currentPlayer == null)
			return;
		try
		{
			currentPlayer.stop();
		}
		catch (Exception e)
		{
		}
		currentPlayer = null;
	}

	// 准备播放
	private boolean prepare()
	{
		// Returning false here lets callers skip playback when loading failed or sound is off.
		if (this.player == null)
			return false;
		if (volume <= 0)
			return false;
		stopAll();
		return true;
	}

	// 循环播放
	public void loop()
	{
		if (volume == 0)
			return;
		if (!prepare())
			return;
		try
		{
			looping = true;
			current = this;
			// A loop count of 10000 repeats the track many times rather than asking for endless
			// looping.
			this.player.setLoopCount(10000);
			this.player.start();
			currentPlayer = this.player;
		}
		catch (Exception err)
		{

		}
	}

	// 播放，若已有播放器正在播放则不打断
	public void play()
	{
		if (volume == 0)
			return;
		looping = false;
		current = this;
		// 400 is the media API's STARTED state, so a sound already playing is not interrupted;
		// this instance is still recorded as current.
		if ((currentPlayer != null) && (currentPlayer.getState() == 400))
			return;
		playOnce();
	}

	// 播放一次
	public void playOnce()
	{
		if (volume == 0)
			return;
		if (!prepare())
			return;
		try
		{
			this.player.setLoopCount(1);
			this.player.start();
			currentPlayer = this.player;
			looping = false;
			current = this;
		}
		catch (Exception err)
		{

		}
	}
}

/*
 * Keeps one lazily created SoundPool that holds a single click sound loaded from a fixed file
 * path. initSound must run before playSound, because playSound uses the pool without a null check.
 * Loading finishes asynchronously, and the listener only logs it. playSound plays whichever sample
 * id load returned, at full volume and without looping.
 */
package app.emv2;

import android.media.AudioManager;
import android.media.SoundPool;

import app.log.Logger;

public class KeySoundPlayer {
	/**
	 * Stays null until initSound runs.
	 */
	private SoundPool soundPool=null;
	/**
	 * Holds the sample id returned by load. It is 0 before initSound runs.
	 */
	private int soundId=0;
	private static KeySoundPlayer mKeySoundPlayer;
	private KeySoundPlayer(){
		
	}
	public static KeySoundPlayer getInstance(){
		if(mKeySoundPlayer==null){
			mKeySoundPlayer = new KeySoundPlayer();
		}
		return mKeySoundPlayer;
	}
	/**
	 * Holds the stream id from the most recent play call. It is 0 if that play failed.
	 */
	int streamId;
	public void initSound(){
		
		// Allows at most one stream at a time on the system audio stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);  
		
		// Loading is asynchronous: the id is returned at once, even though the sample may not be
		// ready to play yet.
		soundId = 
		        soundPool.load("/sdcard/tormerix/radio/click.wav", /*soundpor传入音频文件的方式有两种：
		                                                            * 1.从resources中加载 soundPool.load(Context, int, int)
		                                                            * 2.从文件系统中加载 soundPool.load(String path, int priority)*/
		                        2000
		                        );
		Logger.logError(KeySoundPlayer.class, "载入密码键盘音频  id = "+soundId);
		
		// The listener is registered after load has been called, and it only logs. playSound does
		// not wait for this callback.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {//以监听的方式，查看音频文件是否加载完成，

		    @Override
		    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {//只有在加载完成回调之后再调用play方法，才能播放音频
		    	Logger.logError(getClass(), "载入密码键盘音频完成!");
			}
		});
		
		
		 
	}
	public void playSound(){
		Logger.logError(KeySoundPlayer.class, "播放音频  id = "+soundId);
		 // Calls play with full left and right volume, priority 2000, no looping and normal rate.
		 streamId=soundPool.play(soundId, 1, 1, 2000, 0, 1.0f);
		 /*
		           *方法参数说明：
		           * 第一个参数为 自定义id，为load的时候返回值
		           * 第二第三个参数为左右声道，取值范围为 0.0-1.0
		           * 第四个参数为优先级
		           * 第五个参数为自动循环，0为不循环，-1为一直循环
		           * 第六个参数为速率，速率最低0.5最高为2，1代表正常速度
		           * */
		 Logger.logError(KeySoundPlayer.class, "播放音频  ret = "+streamId);
		
	}
}

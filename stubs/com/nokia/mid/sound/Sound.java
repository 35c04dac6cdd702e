// Stand-in for the phone's Nokia sound API: the speaker is a device, so this keeps the values
// and plays nothing.
package com.nokia.mid.sound;

public class Sound
{

	int freq;
	long duration;
	int gain;

	public Sound(int freq, long duration)
	{
		this.freq = freq;
		this.duration = duration;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	/**
	 * Nokia's Sound plays the tone; this play does nothing.
	 */
	public void play(int loops)
	{
	}
}

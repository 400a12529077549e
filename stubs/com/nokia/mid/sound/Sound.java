package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API Sound, which no registry serves. It stands for the
 * phone's speaker: no audio, it keeps the tone data it was given and prints one line, the data in
 * hex, when it plays, so a run shows which sound played.
 */
public class Sound {
	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		StringBuffer line = new StringBuffer("Sound.play ");
		for (int i = 0; i < data.length; i++)
			line.append(Integer.toHexString((data[i] >> 4) & 15)).append(Integer.toHexString(data[i] & 15));
		System.out.println(line);
	}
}

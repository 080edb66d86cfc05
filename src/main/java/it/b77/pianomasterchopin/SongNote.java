/*
 * Holds one note of a song: its time, channel and MIDI note number are fixed at construction, and
 * a pressed flag starts false and is the only value that can change.
 */
package it.b77.pianomasterchopin;

public class SongNote {

	private long time;
	private int channel;
	private int midiNumber;
	private boolean pressed;
	
	public SongNote(long time, int channel, int midiNumber){
		this.time = time;
		this.channel = channel;
		this.midiNumber = midiNumber;
		this.pressed = false;
	}
	
	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public long getTime() {
		return time;
	}

	public int getChannel() {
		return channel;
	}
	
	public int getMidiNumber() {
		return midiNumber;
	}
}

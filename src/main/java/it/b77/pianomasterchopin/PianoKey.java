package it.b77.pianomasterchopin;

public class PianoKey {
  /** The color of a white piano key. */
  public static final int KEY_WHITE = 0;
  /** The color of a black piano key. */
  public static final int KEY_BLACK = 1;
  /**
   * Not checked: any int is stored as given, not just KEY_WHITE or KEY_BLACK.
   */
  private int color;
  private String name;
  private float xOffset;
  private boolean pressed;
  private int midiNumber;
  /**
   * Starts at 0 and setPressed never changes it, so it matches a touch only while callers keep it
   * in step with the pressed flag.
   */
  private int pointerId;
  
  /**
   * Create a new piano key.
   * @param color one of KEY_WHITE or KEY_BLACK
   * @param midiNumber the midi note number of the key
   * @param name the name of the key
   * @param xOffset the offest within the piano of the key.
   */
  public PianoKey(int color, int midiNumber, String name, float xOffset) {
    this.color = color;
    this.midiNumber = midiNumber;
    this.name = name;
    this.xOffset = xOffset;
    this.pressed = false;
  }
  
  /**
   * Get the color of this key, one of KEY_WHITE or KEY_BLACK.
   */
  public int getColor() {
    return this.color;
  }

  /**
   * Get the midi note number of this key.
   */
  public int getMidiNumber() {
    return this.midiNumber;
  }
  
  /**
   * Get the name of this piano key.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the offset for this key within the piano.
   */
  public float getxOffset() {
    return this.xOffset;
  }

  public boolean isPressed() {
    return pressed;
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public void setPointerId(int pointerId) {
    this.pointerId = pointerId;
  }

  public int getPointerId() {
    return pointerId;
  }
}

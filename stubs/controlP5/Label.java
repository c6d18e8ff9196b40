// Stands in for ControlP5's Label: a caption, upper-cased when asked.
package controlP5;

public class Label {

  String text = "";
  /**
   * Starts false; ControlP5 upper-cases captions by default.
   */
  boolean upperCase;

  public void toUpperCase(boolean theFlag) {
    upperCase = theFlag;
  }

  public void set(String theText) {
    text = theText;
  }

  public String toString() {
    return upperCase ? text.toUpperCase() : text;
  }
}

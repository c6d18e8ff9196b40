// Stands in for ControlP5's Controller: what every replacement control shares.
package controlP5;

import java.util.Locale;

import processing.core.PApplet;

public class Controller {

  String name;
  int x, y, w, h;
  int colorBackground = 0xff003652;
  int colorForeground = 0xff00698c;
  float value, min = -Float.MAX_VALUE, max = Float.MAX_VALUE;
  int decimalPrecision = 2;

  public void setColorBackground(int theColor) {
    colorBackground = theColor;
  }

  // the value is kept within min and max
  public void setValue(float theValue) {
    // Unlike ControlP5's, this setValue calls no sketch method named after the control.
    value = PApplet.constrain(theValue, min, max);
  }

  public float value() {
    return value;
  }

  public void setDecimalPrecision(int thePrecision) {
    decimalPrecision = thePrecision;
  }

  String valueLabel() {
    return String.format(Locale.ROOT, "%." + decimalPrecision + "f", value);
  }

  void draw(PApplet p) {
  }

  void press(ControlP5 cp5, int mx, int my) {
  }
}

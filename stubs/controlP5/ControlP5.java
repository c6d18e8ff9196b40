// Stands in for the ControlP5 library, which no registry here serves: own code, written from
// the sketch's calls. It draws the controllers after the sketch's draw() and takes the mouse on
// the sketch's animation thread.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {

  PApplet papplet;
  PFont font;
  ArrayList<Controller> controllers = new ArrayList<Controller>();
  Numberbox dragged;  // the number box being dragged, if any
  int lastX, lastY;

  public ControlP5(PApplet theApplet) {
    papplet = theApplet;
    // Only draw and mouse events are registered; ControlP5 also registers key events, which its
    // text fields and shortcuts use.
    papplet.registerMethod("draw", this);
    papplet.registerMethod("mouseEvent", this);
  }

  public void setControlFont(PFont theFont) {
    font = theFont;
  }

  public ListBox addListBox(String theName, int theX, int theY, int theW, int theH) {
    return add(new ListBox(), theName, 0, theX, theY, theW, theH);
  }

  public Textlabel addTextlabel(String theName, String theText, int theX, int theY) {
    Textlabel l = add(new Textlabel(), theName, 0, theX, theY, 0, 0);
    l.setValue(theText);
    return l;
  }

  public Button addButton(String theName, float theValue, int theX, int theY, int theW, int theH) {
    return add(new Button(), theName, theValue, theX, theY, theW, theH);
  }

  public Toggle addToggle(String theName, boolean theState, int theX, int theY, int theW, int theH) {
    return add(new Toggle(), theName, theState ? 1 : 0, theX, theY, theW, theH);
  }

  public Slider addSlider(String theName, float theMin, float theMax, float theValue, int theX, int theY, int theW, int theH) {
    Slider s = add(new Slider(), theName, 0, theX, theY, theW, theH);
    s.min = theMin;
    s.max = theMax;
    s.setValue(theValue);
    return s;
  }

  public Numberbox addNumberbox(String theName, float theValue, int theX, int theY, int theW, int theH) {
    return add(new Numberbox(), theName, theValue, theX, theY, theW, theH);
  }

  <C extends Controller> C add(C c, String theName, float theValue, int theX, int theY, int theW, int theH) {
    c.name = theName;
    c.value = theValue;
    c.x = theX;
    c.y = theY;
    c.w = theW;
    c.h = theH;
    controllers.add(c);
    return c;
  }

  // draws every controller in the control font: called by the sketch within its draw(), and
  // again after it, so the controls lie on top of what the sketch draws later
  public void draw() {
    papplet.pushStyle();
    if (font != null) papplet.textFont(font);
    papplet.noStroke();
    for (Controller c : controllers) {
      c.draw(papplet);
    }
    papplet.popStyle();
  }

  public void mouseEvent(MouseEvent theEvent) {
    int mx = theEvent.getX(), my = theEvent.getY();
    if (theEvent.getAction() == MouseEvent.PRESS) {
      for (Controller c : controllers) {
        if (mx >= c.x && mx < c.x + c.w && my >= c.y && my < c.y + c.h) {
          c.press(this, mx, my);
        }
      }
      lastX = mx;
      lastY = my;
    } else if (theEvent.getAction() == MouseEvent.DRAG && dragged != null) {
      dragged.drag(mx - lastX, lastY - my);
      lastX = mx;
      lastY = my;
    } else if (theEvent.getAction() == MouseEvent.RELEASE) {
      dragged = null;
    }
  }

  // calls the sketch's public method of that name, if it has one; what it throws is printed
  void invoke(String theMethod, Class<?> theType, Object theArg) {
    try {
      papplet.getClass().getMethod(theMethod, theType).invoke(papplet, theArg);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
}

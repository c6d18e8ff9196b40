/*
 * Drives the sketch end to end: starts the esc_standin.py script with python3 on the LINK device,
 * launches the sketch, then acts only by posting mouse events at fixed offsets from the sketch's
 * layout fields and checks sketch fields and control colours and texts through Inspect. Shared
 * static state is the one sketch, the current script process and escLines, which a daemon thread
 * fills and which is read and written only under its own lock. Every action ends by polling
 * frameCount, so events queued on the animation thread have been handled before anything is
 * asserted. connect() restarts the script at a chosen firmware version and picks its port. After
 * each test STOP and Close Comm are clicked, so the next test starts with live data off and no
 * port open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import controlP5.Controller;
import controlP5.Inspect;
import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * Runs the sketch under the display against the ESC stand-in, and uses it as a person does:
 * mouse events posted at the controls' places, handled on the sketch's animation thread.
 */
public class UltraESC_Config_1_1Test {

  /**
   * The device path given to the script; the port tests expect it listed as "ttyUSB9".
   */
  static final String LINK = "/dev/ttyUSB9";
  static UltraESC_Config_1_1 sketch;
  static Process esc;
  /**
   * Every line the script prints after its banner, appended by the reader thread and cleared on
   * each restart, so escSaid only sees the current process.
   */
  static List<String> escLines = new ArrayList<String>();

  @BeforeClass
  public static void startSketch() throws Exception {
    // 11 is the firmware version these tests treat as matching; connect(10) produces the mismatch.
    startEsc(11);
    sketch = new UltraESC_Config_1_1();
    // --sketch-path makes Processing resolve the sketch's relative file paths against
    // src/main/java.
    PApplet.runSketch(new String[] { "--sketch-path=" + new File("src/main/java").getAbsolutePath(), "UltraESC_Config_1_1" }, sketch);
    // Two frames in, setup() has run and the controls the tests click exist.
    until(() -> sketch.frameCount > 2);
  }

  @AfterClass
  public static void endEsc() {
    // Only the last process is left; connect() destroys each earlier one.
    esc.destroy();
  }

  @After
  public void closeComm() throws Exception {
    // STOP goes first so live data is off before the port is closed.
    click(sketch.xGraph + 238, sketch.yGraph - 30);  // STOP
    // Close Comm is the last item: with two serial ports the list is [p1, p2, Close Comm], index
    // 2, top 65 + 30 = 95, and click adds 5 to land at 100.
    click(5, 65 + 15 * (Inspect.items(sketch.commListbox).size() - 1));  // Close Comm, the last item
  }

  // ---- the jobs ----

  @Test
  public void startOpensTheWindowWithImagesAndControls() throws Exception {
    assertEquals(800, sketch.width);
    assertEquals(520, sketch.height);
    assertTrue(sketch.frame.isVisible());
    for (PImage image : new PImage[] { sketch.bgimg, sketch.Graph_bgimg, sketch.logo, sketch.setbg, sketch.flydulogo }) {
      assertTrue(image != null && image.width > 0);
    }
    assertTrue(sketch.I8N != null && sketch.g_graph != null);
    int frames = sketch.frameCount;
    until(() -> sketch.frameCount > frames + 5);  // draw() goes on
  }

  @Test
  public void portListShowsShortenedSerialPortsThenCloseComm() {
    List<String> expected = new ArrayList<String>();
    for (String port : Serial.list()) {
      // The expectation uses the sketch's own shortening, so this checks the order and the closing
      // item, not the shortening itself.
      expected.add(sketch.shortifyPortName(port, 13));
    }
    expected.add("Close Comm");
    assertEquals(expected, Inspect.items(sketch.commListbox));
    assertTrue(expected.contains("ttyUSB9"));
    // The Close Comm item carries the number of ports as its value; with 3 ports it is 3.
    assertEquals(Serial.list().length, (int) Inspect.itemValues(sketch.commListbox).get(expected.size() - 1));
  }

  @Test
  public void connectShowsThePortAndLoadsTheEscSettings() throws Exception {
    connect(11);
    assertEquals("COM = ttyUSB9", Inspect.text(sketch.txtlblWhichcom));
    assertColour(sketch.green_, sketch.buttonSTART, sketch.buttonSTOP, sketch.buttonREAD, sketch.buttonWRITE);
    assertEquals(1050, sketch.MinCommand.value(), 0);
    assertEquals(12, sketch.mPoleC.value(), 0);
    assertEquals(9.6, sketch.CUTVSlider.value(), 0.01);
    assertEquals(4.5, sketch.P8N.value(), 0.01);
    assertColour(sketch.green_, sketch.buttonCCW, sketch.buttonAFWOFF, sketch.buttonPWM_1KHZ, sketch.buttonPWM_16KHZ, sketch.button7DEG, sketch.CLmodeB);
    assertColour(sketch.red_, sketch.buttonCW, sketch.buttonPWM_32KHZ, sketch.button15DEG);
    Serial first = sketch.g_serial;
    pickEscPort();  // picked again: the first port is closed, not left open beside the new one
    assertFalse(first.port.isOpened());
    assertTrue(sketch.g_serial.port.isOpened());
  }

  @Test
  public void firmwareMismatchClosesThePortUntilTheVersionsMatch() throws Exception {
    connect(10);
    assertEquals("Comm Closed", Inspect.text(sketch.txtlblWhichcom));
    // TestFW keeps the version the ESC reported, here the refused 10.
    assertEquals(1, sketch.mismatch);  // draw() shows the mismatch line
    assertEquals(10, sketch.TestFW);
    assertFalse(sketch.g_serial.port.isOpened());
    assertColour(sketch.red_, sketch.buttonSTART, sketch.buttonSTOP, sketch.buttonREAD, sketch.buttonWRITE);
    // A later match clears mismatch and opens the port again.
    connect(11);
    assertEquals(0, sketch.mismatch);
    assertEquals("COM = ttyUSB9", Inspect.text(sketch.txtlblWhichcom));
  }

  @Test
  public void closeCommClosesThePort() throws Exception {
    connect(11);
    closeComm();
    assertEquals("Comm Closed", Inspect.text(sketch.txtlblWhichcom));
    assertFalse(sketch.g_serial.port.isOpened());
    assertColour(sketch.red_, sketch.buttonSTART, sketch.buttonSTOP, sketch.buttonREAD, sketch.buttonWRITE);
    // Called directly, so an exception thrown on the closed port would fail the test.
    sketch.READ_SETTINGS(0);  // what READ and WRITE call: refused, not written to the closed port
    sketch.WRITE_SETTINGS(0);
  }

  @Test
  public void readSettingsReplacesWhatWasEdited() throws Exception {
    connect(11);
    // CW and a 100 pixel drag make the local settings differ from the ESC's CCW and 1050, so the
    // READ below has something to undo.
    click(sketch.xParam + 100, sketch.yParam + 41);  // CW
    drag(sketch.xParam + 100, sketch.yParam - 5, 100);  // Min Command
    click(sketch.xParam - 55, sketch.yParam + 220);  // READ_SETTINGS
    assertEquals(1, sketch.SpinDirection);
    assertColour(sketch.green_, sketch.buttonCCW);
    assertEquals(1050, sketch.MinCommand.value(), 0);
  }

  @Test
  public void selectorsAndNumberBoxesEditTheSettings() throws Exception {
    // No connect: the selectors edit sketch fields with no port open. CW sets SpinDirection 0, CCW
    // sets 1.
    click(sketch.xParam + 100, sketch.yParam + 41);  // CW
    assertEquals(0, sketch.SpinDirection);
    click(sketch.xParam + 200, sketch.yParam + 41);  // CCW
    assertEquals(1, sketch.SpinDirection);
    assertColour(sketch.green_, sketch.buttonCCW);
    assertColour(sketch.red_, sketch.buttonCW);
    click(sketch.xParam + 148, sketch.yParam + 111);  // F8KHZ
    assertEquals(1, sketch.PWMOut);
    assertColour(sketch.green_, sketch.buttonPWM_8KHZ);
    assertColour(sketch.red_, sketch.buttonPWM_16KHZ, sketch.buttonPWM_32KHZ);
    click(sketch.xParam + 400, sketch.yParam + 146);  // T22_DEG
    assertEquals(3, sketch.Timing);
    assertColour(sketch.green_, sketch.button22DEG);
    assertColour(sketch.red_, sketch.button7DEG, sketch.button15DEG);
    // The drag overshoots, so the value is held at the number box's maximum of 42 wherever it
    // began.
    drag(sketch.xGraph - 7, sketch.yGraph - 60, 300);  // M. Pole count, at most 42
    assertEquals(42, sketch.mPoleC.value(), 0);
    float p = sketch.P8N.value();
    // 20 pixels at 0.1 each adds 2 to whatever P8N held.
    drag(509, 500, 20);  // CL_P, 0.1 a pixel
    assertEquals(p + 2, sketch.P8N.value(), 0.01);
  }

  @Test
  public void writtenSettingsComeBackAfterReconnecting() throws Exception {
    connect(11);
    click(sketch.xParam + 100, sketch.yParam + 41);  // CW
    click(sketch.xParam + 500, sketch.yParam + 146);  // T30_DEG
    click(419, 500);  // CL_CALIB
    drag(sketch.xParam + 250, sketch.yParam + 175, 55);  // Slow At voltage, 10.5 + 5.5
    // One unit a pixel: 12 poles minus 2 is the 10 checked after reconnecting.
    drag(sketch.xGraph - 7, sketch.yGraph - 60, -2);  // M. Pole count
    click(sketch.xParam + 497, sketch.yParam + 220);  // WRITE_SETTINGS
    // WRITE_SETTINGS clears the calibration flag that CL_CALIB set.
    assertEquals(0, sketch.CalibCL);
    assertColour(sketch.red_, sketch.CalibCLB);
    // The write reaches the ESC asynchronously; its "stored" line shows it is done before the port
    // is closed.
    until(() -> escSaid("C -> stored") != null);
    closeComm();
    // The script is not restarted, so the values read back come from what it stored; the unchanged
    // 1050 shows untouched settings survive.
    pickEscPort();
    assertEquals(0, sketch.SpinDirection);
    assertEquals(4, sketch.Timing);
    assertColour(sketch.green_, sketch.buttonCW, sketch.button30DEG);
    assertEquals(16.0, sketch.SLOWVSlider.value(), 0.01);
    assertEquals(10, sketch.mPoleC.value(), 0);
    assertEquals(1050, sketch.MinCommand.value(), 0);
  }

  @Test
  public void liveDataFillsSlidersAndTracesUntilStop() throws Exception {
    connect(11);
    click(sketch.xGraph + 110, sketch.yGraph - 30);  // START_LIVE_DATA
    assertColour(sketch.red_, sketch.buttonREAD, sketch.buttonWRITE);
    // Wait until the PWM trace holds at least five samples.
    until(() -> sketch.PWM.getCurSize() >= 5);
    click(sketch.xGraph + 238, sketch.yGraph - 30);  // STOP
    assertColour(sketch.green_, sketch.buttonREAD, sketch.buttonWRITE);
    int frames = sketch.frameCount;
    until(() -> sketch.frameCount > frames + 5);  // the last reply lands
    // Split on spaces the fields are A, ->, pwm, P, rpm, R, count, C, volt, V, curr, I, throttle,
    // T, temp, D, so P is index 3, R 5, V 9, I 11, T 13 and D 15.
    String[] f = escSaid("A -> ").split(" ");  // A -> pwm P rpm R count C volt V curr I throttle T temp D
    assertEquals(Integer.parseInt(f[3]), sketch.pwmF);
    assertEquals(sketch.pwmF, sketch.PWMSlider.value(), 0);
    assertEquals(sketch.pwmF, sketch.PWM.getVal(sketch.PWM.getCurSize() - 1), 0);
    float rpm = Float.parseFloat(f[5]);
    // The sketch computes rpmF itself, hence the 1% tolerance rather than an exact match.
    assertEquals(rpm, sketch.rpmF, rpm * 0.01);  // from the count and 12 poles
    assertEquals(sketch.rpmF, sketch.RPM.getVal(sketch.RPM.getCurSize() - 1), 0);
    // The ESC reports volts and current in tenths: a field of 111 shows as 11.1.
    assertEquals(Float.parseFloat(f[9]) / 10, sketch.VOLTSlider.value(), 0.001);
    assertEquals(Float.parseFloat(f[11]) / 10, sketch.CURRSlider.value(), 0.001);
    assertEquals(Float.parseFloat(f[13]), sketch.rcThrottle, 0);
    assertEquals(Float.parseFloat(f[15]), sketch.tempF, 0);
  }

  @Test
  public void graphToggleShowsAndHidesItsTrace() throws Exception {
    boolean shown = sketch.tempGraph;
    // Compared with the state before, so it holds whatever the previous test left.
    click(sketch.xGraph - 7, sketch.yGraph);  // TEMP
    assertEquals(!shown, sketch.tempGraph);
  }

  // ---- the rules they rest on ----

  @Test
  public void startNeedsAPortAndReadWriteWaitForStop() throws Exception {
    // Without a port START leaves graph_on at 0.
    click(sketch.xGraph + 110, sketch.yGraph - 30);  // START_LIVE_DATA, no port open
    assertEquals(0, sketch.graph_on);
    connect(11);
    click(sketch.xGraph + 110, sketch.yGraph - 30);
    assertEquals(1, sketch.graph_on);
    // While live data runs, WRITE and READ are ignored: a READ would bring back CCW (1) and a
    // WRITE would make the ESC print a "C -> " line.
    click(sketch.xParam + 100, sketch.yParam + 41);  // CW, the ESC has CCW
    click(sketch.xParam + 497, sketch.yParam + 220);  // WRITE_SETTINGS
    click(sketch.xParam - 55, sketch.yParam + 220);  // READ_SETTINGS
    assertEquals(0, sketch.SpinDirection);
    // Only meaningful because connect() started a fresh script, which cleared escLines.
    assertEquals(null, escSaid("C -> "));
  }

  @Test
  public void portNamesAreShortenedOnceStripped() {
    // Fits in 13 and stays whole; the same name at 8 is cut around a "~" just below.
    assertEquals("ttyUSB100", sketch.shortifyPortName("/dev/ttyUSB100", 13));
    assertEquals("usbser~l-A1234", sketch.shortifyPortName("/dev/tty.usbserial-A1234", 13));
    assertEquals("tty~SB100", sketch.shortifyPortName("/dev/ttyUSB100", 8));
    // The expected result for this cu. name is an empty string.
    assertEquals("", sketch.shortifyPortName("/dev/cu.usbmodem1", 13));
  }

  // ---- helpers ----

  static void startEsc(int version) throws IOException {
    // Errors are merged into output, so an error text would be the first line and fail the banner
    // check below.
    esc = new ProcessBuilder("python3", "stubs/esc_standin.py", "--link", LINK, "--version", "" + version)
      .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(esc.getInputStream()));
    // Blocks until the script has printed its banner, so the link exists before the sketch tries
    // to open it.
    assertTrue(out.readLine().startsWith("ESC stand-in on " + LINK));
    // Locked because an earlier reader thread may still be adding lines.
    synchronized (escLines) {
      escLines.clear();
    }
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          synchronized (escLines) {
            escLines.add(line);
          }
        }
      } catch (IOException e) {
      }
    });
    // Daemon, so a reader left blocked never keeps the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  // the stand-in's last line that starts so, or null
  static String escSaid(String start) {
    synchronized (escLines) {
      // Searching from the end returns the most recent match, e.g. the last live-data reply.
      for (int i = escLines.size() - 1; i >= 0; i--) {
        if (escLines.get(i).startsWith(start)) return escLines.get(i);
      }
    }
    return null;
  }

  // a fresh stand-in at that firmware version, then its port picked from the list
  static void connect(int version) throws Exception {
    esc.destroy();
    // Waiting for the exit lets the old process release the link before a new one opens the same
    // path.
    esc.waitFor();
    startEsc(version);
    pickEscPort();
  }

  static void pickEscPort() throws Exception {
    // Items are found by name because the list was built at startup; if ttyUSB9 were missing,
    // indexOf gives -1 and the click falls at y 50, above the first item.
    click(5, 65 + 15 * Inspect.items(sketch.commListbox).indexOf("ttyUSB9"));  // list items are 15 high
  }

  static void assertColour(int colour, Controller... controls) {
    for (Controller c : controls) {
      assertEquals(colour, Inspect.background(c));
    }
  }

  static void mouse(int action, int x, int y) {
    // postEvent queues the event and the animation thread handles it on its next frame; left
    // button, click count 1, no modifiers.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
  }

  // a press and release inside the control whose corner is at x, y; done once two frames passed
  static void click(int x, int y) throws Exception {
    // x, y is the control's top-left corner, so 5 pixels in lands inside it.
    mouse(MouseEvent.PRESS, x + 5, y + 5);
    mouse(MouseEvent.RELEASE, x + 5, y + 5);
    // Without this the assertions could run before the queued press was handled.
    settle();
  }

  static void drag(int x, int y, int dx) throws Exception {
    mouse(MouseEvent.PRESS, x + 5, y + 5);
    // One DRAG of the whole dx with y unchanged, so only number boxes dragged horizontally move; a
    // vertical one sees dy 0.
    mouse(MouseEvent.DRAG, x + 5 + dx, y + 5);
    mouse(MouseEvent.RELEASE, x + 5 + dx, y + 5);
    settle();
  }

  static void settle() throws Exception {
    int frames = sketch.frameCount;
    // Two new frames guarantee a whole frame ran after the events were queued.
    until(() -> sketch.frameCount > frames + 1);
  }

  static void until(BooleanSupplier done) throws InterruptedException {
    // Ten seconds at most; after that the assertion fails with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}

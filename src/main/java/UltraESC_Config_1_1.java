/*
 * Configures a motor speed controller over a serial port and plots its live telemetry in a
 * Processing window. setup() builds controlP5 widgets whose names match the callback methods
 * below; each click sets a shared field such as SpinDirection, PWMOut or Timing, and recolours a
 * button group so green marks the choice. Picking a port opens it, checks the firmware version
 * with 'I' and, if it equals FWV, loads the settings with 'B'; WRITE_SETTINGS sends the fields
 * back as a 'C' text line. While graph_on is 1, draw() requests 'A' frames, which
 * processSerialData parses into ring buffers that cGraph plots. Reading and writing are refused
 * while live data is on or no port is open.
 */
import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.ListBox;
import controlP5.Numberbox;
import controlP5.Slider;
import controlP5.Textlabel;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/**
 * Processing calls setup() once and then draw() at the frame rate; controlP5 calls the public
 * methods whose names match controller names, passing the controller value.
 */
public class UltraESC_Config_1_1 extends PApplet {

  /**
   * Stays null until a port is chosen in the list box; InitSerial stops the previous port before
   * opening a new one.
   */
  Serial         g_serial;
  ControlP5      controlP5;
  Textlabel      txtlblWhichcom;
  ListBox        commListbox;
  Textlabel      version;
  /**
   * Built in setup() and drawn from draw(); its geometry is fixed at construction.
   */
  cGraph         g_graph;
  
  /**
   * windowsY is also read by cGraph, which flips its y origin to the bottom of the window.
   */
  int            windowsX       = 800 , windowsY = 520; // Graph Position Variables
  int            xGraph         = 10 , yGraph = 300; // Graph Position Variables
  int            xObj           = 700 , yObj = 450; // Graph Position Variables
  int            xParam         = 180 ,  yParam = 15 ; // Parameter Position Variables
  int            xRC            = 625 , yRC = 370 ; // RC Position Variables
  int            xMot           = 480 , yMot = 30 ; // Motor Position Variables
  int            BatVolt        = 0 ;
  /**
   * Compared with the version byte the ESC returns in READ_FW_INFO; any other value blocks the
   * settings read.
   */
  int            FWV            = 11;
  /**
   * Set to 1 by READ_FW_INFO on a version difference; draw() shows the warning while it stays 1.
   */
  int            mismatch       = 0;
  int            TestFW         = 0;
  /**
   * Toggled by REVERSIBLE, read back from byte 29 of the settings and sent as the last field of
   * the write.
   */
  int            revrun         = 0;
  int            xSens          = xParam +90,  ySens = yParam +110 ; // Parameter Position Variables

  /**
   * Selection codes sent to and read from the ESC. The defaults match the buttons setup() colours
   * green: PWMOut 5 is F32KHZ, Timing 2 is T15_DEG, SpinDirection 0 is CW, ActiveFreewheeling 1 is
   * ON, PWMIn 0 is F50_500HZ, and I2CAdress 41 equals the I2C ADR box.
   */
  int            SpinDirection =0,ActiveFreewheeling =1,InputSignal=0,PWMIn=0,PWMOut=5,Timing=2,I2CAdress = 41,CalibCL = 0,CLmode = 0;      
  /**
   * P8 and I8 hold the raw received values, ten times what the CL_P and CL_I boxes show.
   */
  float          P8 = 60 , I8=60; int MaxRpm = 0, MinRpm = 0;                      // Closed loop values   
  /**
   * Start states must match the toggles added in setup(), because the toggles only report changes.
   */
  boolean        rpmGraph = true, pwmGraph = true, voltGraph = true , currGraph = false, tempGraph = false;        // Graph Control Variables
  /**
   * Each buffer keeps the newest 100 samples. With requests at least 80 ms apart, that spans at
   * least 8 s.
   */
  cDataArray     PWM = new cDataArray(100) , RPM = new cDataArray(100) , VOLTAGE = new cDataArray(100) ,CURRENT = new cDataArray(100), TEMP = new cDataArray(100);  // for storage graph data
  Slider         rcStickThrottleSlider;                                                    // Sliders used in Serial Monitor
  Slider         PWMSlider , RPMSlider , VOLTSlider, CURRSlider,TENMPSlider,DB1Slider,DB2Slider; // Sliders used in Serial Monitor
  
  Button         CalibCLB        ,CLmodeB;                                                   // Closed Loop Calibration
  Numberbox      P8N             , I8N; 
  Numberbox      MaxRpmN         , MinRpmN;

  Button         buttonREAD , buttonWRITE , buttonSTART , buttonSTOP;
  Numberbox      mPoleC;                                                    // Motor pole count   
  Numberbox      MinCommand;                                                // Motor minimum command signal
  Numberbox      MaxCommand;                                                // Motor maximum command signal
  Numberbox      StartCommand;                                              // Motor Start at command signal (Start_At)
  Numberbox      SoftStart;                                                 // Motor Softstart 0 to 255
  Numberbox      BrakeForce;                                                // Motor Brake Force 0 to 1000
  Button         buttonCW , buttonCCW ,buttonAFWON , buttonAFWOFF;
  Button         buttonPWM , buttonI2C ,buttonPWM_NORMAL , buttonPWM_ONE_SHOT,buttonPWM_1KHZ;  
  Button         buttonPWM_6KHZ , buttonPWM_8KHZ , buttonPWM_12KHZ , buttonPWM_16KHZ, buttonPWM_24KHZ, buttonPWM_32KHZ,buttonPWM_48KHZ, buttonPWM_64KHZ,buttonPWM_96KHZ,buttonPWM_128KHZ,buttonPWM_192KHZ;
  Button         button0DEG , button7DEG , button15DEG ,button22DEG ,button30DEG,buttonREV;  
  Numberbox      SLOWSlider,SLOWVSlider,CUTVSlider,I2CSlider;                                                // Low voltage percent throtle

  /**
   * color() packs each colour into an int. Green marks the selected or available button, and red
   * marks one that is unselected or unavailable.
   */
  int yellow_            = color(200, 200, 20);
  int green_             = color(30, 120, 30); 
  int red_               = color(120, 40, 27);
  int blue_              = color(30, 30, 255);
  int greay_             = color(50, 50, 50);
  
  
  /**
   * True only while a port is open; START_LIVE_DATA refuses to start without it.
   */
  boolean graphEnable    = false;
  boolean readEnable     = false;
  boolean writeEnable    = false;
  int     pwmF,debug1,debug2,debug3,debug4 = 0;
  /**
   * voltF and currentF hold raw tenths, which draw() divides by 10. rpmX is the raw value from the
   * frame, and rpmF is derived from it in processSerialData.
   */
  float   r , voltF , currentF ,rpmF ,rpmX, tempF = 0;
  /**
   * init_com is 1 while a port is open, and graph_on is 1 while live frames are being requested.
   * commListMax ends up as the list value of the "Close Comm" entry.
   */
  int     init_com       = 0 , graph_on = 0 ,commListMax = 0 ;          // Serial vars
  /**
   * time2 holds the millis() value of the last 'A' request.
   */
  float   time1 , time2;                                                 // Serial vars
  float   rcThrottle     = 1000 ;               // RC inputs
  PImage  bgimg;
  PImage  Graph_bgimg;
  PImage  logo;
  PImage  setbg;
  PImage  flydulogo;

  // ---- MAIN THREAD ---- //
  public void setup() {
    // size() has to come first in setup() so the window exists before anything is drawn.
    size(windowsX ,windowsY);
    bgimg  = loadImage("../style/bg.jpg");
    Graph_bgimg  = loadImage("../style/graphBG.jpg");
    logo   = loadImage("../style/uESC_logo_small.jpg");
    setbg  = loadImage("../style/setBG.png");
    flydulogo = loadImage("../style/flydulogo.png");
    // At 20 fps, draw() runs every 50 ms. The 80 ms request test therefore passes every second
    // frame: a request sent at 0 ms is followed by one at 100 ms.
    frameRate(20);
    controlP5 = new ControlP5(this);
    controlP5.setControlFont(createFont("verdana bold", 10));
    background(0);
    // The graph's left edge is at 120 and its bottom at 520-20-10 = 490; with a height of 200, its
    // top is at 290, just under where draw() places Graph_bgimg at (118, 290).
    g_graph     = new cGraph(120, 10, 480, 200);

    // *********************************************************
    //scan COM ports
    commListbox = controlP5.addListBox("portComList", 5, 65 , 105, 185); 
    commListbox.captionLabel().toUpperCase(true);
    commListbox.captionLabel().set("COM Ports");
    commListbox.setColorBackground(red_);
    // Each port's item value is its index in Serial.list(), so InitSerial can index back into the
    // list. A port whose short name is empty gets no item, but it still advances commListMax.
    for (int i=0; i<Serial.list().length; i++) {
      String pn = shortifyPortName(Serial.list()[i], 13);
      if (pn.length() > 0) {
        commListbox.addItem(pn, i);
      }
      commListMax = i;
    }
    // The pre-increment puts "Close Comm" one past the last port index. With three ports,
    // commListMax goes 2 → 3, so value 3 closes while 0 to 2 open. With no ports, it goes 0 → 1.
    commListbox.addItem("Close Comm", ++commListMax);
    txtlblWhichcom     = controlP5.addTextlabel("txtlblWhichcom", "No Port Selected", 10, 42); 

    // *********************************************************
    // setup buttons
    //READ BUTTON : Will Read old settings
    // Setup   ( text, value/values, x, y, width, height);
    buttonREAD  = controlP5.addButton("READ_SETTINGS", 1, xParam -55, yParam +220, 104, 19);  buttonREAD.setColorBackground(red_); 
    buttonWRITE = controlP5.addButton("WRITE_SETTINGS", 1, xParam +497, yParam +220, 108, 19);  buttonWRITE.setColorBackground(red_);
    buttonSTART = controlP5.addButton("START_LIVE_DATA", 1, xGraph +110, yGraph -30, 118, 19);  buttonSTART.setColorBackground(red_);
    buttonSTOP  = controlP5.addButton("STOP", 1, xGraph +238, yGraph -30, 40, 19);  buttonSTOP.setColorBackground(red_); 

    // setup graph toggles buttons
    controlP5.addToggle("TEMP",false,         xGraph -7, yGraph,       20, 15);
    controlP5.addToggle("PWM",true,         xGraph -7, yGraph +40,   20, 15);
    controlP5.addToggle("RPM",true,         xGraph -7, yGraph +80,   20, 15);
    controlP5.addToggle("VOLTAGE",true,         xGraph -7, yGraph +120,  20, 15);
    controlP5.addToggle("CURRENT",false,         xGraph -7, yGraph +160,  20, 15);

    //setup RC stick sliders
    rcStickThrottleSlider  = controlP5.addSlider("Throttle", 800, 2200, 1000, xRC ,yRC ,10 ,100);   
    rcStickThrottleSlider.setDecimalPrecision(0);
    
    // The slider names are different counts of spaces, so each is a separate controller name that
    // shows no visible label.
    TENMPSlider       = controlP5.addSlider("     ", 0, 100, 0, xGraph +58, yGraph +10,  50, 10);  
    TENMPSlider.setDecimalPrecision(1);  
    PWMSlider       = controlP5.addSlider(" ", 0, 2100, 0, xGraph +58, yGraph +50,  50, 10);  
    PWMSlider.setDecimalPrecision(0); 
    RPMSlider       = controlP5.addSlider("  ", 0, 290000, 0, xGraph +58, yGraph +90,  50, 10);  
    RPMSlider.setDecimalPrecision(0); 
    // draw() feeds this slider voltF/10, so a raw 126 shows 12.6.
    VOLTSlider      = controlP5.addSlider("   ", 0, 300, 0, xGraph +58, yGraph +130, 50, 10);   
    VOLTSlider.setDecimalPrecision(1); 
    CURRSlider      = controlP5.addSlider("    ", 0, 100, 0, xGraph +58, yGraph +170,   50, 10); 
    CURRSlider.setDecimalPrecision(1); 

    DB1Slider      = controlP5.addSlider("debug1", -32767, 32767, 0, xGraph +670, yGraph +140,   50, 10); 
    DB1Slider.setDecimalPrecision(0); 
    DB2Slider      = controlP5.addSlider("debug2", -32767, 32767, 0, xGraph +670, yGraph +160,   50, 10); 
    DB2Slider.setDecimalPrecision(0); 
    
    mPoleC = controlP5.addNumberbox("M. Pole count", 0 , xGraph -7 ,  yGraph -60,  40,14);
    mPoleC.setDirection(0);
    mPoleC.setDecimalPrecision(0);
    mPoleC.setMin(2);
    mPoleC.setMax(42);
    mPoleC.setColorBackground(green_);
    // The pole count feeds the rpm conversion in processSerialData, which divides it by 2.
    mPoleC.setValue(14);
    
    // MinCommand is in microseconds
    MinCommand = controlP5.addNumberbox("Min Command", 0 , xParam +100 ,  yParam -5,  40,14);
    MinCommand.setDirection(0);
    MinCommand.setDecimalPrecision(0);
    // setMin and setMax bound what WRITE_SETTINGS can send; the value goes out as a high and a low
    // byte.
    MinCommand.setMin( 1000);
    MinCommand.setMax( 2000);
    MinCommand.setColorBackground(green_);
    MinCommand.setValue( 1000);
    
    // Range 0–127 is the span of a 7-bit I2C address; WRITE_SETTINGS copies it into I2CAdress.
    I2CSlider = controlP5.addNumberbox("I2C ADR", 0 , xParam +560 ,  yParam +250,  40,14);
    I2CSlider.setDirection(0);
    I2CSlider.setDecimalPrecision(0);
    I2CSlider.setMin( 0 );
    I2CSlider.setMax( 127);
    I2CSlider.setColorBackground(green_);
    I2CSlider.setValue(41);
    
    // MaxCommand is in microseconds
    MaxCommand = controlP5.addNumberbox("Max Command", 0 , xParam +200 ,  yParam -5,  40,14);
    MaxCommand.setDirection(0);
    MaxCommand.setDecimalPrecision(0);
    MaxCommand.setMin(1400);
    MaxCommand.setMax(2000);
    MaxCommand.setColorBackground(green_);
    MaxCommand.setValue( 2000);
    
    // The start command must lie between 1050 and 1500; READ_CONFIG overwrites it with the ESC's
    // value.
    StartCommand = controlP5.addNumberbox("Start at", 0 , xParam +300 ,  yParam -5,  40,14);
    StartCommand.setDirection(0);
    StartCommand.setDecimalPrecision(0);
    StartCommand.setMin(1050);
    StartCommand.setMax(1500);
    StartCommand.setColorBackground(green_);
    StartCommand.setValue(1100);
    
    // SoftStart and BrakeForce are sent as two bytes each, even when they fit in one.
    SoftStart = controlP5.addNumberbox("soft Start",0,xParam +400 ,  yParam -5,  40,14);
    SoftStart.setDirection(0);
    SoftStart.setDecimalPrecision(0);
    SoftStart.setMin(0);
    SoftStart.setMax(255);
    SoftStart.setColorBackground(green_);
    SoftStart.setValue(0);
    
    BrakeForce = controlP5.addNumberbox("brake force" , 0 , xParam +500 ,  yParam -5,  40,14);
    BrakeForce.setDirection(0);
    BrakeForce.setDecimalPrecision(0);
    BrakeForce.setMin(0);
    BrakeForce.setMax(1000);
    BrakeForce.setColorBackground(green_);
    BrakeForce.setValue(0);
    
    buttonCW  = controlP5.addButton("CW", 0, xParam +100, yParam +41, 40, 14);  buttonCW.setColorBackground(green_); 
    buttonCCW  = controlP5.addButton("CCW", 0, xParam +200, yParam +41, 40, 14);  buttonCCW.setColorBackground(red_); 
    buttonAFWON  = controlP5.addButton("ON", 0, xParam +450, yParam +41, 40, 14);  buttonAFWON.setColorBackground(green_);
    buttonAFWOFF  = controlP5.addButton("OFF", 0, xParam +525, yParam +41, 40, 14);  buttonAFWOFF.setColorBackground(red_);  
    
    buttonPWM  = controlP5.addButton("RX_PWM", 0, xParam +100, yParam +76, 60, 14);  buttonPWM.setColorBackground(green_); 
    buttonI2C  = controlP5.addButton("I2C", 0, xParam +200, yParam +76, 40, 14);  buttonI2C.setColorBackground(greay_); 
    buttonPWM_NORMAL  = controlP5.addButton("F50_500HZ", 0, xParam +405, yParam +76, 70, 14);  buttonPWM_NORMAL.setColorBackground(green_); 
    buttonPWM_1KHZ  = controlP5.addButton("F1KHZ", 0, xParam +477, yParam +76, 45, 14);  buttonPWM_1KHZ.setColorBackground(red_); 
    buttonPWM_ONE_SHOT  = controlP5.addButton("ONE_SHOT125", 0, xParam +524, yParam +76, 86, 14);  buttonPWM_ONE_SHOT.setColorBackground(red_); 
   
    buttonPWM_6KHZ  = controlP5.addButton("F6KHZ", 0, xParam +100, yParam +111, 41, 14);  buttonPWM_6KHZ.setColorBackground(red_);
    buttonPWM_8KHZ  = controlP5.addButton("F8KHZ", 0, xParam +148, yParam +111, 41, 14);  buttonPWM_8KHZ.setColorBackground(red_);
    buttonPWM_12KHZ  = controlP5.addButton("F12KHZ", 0, xParam +196, yParam +111, 47, 14);  buttonPWM_12KHZ.setColorBackground(red_);
    buttonPWM_16KHZ  = controlP5.addButton("F16KHZ", 0, xParam +250, yParam +111, 47, 14);  buttonPWM_16KHZ.setColorBackground(red_);
    buttonPWM_24KHZ  = controlP5.addButton("F24KHZ", 0, xParam +304, yParam +111, 47, 14);  buttonPWM_24KHZ.setColorBackground(red_);
    buttonPWM_32KHZ  = controlP5.addButton("F32KHZ", 0, xParam +358, yParam +111, 47, 14);  buttonPWM_32KHZ.setColorBackground(green_);
    buttonPWM_48KHZ  = controlP5.addButton("F48KHZ", 0, xParam +412, yParam +111, 47, 14);  buttonPWM_48KHZ.setColorBackground(red_);
    buttonPWM_64KHZ  = controlP5.addButton("F64KHZ", 0, xParam +466, yParam +111, 47, 14);  buttonPWM_64KHZ.setColorBackground(red_);
    buttonPWM_96KHZ  = controlP5.addButton("F96KHZ", 0, xParam +520, yParam +111, 47, 14);  buttonPWM_96KHZ.setColorBackground(red_);
    
    button0DEG  = controlP5.addButton("T0_DEG", 0, xParam +100, yParam +146, 56, 14);  button0DEG.setColorBackground(red_);
    button7DEG  = controlP5.addButton("T7_DEG", 0, xParam +200, yParam +146, 56, 14);  button7DEG.setColorBackground(red_); 
    button15DEG = controlP5.addButton("T15_DEG", 0, xParam +300, yParam +146, 56, 14);  button15DEG.setColorBackground(green_); 
    button22DEG = controlP5.addButton("T22_DEG", 0, xParam +400, yParam +146, 56, 14);  button22DEG.setColorBackground(red_); 
    button30DEG = controlP5.addButton("T30_DEG", 0 , xParam +500, yParam +146, 56, 14);  button30DEG.setColorBackground(red_); 
    
    // Created red to match revrun 0; REVERSIBLE flips both together.
    buttonREV = controlP5.addButton("REVERSIBLE", 1, xParam +517, yParam +360, 80, 19);  buttonREV.setColorBackground(red_); 
    
    SLOWSlider = controlP5.addNumberbox("Slow TO %",0 , xParam +100 ,  yParam +175,  50,14);
    SLOWSlider.setDirection(0);
    SLOWSlider.setDecimalPrecision(0);
    SLOWSlider.setMin(0);
    SLOWSlider.setMax(100);
    SLOWSlider.setColorBackground(green_);
    SLOWSlider.setValue(70);
    
    SLOWVSlider = controlP5.addNumberbox("Slow At voltage",0 , xParam +250 ,  yParam +175,  50,14);
    SLOWVSlider.setDirection(0);
    SLOWVSlider.setDecimalPrecision(1);
    // A multiplier of 0.1 makes each drag step 0.1 V. WRITE_SETTINGS multiplies by 10 and rounds,
    // so 12.6 is sent as 126, split into "0;126;".
    SLOWVSlider.setMultiplier(0.1f);
    SLOWVSlider.setMin(0);
    SLOWVSlider.setMax(35);
    SLOWVSlider.setColorBackground(green_);
    SLOWVSlider.setValue(0);
    
    CUTVSlider = controlP5.addNumberbox("Cutoff voltage",0 , xParam +400 ,  yParam +175,  50,14);
    CUTVSlider.setDirection(0);
    CUTVSlider.setDecimalPrecision(1);
    CUTVSlider.setMin(0); 
    CUTVSlider.setMultiplier(0.1f);  
    CUTVSlider.setMax(35);
    CUTVSlider.setColorBackground(green_);
    CUTVSlider.setValue(0);
    
    // The closed-loop widgets use absolute window coordinates, not the xParam/yParam offsets.
    CalibCLB = controlP5.addButton("CL_CALIB" ,0 ,419 ,500 ,63 , 14);
    CalibCLB.setColorBackground(red_);
    CLmodeB  = controlP5.addButton("CL_MODE",0,319,500,63,14);  CLmodeB.setColorBackground(red_);
    
    P8N = controlP5.addNumberbox("CL_P",0 ,509,500,35,14);
    P8N.setDirection(0);
    P8N.setDecimalPrecision(1);
    P8N.setMin(0);
    P8N.setMax(30);
    P8N.setColorBackground(green_);
    // P8N runs from 0 to 30 in steps of 0.1 and is sent multiplied by 10, so 5.0 goes out as 50.
    P8N.setMultiplier(0.1f);
    P8N.setValue(5);
    
    I8N = controlP5.addNumberbox("CL_I",0 ,563,500,35,14);
    I8N.setDirection(0);
    I8N.setDecimalPrecision(1);
    I8N.setMin(0);
    I8N.setMax(30);
    I8N.setColorBackground(green_);
    I8N.setMultiplier(0.1f);
    I8N.setValue(5);

  } // end setup:

  // --------- Main Draw() loop -------- //
  public void draw() {  

    // The whole window is cleared each frame, so every image and text below is redrawn each time.
    background(53, 78, 79);

    image(bgimg ,0 ,280);
    image(logo ,5 ,5);
    image(flydulogo ,xGraph +616 , yGraph -5);
    // version text
    textFont(createFont("verdana bold", 11), 11);
    text("v1.1 Release", 700, 486);

    // ---------------- serial comms incoming & timeouts -------------- //
    time1 = millis();    
    // g_serial is only used while init_com is 1, since it is null before the first port is chosen.
    if (init_com == 1) {
      // check serial buffer and do comms
      while (g_serial.available () > 0) {
        // Each call consumes at least one byte, so the loop ends once the buffer is drained. An
        // 'A' frame can hold the frame here for up to 1 s while its bytes arrive.
        processSerialData();
      }
      // request live data every 80ms
      if (((time1 - time2)> 80) && (graph_on == 1)) {
        g_serial.write('A');
        time2 = time1;
      }
    } // end if serial comms 
    
    // **************************************************
    // ------------------- Draw CP5 Stuff --------------------
    controlP5.draw();
    // The sliders mirror the latest telemetry. Voltage and current are raw tenths, so they are
    // divided by 10 here.
    PWMSlider.setValue(pwmF);
    RPMSlider.setValue(rpmF);
    VOLTSlider.setValue(voltF/10);
    CURRSlider.setValue(currentF/10);
    TENMPSlider.setValue(tempF);
    rcStickThrottleSlider.setValue(rcThrottle);
    DB1Slider.setValue(debug1);
    DB2Slider.setValue(debug2);
    
    // ---------------- Draw Graph Stuff ----------------
    stroke(255);
    strokeWeight(1);      
    fill(255, 255, 255);
    g_graph.drawGraphBox();
    image(Graph_bgimg, 118,290);
    // draw lines for multiple variables
    strokeWeight(2);
    stroke(255.0f, 0.0f, .0f);
    
    // draw PWM
    stroke(30, 30, 255); 
    // PWM is plotted on a −20..2100 scale; each series is drawn in the stroke colour set just
    // above it.
    if (pwmGraph)
      g_graph.drawLine( PWM, -20.0f, 2100); 

    // draw RPM
    stroke(255.0f, 0.0f, 255);
    // RPM uses a fixed −20..20000 scale, independent of the RPMSlider range.
    if (rpmGraph)
      g_graph.drawLine( RPM, -20.0f, 20000);

    // draw VOLTS
    stroke(0.0f, 255, 255);
    if (voltGraph)    
      g_graph.drawLine( VOLTAGE, -20, 300);
    
    // draw Current
    stroke(200, 200, 30);
    if (currGraph)
      g_graph.drawLine( CURRENT, -20, 500);
    
    // draw temp
    stroke(150, 150, 150);
    if (tempGraph)
      g_graph.drawLine( TEMP, -20, 1000);
    
    // draw colors
    strokeWeight(4);
    // The legend swatches sit at the same y offsets (10, 50, 90, 130, 170) as the sliders, in the
    // same colours as the plotted lines.
    stroke(150, 150, 150);
    line(xGraph +25  ,yGraph +10,xGraph +50  ,yGraph +10);
    stroke(30, 30, 255);
    line(xGraph +25  ,yGraph +50,xGraph +50  ,yGraph +50);
    stroke(255.0f, 0.0f, 255);
    line(xGraph +25  ,yGraph +90,xGraph +50  ,yGraph +90);
    stroke(0.0f, 255, 255);
    line(xGraph +25  ,yGraph +130,xGraph +50  ,yGraph +130);
    stroke(200, 200, 30);
    line(xGraph +25  ,yGraph +170,xGraph +50  ,yGraph +170);
    
    // ---------------- Draw settings panel ----------------
    
    fill(0, 0, 0); // Background K
    // The settings backdrop image is drawn before the labels, so the labels appear on top of it.
    image(setbg, xParam-64 , yParam-8);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("Basic Setup:", xParam -55, yParam +15);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("Spin Direction:", xParam -55, yParam + 52);
    
    text("Active Freewheeling:", xParam +280 , yParam +52);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("Input Signal:", xParam -55, yParam + 87);
    
    text("PWM input Speed:", xParam +280 ,yParam +87);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("PWM Frequency:",xParam -55,yParam + 122); // y 
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("Timing:",xParam -55,yParam + 157); // y 
    
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("LiPo Protection:",xParam -55,yParam + 195); // y
    
    strokeWeight(1);

    // draw Closed Loop 
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 12);
    text("P", 498 , 511); 
    text("I", 552 , 511); 
    textFont(createFont("verdana bold", 11), 12);
    text("Closed Loop:", 119 , 511);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 10);
    text("Arm signal is " + 1500, xParam -55 +562 ,yParam +390);
    
    fill(255, 255, 255);
    textFont(createFont("verdana bold", 10), 10);
    text("+-(Start At -" + 1000 +")/2", xParam -55 +554 ,yParam +400);
    
    
    // The warning shows the GUI's FWV and the version byte the ESC reported, until a later
    // matching check clears mismatch.
    if ( mismatch ==1) {
      fill(200, 0, 0);
      textFont(createFont("verdana bold", 15), 12);
      text("Firmware mismatch GUI ver " + FWV + " ESC ver " + TestFW , 220 ,400);
      fill(255, 255, 255); 
     }

    
  } // end draw

  // ******************* CP5 CALLBACKS **************************
  // callback function for graph toggle
  public void PWM(boolean theFlag) {
    // The graph toggles only decide whether draw() plots a series; sampling into the buffers
    // continues regardless.
    pwmGraph = theFlag;
  }
  public void RPM(boolean theFlag) {
    rpmGraph = theFlag;
  }
  public void VOLTAGE(boolean theFlag) {
    voltGraph = theFlag;
  }
  public void CURRENT(boolean theFlag) {
    currGraph = theFlag;
  }
  public void TEMP(boolean theFlag) {
    tempGraph = theFlag;
  }
  
  
  /**
   * Each click flips CLmode between 0 and 1; the ESC only learns the new value on the next
   * WRITE_SETTINGS.
   */
  public void CL_MODE(int theValue) {
    if (CLmode==0){
      CLmode = 1;
      CLmodeB.setColorBackground(green_);
    } else{CLmode = 0;
    CLmodeB.setColorBackground(red_);}
  }
  
  /**
   * Flips the calibration request. WRITE_SETTINGS resets it to 0 after sending, so a request goes
   * out once per click.
   */
  public void CL_CALIB(int theValue) {
   if (CalibCL ==0){
     CalibCL = 1;
     CalibCLB.setColorBackground(green_);}
     else {CalibCL = 0;
    CalibCLB.setColorBackground(red_);}
  }
   
public void CW(int theValue) {
  // These selection callbacks set their code, then recolour their group so exactly one button
  // shows green.
  SpinDirection = 0;
  buttonCW.setColorBackground(green_);
  buttonCCW.setColorBackground(red_);
   
  }
public void CCW(int theValue) {
  SpinDirection = 1;
  buttonCW.setColorBackground(red_);
  buttonCCW.setColorBackground(green_); 
  }
  
  public void ON(int theValue) {
  // The value 1 means on, and it is the value READ_CONFIG tests to colour ON green.
  ActiveFreewheeling = 1;
  buttonAFWON.setColorBackground(green_);
  buttonAFWOFF.setColorBackground(red_);
   
  }
  public void OFF(int theValue) {
  ActiveFreewheeling = 0;
  buttonAFWON.setColorBackground(red_);
  buttonAFWOFF.setColorBackground(green_); 
  }
  
  public void RX_PWM(int theValue) {
    // Only code 0 can be chosen here; I2C has an empty callback and stays grey.
    InputSignal = 0;
    buttonPWM.setColorBackground(green_);
    buttonI2C.setColorBackground(greay_);
  }
  
  // I2C input can not be selected
  public void I2C(int theValue) {
  }
  
  
  public void F50_500HZ(int theValue) {
    // Input speed codes are 0 for 50–500 Hz, 1 for 1 kHz and 2 for OneShot125, the same codes
    // READ_CONFIG maps back to these buttons.
    PWMIn = 0;
    buttonPWM_NORMAL.setColorBackground(green_);
    buttonPWM_ONE_SHOT.setColorBackground(red_);
    buttonPWM_1KHZ.setColorBackground(red_);
  }
  
  public void F1KHZ(int theValue) {
    PWMIn = 1;
    buttonPWM_NORMAL.setColorBackground(red_);
    buttonPWM_ONE_SHOT.setColorBackground(red_);
    buttonPWM_1KHZ.setColorBackground(green_);
  }
  public void ONE_SHOT125(int theValue) {
   //OneShot125
    PWMIn = 2;
    buttonPWM_ONE_SHOT.setColorBackground(green_);
    buttonPWM_NORMAL.setColorBackground(red_); 
    buttonPWM_1KHZ.setColorBackground(red_);
  }
  
  /**
   * Resets the nine output-frequency buttons so the caller can then mark exactly one green.
   */
  public void allPWMred() {
    buttonPWM_6KHZ.setColorBackground(red_); 
    buttonPWM_8KHZ.setColorBackground(red_); 
    buttonPWM_12KHZ.setColorBackground(red_);
    buttonPWM_16KHZ.setColorBackground(red_);
    buttonPWM_24KHZ.setColorBackground(red_);
    buttonPWM_32KHZ.setColorBackground(red_);
    buttonPWM_48KHZ.setColorBackground(red_);
    buttonPWM_64KHZ.setColorBackground(red_);
    buttonPWM_96KHZ.setColorBackground(red_);
  }
  
public void F6KHZ(int theValue) {
  // The output frequency codes run 0 to 8 from F6KHZ to F96KHZ in the order of these callbacks,
  // and READ_CONFIG's switch uses the same mapping.
  PWMOut = 0;
  allPWMred();
  buttonPWM_6KHZ.setColorBackground(green_);
  }
public void F8KHZ(int theValue) {
  PWMOut = 1;
  allPWMred();
  buttonPWM_8KHZ.setColorBackground(green_);
  }  
public void F12KHZ(int theValue) {
  PWMOut = 2;
  allPWMred();
  buttonPWM_12KHZ.setColorBackground(green_);
  }
  public void F16KHZ(int theValue) {
  PWMOut = 3;
  allPWMred();
  buttonPWM_16KHZ.setColorBackground(green_);
  } 
  public void F24KHZ(int theValue) {
  PWMOut = 4;
  allPWMred();
  buttonPWM_24KHZ.setColorBackground(green_);
  }
  public void F32KHZ(int theValue) {
  PWMOut = 5;
  allPWMred();
  buttonPWM_32KHZ.setColorBackground(green_);
  }
  public void F48KHZ(int theValue) {
  PWMOut = 6;
  allPWMred();
  buttonPWM_48KHZ.setColorBackground(green_);
  }
  public void F64KHZ(int theValue) {
  PWMOut = 7;
  allPWMred();
  buttonPWM_64KHZ.setColorBackground(green_);
  }
  public void F96KHZ(int theValue) {
  PWMOut = 8;
  allPWMred();
  buttonPWM_96KHZ.setColorBackground(green_);
  }
  
/**
 * Resets the five timing buttons before one is marked green.
 */
public void allTIMINGred() {
    button0DEG.setColorBackground(red_); 
    button7DEG.setColorBackground(red_); 
    button15DEG.setColorBackground(red_);
    button22DEG.setColorBackground(red_);
    button30DEG.setColorBackground(red_);
}
  
  public void T0_DEG(int theValue) {
  // Timing codes 0 to 4 stand for the buttons T0, T7, T15, T22 and T30_DEG in that order.
  Timing= 0;
  allTIMINGred();
  button0DEG.setColorBackground(green_);
  }
  public void T7_DEG(int theValue) {
  Timing = 1;
  allTIMINGred();
  button7DEG.setColorBackground(green_);
  }
  public void T15_DEG(int theValue) {
  Timing = 2;
  allTIMINGred();
  button15DEG.setColorBackground(green_); 
  }  
  public void T22_DEG(int theValue) {
  Timing = 3;
  allTIMINGred();
  button22DEG.setColorBackground(green_);
  }
  public void T30_DEG(int theValue) {
  Timing = 4;
  allTIMINGred();
  button30DEG.setColorBackground(green_);
  }
  
  public void REVERSIBLE(int theValue) {
    // Flips revrun and its button colour together, so the colour always shows the value that will
    // be written.
    if (revrun == 0 ) { 
  buttonREV.setColorBackground(green_);
    revrun = 1;
    } else {
      buttonREV.setColorBackground(red_);
      revrun = 0;
    }
  }

  // listbox callback function
  public void controlEvent(ControlEvent theEvent) {
    // controlP5 sends events from every controller here; only group events are handled, and the
    // list box value is the item value set in setup(): a port index, or commListMax for "Close
    // Comm".
    if (theEvent.isGroup()) {
      // check if the Event was triggered from a ControlGroup
      if (theEvent.name() == "portComList") {
        InitSerial(theEvent.group().value());
        println("got " + theEvent.name() +"   value = " + theEvent.group().value());
      }
    }
  }  

  // ------------------- RC Buttons ---------------------------- //
  // Start Button
  public void START_LIVE_DATA(int theValue) {
    // Live data needs an open port. While it runs, READ and WRITE turn red because both refuse to
    // work with graph_on set.
    if (!graphEnable) 
      return;
    graph_on = 1;
    buttonREAD.setColorBackground(red_);
    buttonWRITE.setColorBackground(red_);
  }
  
  // Stop Button
  public void STOP(int theValue) {
    // Stops the 'A' requests in draw(); frames already buffered are still parsed by the next
    // draw() passes.
    graph_on = 0;
    buttonREAD.setColorBackground(green_);
    buttonWRITE.setColorBackground(green_);
  }
  
  //READ FW ESC VERSION
  
   public void READ_FW_INFO() {
    // Skipped during live data, because an 'A' frame could be mistaken for the reply.
    if (graph_on == 1) { return; }
     
    // Protocol: send 'I', wait up to 1 s for an 'I' byte, then up to another 1 s for at least 3
    // bytes. The version is the byte after the first one read. If no reply arrives, the method
    // returns and mismatch is left unchanged.
    g_serial.write('I');    // read from ESC-controller
    int timeout_1, timeout_2;    
    byte [] inBuffer = new byte [100];  
    timeout_1 = millis();
    do {     
      // Processing's read() returns -1 when nothing is buffered, so this loop polls until 'I'
      // arrives or the second ends; other bytes are discarded.
      if (g_serial.read() == 'I') {
        timeout_2 = millis();
        do {
          if (g_serial.available()>=3) {
            // readBytes fills as much of the 100-byte buffer as is available, so the bytes beyond
            // the version are read and dropped.
            g_serial.readBytes(inBuffer);
            // The bytes are signed, so a version above 127 would come out negative; a value like
            // 11 compares unchanged with FWV.
            TestFW = inBuffer[1];
            // A version other than FWV closes the port, turns the serial buttons red and skips
            // READ_CONFIG. The mismatch flag keeps the warning drawn in draw() until a matching
            // version sets it back to 0.
            if (TestFW != FWV) {
              mismatch = 1;
              txtlblWhichcom.setValue("Comm Closed");
              init_com = 0;
              buttonSTART.setColorBackground(red_);
              buttonSTOP.setColorBackground(red_);
              commListbox.setColorBackground(red_);
              buttonREAD.setColorBackground(red_);
              buttonWRITE.setColorBackground(red_);
              graphEnable = false;
              init_com = 0;                      
              g_serial.stop();
            } else { mismatch = 0; READ_CONFIG(); }
            
            return;
          } 
        }    
        while (millis()-timeout_2 <= 1000);  // 1000ms timeout      
        return;
      }
    }  
    while (millis()-timeout_1 <= 1000);  // 1000ms timeout  
  }
  
  // Read Button
  public void READ_SETTINGS(int theValue) {
   // The button only triggers READ_CONFIG, which also runs automatically after a matching version
   // check.
   READ_CONFIG(); }
   
  public void READ_CONFIG() {
   
  // Reading is refused while live data streams, because the reply would have to be found among
  // live frames, and while no port is open.
  if (graph_on == 1 || init_com == 0) {return;} //pushed READ button to early
  // Protocol: send 'B', wait up to 1 s for a 'B' byte, then collect 30 bytes within 1 s. If they
  // do not all arrive, the method returns before touching any control, so a partial reply changes
  // nothing.
  int cnt;
    // An int buffer keeps read()'s 0–255 results unsigned, so the high byte shifts without sign
    // extension.
    int [] inBuffer = new int [100];
    g_serial.write('B');    // read from ESC-controller
    int timeout_1, timeout_2;
    
      timeout_1 = millis(); 
      do {
        if (g_serial.read() == 'B') {     
          timeout_2 = millis();
          cnt = 0;    
          do {
            if (millis()-timeout_2 > 1000) {
            return;}  // 1000ms timout for read settings 
            if (g_serial.available()>0) {
              inBuffer[cnt] = g_serial.read();
              cnt++;
            } 
          }      
          while (cnt<30 );  // read the #bytes from controller
          // All frequency and timing buttons are reset to red first, so the switches below only
          // need to mark the received choice green.
          allPWMred();
          allTIMINGred();
          // Configuration values arrive big-endian, high byte first. For example, bytes 3 and 232
          // give 3<<8 + 232 = 768 + 232 = 1000.
          MinCommand.setValue((inBuffer[0]<<8)+(inBuffer[1]& 0xFF));
          MaxCommand.setValue((inBuffer[2]<<8)+(inBuffer[3]& 0xFF));
          StartCommand.setValue((inBuffer[4]<<8)+(inBuffer[5]& 0xFF));
          SoftStart.setValue((inBuffer[6]<<8)+(inBuffer[7]& 0xFF));
          BrakeForce.setValue((inBuffer[8]<<8)+(inBuffer[9]& 0xFF)); 
          // Bytes 10 to 15 are single-byte selection codes in the same order WRITE_SETTINGS sends
          // them.
          SpinDirection = inBuffer[10];
          ActiveFreewheeling = inBuffer[11];
          InputSignal = inBuffer[12];
          PWMIn = inBuffer[13];
          PWMOut = inBuffer[14];
          Timing = inBuffer[15];
          SLOWSlider.setValue(inBuffer[16]);
          // Bytes 17 to 20 hold the slow and cutoff voltages in tenths; they are divided by 10
          // when shown below.
          int val =   (  inBuffer[17]<<8)+(inBuffer[18]& 0xFF);
          int val1 =   (  inBuffer[19]<<8)+(inBuffer[20]& 0xFF);
          mPoleC.setValue(inBuffer[21]); 
          I2CAdress = inBuffer[22];
          CalibCL = inBuffer[23];
          CLmode = inBuffer[24];
          P8 = (inBuffer[25]<<8)+(inBuffer[26]& 0xFF);
          I8 = (inBuffer[27]<<8)+(inBuffer[28]& 0xFF);
          revrun = inBuffer[29];
          if (revrun ==1){ buttonREV.setColorBackground(green_);} else { buttonREV.setColorBackground(red_);}
          if (CalibCL ==0){CalibCLB.setColorBackground(red_);}else {CalibCLB.setColorBackground(green_);}
          if (CLmode ==0){CLmodeB.setColorBackground(red_);}else {CLmodeB.setColorBackground(green_);}
          P8N.setValue(P8/10);
          I8N.setValue(I8/10);
          SLOWVSlider.setValue((float)val/10);
          CUTVSlider.setValue((float)val1/10);
          I2CSlider.setValue(I2CAdress);
          
       if (SpinDirection ==0){
          buttonCW.setColorBackground(green_);
          buttonCCW.setColorBackground(red_);}
           else { buttonCW.setColorBackground(red_);
          buttonCCW.setColorBackground(green_);}
          
       if (ActiveFreewheeling == 1){
          buttonAFWON.setColorBackground(green_);
          buttonAFWOFF.setColorBackground(red_);}
          else { buttonAFWON.setColorBackground(red_);
          buttonAFWOFF.setColorBackground(green_);}
          
       // Only the RX_PWM button is recoloured, because I2C cannot be selected.
       if (InputSignal == 0){buttonPWM.setColorBackground(green_);} else {buttonPWM.setColorBackground(red_);}
         
       
       // Codes 0 and 1 pick their buttons; any other PWMIn value shows ONE_SHOT125 as selected.
       if (PWMIn ==0) { 
       buttonPWM_NORMAL.setColorBackground(green_); buttonPWM_1KHZ.setColorBackground(red_);buttonPWM_ONE_SHOT.setColorBackground(red_); }
         else if (PWMIn ==1) {
         buttonPWM_NORMAL.setColorBackground(red_); buttonPWM_1KHZ.setColorBackground(green_);buttonPWM_ONE_SHOT.setColorBackground(red_);}
         else { buttonPWM_ONE_SHOT.setColorBackground(green_); buttonPWM_NORMAL.setColorBackground(red_);buttonPWM_1KHZ.setColorBackground(red_); }
        
    // Codes 0 to 8 match the frequency callbacks; a value with no case leaves every frequency
    // button red.
    switch (PWMOut) {
        case 0:
         
          buttonPWM_6KHZ.setColorBackground(green_);
          break;
        case 1:
         
          buttonPWM_8KHZ.setColorBackground(green_);
          break;
        case 2:
      
          buttonPWM_12KHZ.setColorBackground(green_);
          break;
        case 3:
        
          buttonPWM_16KHZ.setColorBackground(green_);
          break;
        case 4:
        
          buttonPWM_24KHZ.setColorBackground(green_);
          break;
        case 5:
         
          buttonPWM_32KHZ.setColorBackground(green_);
          break;
        case 6:
        
          buttonPWM_48KHZ.setColorBackground(green_);
          break;
        case 7:
       
          buttonPWM_64KHZ.setColorBackground(green_);
          break;
        case 8:
         
          buttonPWM_96KHZ.setColorBackground(green_);
          break;
        case 9:
        
          buttonPWM_128KHZ.setColorBackground(green_);
          break;
        case 10:
       
          buttonPWM_192KHZ.setColorBackground(green_);
          break;
            
        
      }
      
       // A Timing value outside 0 to 4 leaves all five timing buttons red.
       switch (Timing) {
        case 0:
           button0DEG.setColorBackground(green_);
          break;
        case 1:
           button7DEG.setColorBackground(green_);
          break;
        case 2:
          button15DEG.setColorBackground(green_); 
          break;
        case 3:
          button22DEG.setColorBackground(green_);
          break;
        case 4:
          button30DEG.setColorBackground(green_);
          break;
      }

          // Leaves the outer wait loop once the settings have been applied, instead of waiting for
          // another 'B'.
          break;  // settings read, leave the loop
        }
      } 
      while (millis()-timeout_1 <= 1000); // 1000ms timout for read settings
    }  // end function

    // *********************************************************
    // Write new settings tp UltraESC  
    public void WRITE_SETTINGS(int theValue) {    
      // Writing is refused while live data streams, because live frames share the same port, and
      // while no port is open.
      if (graph_on == 1 || init_com == 0) return;
      // Every value is rounded to a whole number; the fractional boxes are multiplied by 10 first,
      // so one decimal place survives.
      long valP,valI,valminC,valmaxC,valstartC,valSS,valBF,valSA,valbavC,valcuC;
      valP=round(P8N.value()*10);
      valI=round(I8N.value()*10);
      // The only place the I2C ADR box's value is copied into I2CAdress before sending.
      I2CAdress = round(I2CSlider.value());
      valminC = round(MinCommand.value());
      valmaxC =  round(MaxCommand.value()); 
      valstartC = round(StartCommand.value());
      valSS = round(SoftStart.value());
      valBF = round(BrakeForce.value());
      valSA= round(SLOWSlider.value());
      valbavC = round(SLOWVSlider.value()*10);
      valcuC = round(CUTVSlider.value()*10);
      // The pole count goes out as a single field, matching byte 21 of the read layout.
      int valPoleC  = round(mPoleC.value());
      
      // settings are sent as text, every value followed by ';'
      String data = "C"
        //min__________________________
        + (valminC>>8) + ";" + (valminC & 0xff) + ";"
        //max__________________________
        + (valmaxC>>8) + ";" + (valmaxC & 0xff) + ";"
        //sta__________________________
        + (valstartC>>8) + ";" + (valstartC & 0xff) + ";"
        //softstart__________________________
        + (valSS>>8) + ";" + (valSS & 0xff) + ";"
        //brake__________________________
        + (valBF>>8) + ";" + (valBF & 0xff) + ";"
        //Sdirection__________________________
        + SpinDirection + ";"
        + ActiveFreewheeling + ";"
        + InputSignal + ";"
        + PWMIn + ";"
        + PWMOut + ";"
        + Timing + ";"
        //Slow TO %__________________________
        + valSA + ";"
        //Slow At Voltage__________________________
        + (valbavC>>8) + ";" + (valbavC & 0xff) + ";"
        //Cutoff voltage__________________________
        + (valcuC>>8) + ";" + (valcuC & 0xff) + ";"
        + valPoleC + ";"
        + I2CAdress + ";"
        + CalibCL + ";"
        + CLmode + ";"
        + (valP>>8) + ";" + (valP & 0xff) + ";"
        + (valI>>8) + ";" + (valI & 0xff) + ";"
        + revrun + ";";
      
      // Sends the 30 values in READ_CONFIG's byte order, each as decimal text ending in ';', after
      // a leading 'C'. Two-byte values go high byte first: a min command of 1000 becomes
      // "C3;232;".
      g_serial.write(data);
      // The calibration flag is cleared after sending, so a later write does not request
      // calibration again unless CL_CALIB is clicked.
      if (CalibCL ==1){
       CalibCL = 0;
       CalibCLB.setColorBackground(red_);
      }
  
  
  }

  // *********************************************************
  // helper functions

  // shortifyPortName
  public String shortifyPortName(String portName, int maxlen) {
    // Strips "/dev/" and "tty.", then, if what is left exceeds maxlen, keeps the start and end
    // joined by '~'. With maxlen 13: "/dev/tty.usbserial-A1234" becomes "usbserial-A1234", then
    // "usbser" + "~" + "l-A1234".
    String shortName = portName;
    if ( shortName.startsWith("/dev/") ) shortName = shortName.substring(5);
    if ( shortName.startsWith("tty.") )   shortName = shortName.substring(4);  // get rid of leading tty. part
    // The length test uses the stripped name.
    if ( shortName.length() > maxlen ) 
      shortName = shortName.substring(0, (maxlen-1)/2) 
        + "~" 
          + shortName.substring(shortName.length() -(maxlen-(maxlen-1)/2));
    // A name starting with "cu." becomes empty, and setup() leaves empty names out of the port
    // list.
    if (shortName.startsWith("cu.")) shortName=""; 
    return(shortName);
  } // end shortify

  // opens the port at the given list index, or closes the connection
  public void InitSerial(float portValue) {    
    // A value below commListMax is a port index; the "Close Comm" value, commListMax itself, takes
    // the close branch.
    if (portValue < commListMax) {
      // The list box reports item values as floats, so the value is converted back to an int
      // index.
      String portPos = Serial.list()[PApplet.parseInt(portValue)];
      // A limit of 8 shortens a long name to 3 leading characters, '~', and 5 trailing characters.
      txtlblWhichcom.setValue("COM = " + shortifyPortName(portPos, 8));
      // The baud rate must match the ESC's. A port opened before is closed first.
      if (g_serial != null) g_serial.stop();
      // Opens the port at 115200 baud.
      g_serial    = new Serial(this, portPos, 115200);
      init_com    = 1;
      buttonSTART.setColorBackground(green_);
      buttonSTOP.setColorBackground(green_);
      // If live data is already on, READ and WRITE stay red, since both refuse to work while
      // graph_on is 1.
      if (graph_on==0) {
        buttonREAD.setColorBackground(green_);
        buttonWRITE.setColorBackground(green_);
      }
      graphEnable = true;
      g_serial.buffer(256);
      // The version check runs straight away and can block the sketch for up to 2 s if the ESC
      // does not answer.
      READ_FW_INFO();
   } else {
      // Closing resets the same flags and colours as a version mismatch, so the buttons that need
      // a port show red.
      txtlblWhichcom.setValue("Comm Closed");
      init_com = 0;
      buttonSTART.setColorBackground(red_);
      buttonSTOP.setColorBackground(red_);
      commListbox.setColorBackground(red_);
      buttonREAD.setColorBackground(red_);
      buttonWRITE.setColorBackground(red_);
      graphEnable = false;
      init_com = 0;   
      if (g_serial != null) g_serial.stop();
    }
  }

  // called from draw() while serial data is available
  public void processSerialData() {
    int cnt;
    int [] inBuffer = new int [100];
    // Bytes before an 'A' are consumed one per call and dropped, which resynchronises on the next
    // frame marker.
    if ( g_serial.read() == 'A' ) {
      cnt = 0;
      int timeout_1 = millis();
      do {   
        // The timeout is measured from the 'A'; a frame cut short is discarded without updating
        // any value.
        if (millis()-timeout_1 > 1000 )
          return;   // 1000ms timout for getting data
        if (g_serial.available()>0 ) {
          inBuffer[cnt] = g_serial.read();
          cnt++;
        }
      } 
      while (cnt<15);   // read the # bytes from the controller
      // Live frames are little-endian, low byte first, unlike the settings reply. For example,
      // bytes 208 and 7 give 7<<8 + 208 = 1792 + 208 = 2000.
      pwmF = (inBuffer[1]<<8)+(inBuffer[0]& 0xFF);
      rpmX =  (inBuffer[3]<<8)+(inBuffer[2]& 0xFF);
      voltF =  (inBuffer[5]<<8)+(inBuffer[4]& 0xFF);
      currentF =  (inBuffer[7]<<8)+(inBuffer[6]& 0xFF);
      // The raw throttle value is halved: 3000 becomes 1500.
      rcThrottle =  ((inBuffer[9]<<8)+(inBuffer[8]& 0xFF))/2;
      debug1 =  (inBuffer[11]<<8)+(inBuffer[10]& 0xFF);
      debug2 =  (inBuffer[13]<<8)+(inBuffer[12]& 0xFF);
      tempF =  (inBuffer[15]<<8)+(inBuffer[14]& 0xFF);
      
      // A zero or negative raw value gives rpm 0 instead of dividing by zero. For 14 poles and a
      // raw value of 1000: 9.6e8/(1000·6·7) = 9.6e8/42000 ≈ 22857.
      if (rpmX>0) {
      rpmF = 9.6e8f/(rpmX * 6 *(mPoleC.value()/2));
      } else {
      rpmF = 0;
      }
      // One sample goes into each of the five buffers per frame, so equal indexes in them refer to
      // the same frame.
      PWM.addVal(pwmF);
      RPM.addVal(rpmF);
      VOLTAGE.addVal(voltF);
      CURRENT.addVal(currentF);
      TEMP.addVal(tempF);
    }
  }

  // *********************************************************
  // DATA CLASS
  class cDataArray {
    /**
     * A fixed-size ring buffer: m_endIndex is the next slot to write, m_startIndex the oldest
     * sample, and m_curSize grows up to m_maxSize and then stays there.
     */
    float[] m_data;  
    int m_maxSize;
    int m_startIndex = 0;
    int m_endIndex = 0;   
    int m_curSize;

    cDataArray( int inMaxSize ) {
      m_maxSize = inMaxSize;
      m_data = new float[m_maxSize];
    }  

    /**
     * Once the buffer is full, each new value overwrites the oldest. With size 100, the 101st
     * value goes into slot 0 and the start moves to slot 1.
     */
    public void addVal( float val ) {  
      m_data[m_endIndex] = val;
      m_endIndex = (m_endIndex + 1) % m_maxSize;
      if( m_curSize == m_maxSize ) m_startIndex = (m_startIndex + 1) % m_maxSize;
      else m_curSize++;
    }

    /**
     * Index 0 is the oldest sample. With start 1 and size 100, index 99 maps to (1+99)%100 = slot
     * 0, the newest.
     */
    public float getVal( int index ) {
      return m_data[ (m_startIndex + index)%m_maxSize];
    }
    
    public int getCurSize() {
      return m_curSize;
    }
    
    public int getMaxSize() {
      return m_maxSize;
    }
    
    /**
     * Scans the raw slots from slot 0, not in ring order; the i == 0 test seeds the maximum with
     * the first slot, so all-negative data still gives a real value.
     */
    public float getMaxVal() {
      float maxVal = 0;
      for(int i=0;i<m_curSize-1;i++) {
        if( m_data[i] > maxVal || i == 0) maxVal = m_data[i];
      }
      return maxVal;
    }
    
    /**
     * Mirrors getMaxVal, with slot 0 seeding the minimum.
     */
    public float getMinVal() {
      float minVal = 0;
      for(int i=0;i<m_curSize-1;i++) {
        if( m_data[i] < minVal || i == 0) minVal = m_data[i];
      }
      return minVal;
    }
    
    public float getRange() {
      return getMaxVal() - getMinVal();
    }
    
  } // end datClass

  // *********************************************************
  // GRAPH CLASS
  class cGraph {
    /**
     * The coordinates are in window pixels, with y growing downward, so m_gBottom is larger than
     * m_gTop.
     */
    float   m_gWidth, m_gHeight;
    float   m_gLeft,  m_gBottom, m_gRight, m_gTop;

    /**
     * y is measured up from 20 px above the window's bottom edge. With windowsY 520, y 10 and
     * height 200, the bottom is at 490 and the top at 290.
     */
    cGraph( float x, float y, float inWidth, float inHeight ) {
      m_gWidth  = inWidth;
      m_gHeight = inHeight; 
      m_gLeft   = x;
      m_gBottom = windowsY -20 -y; 
      m_gRight  = x +inWidth;
      m_gTop    = windowsY -20 -y -m_gHeight;  
    }

    // the graph background comes from an image, nothing is drawn here
    public void drawGraphBox() {
    } // end drawGraphBox

    // draw the line plot
    public void drawLine( cDataArray inData, float yMin, float yMax ) {

      // Spacing comes from the maximum size, not the current one, so a buffer that is not yet full
      // fills from the left. Here 480/100 gives 4.8 px per sample.
      float step = m_gWidth/inData.getMaxSize();
      // Maps yMin..yMax onto the graph height. For PWM, 200/(2100+20) ≈ 0.0943 px per unit, so a
      // value of 2000 plots at 490 − 0.0943·2020 ≈ 299.4.
      float scaleY = m_gHeight/(yMax-yMin);

      // Draws one segment between each pair of neighbouring samples; with fewer than two samples,
      // nothing is drawn.
      for(int i=0;i<inData.getCurSize()-1;i++) {
        float x1 = m_gLeft+(step*i);
        float y1 = m_gBottom-(scaleY*(inData.getVal(i)-yMin)); 
        float x2 = m_gLeft+(step*(i+1));
        float y2 = m_gBottom-(scaleY*(inData.getVal(i+1)-yMin)); 
        line(x1, y1, x2, y2);
      }
    } // end drawLine
  } // end graphClass
  
  static public void main(String[] passedArgs) {
    // PApplet.main starts the sketch class named by the first argument; any command-line arguments
    // are appended after it.
    String[] appletArgs = new String[] { "UltraESC_Config_1_1" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}

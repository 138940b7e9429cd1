/*
 * Measures time since creation and turns it into an eased progress value. Callers must call update
 * before reading getProgress or isFinished, because neither reads the clock. Raw progress is
 * elapsed time over 400 ms, or over 100 ms in fast-animation mode.
 */
package unnamed;

public final class EasedTimer {        
  private final long startTime;    
  private long elapsed;
  public final Object value;
  public final int mode;
  
  public static EasedTimer create (Object value, int mode) {  
    return new EasedTimer(value, mode, System.currentTimeMillis());  
  }  
  
  public static EasedTimer createEmpty () {  
    // A start time of 0 makes elapsed the whole clock value, so the empty timer is finished at
    // once.
    return new EasedTimer(null, 0, 0);  
  } 
  
  public final void update () {  
    elapsed = System.currentTimeMillis() - startTime;  
  }  
  
  private EasedTimer (Object value, int mode, long startTime) {   
    super();
    this.value = value;
    this.mode = mode;
    this.startTime = startTime;
    elapsed = System.currentTimeMillis() - startTime;
  } 
  
  public final boolean isFinished() { 
    return getRawProgress() > 1; 
  } 
  
  private double sineProgress () {  
    double raw;  
    if ((raw = getRawProgress()) > 1) { return 1.0; }  
    // Quarter sine wave: raw 0.5 gives sin(π/4) ≈ 0.707, so progress rises fast and then slows
    // toward 1.
    return Math.sin((raw * 3.141592653589793) / 2);  
  }  
  
  public final double getProgress () {       
    if (mode == 2) { return sineProgress(); }  
    if (mode == 3) { return 1 - sineProgress(); }  
    // Other modes scale the eased value: mode 1 gives plain easing and mode 0 always gives 0.
    return mode * sineProgress();   
  }  
  
  private double getRawProgress () { 
    return elapsed / (Session.isFastAnimation() ? 100.0 : 400.0);   
  }  
  
}

/*
 * Runs a fixed-step game loop on its own thread for a full-screen canvas. Each step passes the
 * held-key bits to update, then calls logic and requests a repaint, and then waits out the rest of
 * a 50 ms slot. Key events set and clear bits in the shared static keys mask through mapKey.
 * Visibility changes only record a pending state, and the loop thread applies it between steps.
 * Subclasses call startLoop once after construction, and stopLoop ends the thread, after which
 * onStop runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameLoopCanvas extends Canvas implements Runnable
{
  private Thread thread;
  private boolean running;
  private boolean paused;
  private boolean stateChangePending;
  private int pendingState;
  /**
   * Static bit mask of held game keys, shared across instances; keyPressed and keyReleased change
   * only the bits that mapKey returns.
   */
  public static int keys;
  /**
   * Set while render runs, so a paint or repaint request that arrives during drawing is dropped.
   */
  private boolean painting;

   public GameLoopCanvas() {
    setFullScreenMode(true);
    paused = false;
    stateChangePending = false;
    thread = new Thread(this);
    thread.setPriority(Thread.MAX_PRIORITY);
  }



  public abstract void update(int input);
  
  public abstract void logic();
  
  public abstract void render(Graphics g);
  
  public abstract int mapKey(int keyCode);
  
  public abstract void onResume();
  
  public abstract void onPause();
  
  public abstract void onStart();
  
  public abstract void onStop();


  public final void run()
  {
    onStart();
    while (running) {
      long startTime = System.currentTimeMillis();
      if (!paused) {
        update(keys);
        logic();
        repaintCanvas();
      }
      // States 1 and 3 unpause, and states 2 and 4 pause. Any other value leaves paused unchanged
      // but still triggers onPause or onResume.
      if (stateChangePending) {
        stateChangePending = false;
        if (pendingState == 3) {
          paused = false;
        } else if (pendingState == 4) {
          paused = true;
        } else if (pendingState == 1) {
          paused = false;
        } else if (pendingState == 2) {
          paused = true;
        }
        if (paused) {
          onPause();
        } else {
          onResume();
        }
      }
      // one step per 50 ms at most
      long elapsed = System.currentTimeMillis() - startTime;
      // A 20 ms step sleeps for 30 ms. A step of 50 ms or more yields instead of sleeping.
      if (elapsed < 50L) {
        if (50L - elapsed > 0L) {
          try {
            Thread.sleep(50L - elapsed);
          } catch (Exception e) {
          }
          continue;
        }
      }
      Thread.yield();
    }


    thread = null;
    System.gc();
    onStop();
  }

  public final void paint(Graphics gfx) {
    if (painting) {
      return;
    }
    painting = true;
    render(gfx);
    painting = false;
  }

  public void keyPressed(int keyCode) { keys |= mapKey(keyCode); }

  public void keyReleased(int keyCode)
  {
    // Clears only the released key's bits, so other held keys stay set.
    keys &= (mapKey(keyCode) ^ 0xFFFFFFFF);
  }

  public final void hideNotify() { setState(2); }

  public final void showNotify()
  {
    setState(1);
  }

  public final int getWidth() { return 132; }

  public final int getHeight() { return 176; }


  public final int getGameAction(int keyCode) { return super.getGameAction(keyCode); }

  public final void repaintCanvas()
  {
    if (!painting) {
      repaint(0, 0, 132, 176);
    }
  }
  
  public final void setState(int newState)
  {
    pendingState = newState;
    stateChangePending = true;
  }
  
  public static void resetKeys()
  {
    keys = 0;
  }
  
   public final void startLoop() {
    running = true;
    thread.start();
  }

  public final void stopLoop() { running = false; }
}

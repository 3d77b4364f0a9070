/*
 * Moves one sprite in fixed point with 10 fractional bits: posX and posY hold position times 1024,
 * and gridX and gridY hold the whole-unit part recomputed after each move. Pins use step and
 * checkCollisions each tick and share static Bowling state for the ball's position, velocity and
 * locks. In pin modes, 0 stands, 3 wobbles on a timer, 2 slides with friction after a hit, and 1
 * is out of play. The other constructors set flags for sprites that restart through reset and
 * fall, sprites drawn at the ball position, and bouncing pieces moved by update.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
  public int gridX;
  public int gridY;
  public int posX;
  public int posY;
  public int prevX;
  public int prevY;
  public int startX;
  public int startY;
  public int velX;
  public int velY;
  public int angle;
  public int speed;
  public int hitMask;
  public int offX;
  public int offY;
  public int state;
  public int frame;
  public int frameIndex;
  public int spin;
  public int timer;
  public int stun;
  public int bitMask;
  public int bounceDir;
  public int kind;
  public int mode;
  public Sprite2[] frames;
  public boolean airborne;
  public boolean isMerged;
  public boolean isFixed;
  public boolean isPassive;
  public boolean isBonusPiece;
  public boolean isBouncing;
  public boolean hasHit;
  /**
   * Rows are indexed by state and hold indices into frames. step wraps frameIndex inside the
   * current row, and row 4 is the set launchTo switches to.
   */
  public static final int[][] animFrames = { { 0 }, { 1, 0, 3, 0 }, { 2, 0, 4, 0 }, { 1, 2, 3, 4 }, { 5, 6, 7, 8, 9, 10, 11, 12 } };
  

  /**
   * Per-frame nudges added to the grid position before scaling in draw, indexed by the frame value
   * itself.
   */
  public static final int[] offsetX = { 0, 0, 0, 0, 0, -9, -6, 0, 4, 8, 4, 0, -7 };
  public static final int[] offsetY = { 0, 0, 0, 0, 0, 0, -7, -9, -6, 0, 5, 8, 5 };
  

  public Sprite(Sprite2[] sprites, int x, int y)
  {
    frames = sprites;
    gridX = x;
    gridY = y;
    // Converts whole units to fixed point: x = 40 gives posX = 40960.
    posX = (x << 10);
    posY = (y << 10);
    startX = posX;
    startY = posY;
  }
  
  public Sprite(Sprite2[] sprites, int x, int y, int offset, int frame)
  {
    this(sprites, x, y);
    startX = posX;
    startY = posY;
    isMerged = true;
    angle = frame;
    reset();
  }
  
  public Sprite(Sprite2[] sprites)
  {
    this(sprites, Bowling.ballX, Bowling.ballY);
    startX = posX;
    startY = posY;
    isFixed = true;
  }
  
  public Sprite(Sprite2[] sprites, boolean passiveFlag)
  {
    this(sprites, Bowling.ballX, Bowling.ballY);
    startX = posX;
    startY = posY;
    isPassive = true;
  }
  
  public Sprite(Sprite2[] sprites, int x, int y, int playerId)
  {
    this(sprites, x, y);
    isBonusPiece = true;
    velY = -2048;
    // 90112 equals 88 << 10.
    startY = 90112;
    isBouncing = true;
    bounceDir = 1;
  }
  




  public final void update()
  {
    posX += velX;
    posY += velY;
    // velY swings between -4096 and 4096 in steps of 1024 per call, so the piece bobs. Starting
    // from -2048, it reaches 4096 after six calls and then turns.
    if (isBouncing) {
      if (bounceDir == 1) {
        velY += 1024;
        if (velY >= 4096) {
          velY = 4096;
          bounceDir = 0;
        }
      }
      else {
        velY -= 1024;
        if (velY <= -4096) {
          velY = -4096;
          bounceDir = 1;
        }
      }
    }
    gridX = (posX >> 10);
    gridY = (posY >> 10);
  }
  
  private void reset()
  {
    posX = startX;
    posY = startY;
    velX = ResourceReader.randomInt(4);
    velY = -(6192 + Math.abs(ResourceReader.randomInt(4096)));
    // A zero draw becomes 1, so the sprite always drifts sideways. velX is in whole units until
    // the shift below.
    if (velX == 0) {
      velX = 1;
    }
    if (angle % 2 == 0) {
      velY = ResourceReader.fixedMul(velY, 1200);
    }
    velX <<= 10;
    frameIndex = (angle % 4);
  }
  




  public final void step()
  {
    // Collects the bitMask of pins already handled in this tick, so checkCollisions reacts to each
    // pin once per pass.
    hitMask = 0;
    // hasHit lets the ball affect each sprite only once, and sprites in mode 1 ignore the ball.
    if ((isNearBall()) && (mode != 1) && (!hasHit)) {
      hasHit = true;
      // Bowling.inUpdate lets only one hit sound play until the next game tick clears it.
      if (!Bowling.inUpdate) {
        Bowling.inUpdate = true;
        switch (kind) {
        case 0: case 1: case 2: case 3: 
          SoundManager.getInstance().playSfx(7);
          break;
        case 4: case 6: 
          SoundManager.getInstance().playSfx(6);
          break;
        case 5: case 7: case 8: case 9: 
          SoundManager.getInstance().playSfx(5);
          break;
        default: 
          SoundManager.getInstance().playSfx(5);
        }
      }
      int motionAngle = ResourceReader.angleBetween(posX, posY, Bowling.prevTossX, Bowling.prevTossY);
      int speed = ResourceReader.fixedMul(850, Math.abs(Bowling.rollVelX) + Math.abs(Bowling.rollVelY));
      // Only the first idle sprite hit transfers momentum back to the ball, until recordScore
      // clears Bowling.scoreLocked.
      if ((mode == 0) && (!Bowling.scoreLocked)) {
        Bowling.knockTimer = 0;
        Bowling.scoreLocked = true;
        int force = Math.min(Math.abs(ResourceReader.fixedDiv(speed * 2, ResourceReader.fixedMul(speed, 850))), Math.abs(speed));
        int dx = ResourceReader.fixedMul(force, ResourceReader.cosFixed(motionAngle));
        int dy = ResourceReader.fixedMul(force, ResourceReader.sinFixed(motionAngle));
        Bowling.rollVelX += dx;
        Bowling.rollVelY += dy;
      }
      // The heading is motionAngle turned by 180, and speed is scaled again by 650, so a faster
      // ball throws the sprite harder.
      launchTo(motionAngle - 180, ResourceReader.fixedMul(speed, 650));
    }
    
    switch (mode) {
    case 0: 
      setState(0);
      break;
    // Wobbling: when timer reaches zero, a random draw whose absolute value exceeds 65 topples the
    // pin sideways at speed 2048, and otherwise it stands again.
    case 3: 
      prevX = posX;
      prevY = posY;
      timer -= 1;
      if (timer == 0) {
        if (Math.abs(ResourceReader.randomInt(100)) > 65) {
          mode = 2;
          setState(4);
          airborne = true;
          if (Math.abs(ResourceReader.randomInt(2)) == 0) {
            frameIndex = 4;
            speed = 2048;
            angle = 0;
            velX = speed;
          }
          else {
            frameIndex = 0;
            speed = 2048;
            angle = 180;
            velX = (-speed);
          }
          velY = 0;
        }
        else {
          mode = 0;
        }
      }
      // Wobble frames advance every 4 to 7 ticks: timer 30 gives every 7 ticks, timer 5 every 5
      // ticks, and timer 2 every 4 ticks.
      if ((Bowling.frameCounter % Math.min(7, Math.max(4, Math.abs(timer))) == 0) && (!airborne)) {
        frameIndex += 1;
      }
      break;
    case 2: 
      prevX = posX;
      prevY = posY;
      posX += velX;
      posY += velY;
      // Friction removes 128 from speed each tick until zero, so 2048 stops after 16 ticks. The
      // direction stays fixed because velocity is rebuilt from angle.
      speed -= 128;
      speed = Math.max(speed, 0);
      velX = ResourceReader.fixedMul(speed, ResourceReader.cosFixed(angle));
      velY = ResourceReader.fixedMul(speed, ResourceReader.sinFixed(angle));
      // Spin slows as the sprite slows: a velocity sum of 3072 gives n = 3, below 1024 gives n =
      // 6, and 6144 or more gives 1.
      int n = Math.max(1, 6 - (Math.abs(velX) + Math.abs(velY) >> 10));
      if ((velX + velY != 0) && (!airborne) && (Bowling.frameCounter % n == 0)) {
        frameIndex += spin;
      }
      break;
    default: 
      break;
    }
    
    gridX = (posX >> 10);
    gridY = (posY >> 10);
    // Keeps frameIndex inside the current state's row, wrapping both past the end and below zero.
    if (frameIndex >= animFrames[state].length) {
      frameIndex = 0;
    }
    else if (frameIndex < 0) {
      frameIndex = (animFrames[state].length - 1);
    }
    
    frame = animFrames[state][frameIndex];
    
    // Moving more than 12 units outside the 176 by 208 logical area stops the sprite and takes it
    // out of play.
    if ((gridX + 12 < 0) || (gridX - 12 > 176) || (gridY + 12 < 0) || (gridY - 12 > 208))
    {
      velY = 0;
      velX = 0;
      mode = 1;
    }
  }
  
  public final void fall()
  {
    posX += velX;
    posY += velY;
    velY += 1024;
    gridX = (posX >> 10);
    gridY = (posY >> 10);
    // Past y = 176, the sprite restarts from its start position with a new random velocity.
    if (gridY > 176) {
      reset();
    }
  }
  
  public final void spawn()
  {
    // Each call moves along angle and adds one to stun, which returnHome later counts back down.
    velX = ResourceReader.fixedMul(4096, ResourceReader.cosFixed(angle));
    velY = ResourceReader.fixedMul(4096, ResourceReader.sinFixed(angle));
    stun += 1;
    posX += velX;
    posY += velY;
    gridX = (posX >> 10);
    gridY = (posY >> 10);
  }
  
  public final void returnHome()
  {
    // While stun stays positive, the sprite waits. After that, it plays its frames at the ball
    // position every second tick, and after the last frame it resets to frame 0 with stun 0.
    stun -= 1;
    if (stun > 0) {
      return;
    }
    if (frameIndex == 0) {
      posX = (Bowling.ballX << 10);
      posY = (Bowling.ballY << 10);
    }
    if (Bowling.frameCounter % 2 == 0) {
      frameIndex += 1;
    }
    if (frameIndex >= frames.length) {
      posX = (Bowling.ballX << 10);
      posY = (Bowling.ballY << 10);
      frameIndex = 0;
      stun = 0;
    }
    gridX = (posX >> 10);
    gridY = (posY >> 10);
  }
  
  private void setState(int state)
  {
    this.state = state;
    frameIndex = 0;
  }
  




  public final void checkCollisions()
  {
    if (mode == 1) {
      return;
    }
    for (int i = 0; i < Bowling.pins.length; i++) {
      Sprite target;
      if (((target = Bowling.pins[i]) != this) && (target.mode != 1))
      {

        // A pin reacts only to pins that are sliding or wobbling, and hitMask limits that to once
        // per pass.
        if (((hitMask & target.bitMask) == 0) && ((target.mode == 2) || (target.mode == 3)) && (overlaps(target))) {
          hitMask |= target.bitMask;
          int angle = ResourceReader.angleBetween(posX, posY, target.prevX, target.prevY);
          int dist = ResourceReader.fixedMul(500, Math.abs(target.velX) + Math.abs(target.velY));
          // A slow contact (dist under 1792) makes this pin wobble and parks the other pin
          // pinRadiusFixed plus 5 units away along the contact angle. A faster contact launches
          // this pin instead, and a sliding pin is never stopped here.
          if ((dist < 1792) && (mode != 2)) {
            // A pin that is already wobbling keeps its timer and state.
            if (mode != 3) {
              mode = 3;
              // The state is chosen at random from 1 to 3, and the timer starts at 20 ticks or
              // more.
              setState(1 + Math.abs(ResourceReader.randomInt(3)));
              timer = (20 + Math.abs(ResourceReader.randomInt(40)));
              velX = 0;
              velY = 0;
            }
            target.velX = 0;
            target.velY = 0;
            target.posX = (posX + ResourceReader.fixedMul(Bowling.pinRadiusFixed + 5120, ResourceReader.cosFixed(angle)));
            target.posY = (posY + ResourceReader.fixedMul(Bowling.pinRadiusFixed + 5120, ResourceReader.sinFixed(angle)));
            target.gridX = (target.posX >> 10);
            target.gridY = (target.posY >> 10);
          }
          else {
            launchTo(angle - 180, dist);
          }
        }
      }
    }
  }
  
  private void launchTo(int angle, int speed) {
    // The random spin and start frame are chosen only on first entry to state 4, so later launches
    // keep them.
    if (state != 4) {
      setState(4);
      spin = ResourceReader.randomInt(2);
      frameIndex = Math.abs(ResourceReader.randomInt(animFrames[4].length));
    }
    // Adds a random offset to the heading, and wrapAngle keeps the result in range.
    this.angle = ResourceReader.wrapAngle(angle + ResourceReader.randomInt(10));
    this.speed = speed;
    velX = ResourceReader.fixedMul(speed, ResourceReader.cosFixed(this.angle));
    velY = ResourceReader.fixedMul(speed, ResourceReader.sinFixed(this.angle));
    mode = 2;
  }
  

  private boolean overlaps(Sprite other)
  {
    int dx = other.gridX - gridX;
    int dy = other.gridY - gridY;
    // Compares squared whole-unit distance with a squared threshold, avoiding a square root.
    return dx * dx + dy * dy <= Bowling.pinHitThresholdSq;
  }
  
  private boolean isNearBall() {
    // The shift applies after the subtraction, so it converts the difference and not posX alone.
    int dx = Bowling.tossX - posX >> 10;
    int dy = Bowling.tossY - posY >> 10;
    return dx * dx + dy * dy <= Bowling.pinHitRadiusSq;
  }
  










  public final void draw(Graphics g, int x, int y, boolean shadowPass)
  {
    // These sprites ignore the x and y offset and scaling. Fixed ones are hidden while stun is
    // positive, and passive ones while stun exceeds 14.
    if ((isMerged) || (isBonusPiece) || (isFixed) || (isPassive)) {
      if (((!isFixed) || (stun <= 0)) && ((!isPassive) || (stun <= 14))) {
        int xBase = frames[0].width >> 1;
        if (isBonusPiece) {
          // Bonus pieces align their left edge to gridX instead of centring on frame 0's width.
          xBase = 0;
        }
        frames[frameIndex].draw(g, gridX - xBase, gridY - (frames[0].height >> 1));
      }
      return;
    }
    

    else if (mode == 3)
    {
      // A wobbling pin jitters one pixel in a direction set by the current frame. Frames without a
      // case keep the previous offset.
      switch (frame) {
      case 0: 
        offX = 0;
        offY = 0;
        break;
      case 1: 
        offX = -1;
        offY = 0;
        break;
      case 2: 
        offX = 0;
        offY = -1;
        break;
      case 3: 
        offX = 1;
        offY = 0;
        break;
      case 4: 
        offX = 0;
        offY = 1;
      }
      
    }
    
    if (mode != 1)
    {
      if (shadowPass) {
        int shadow = 0;
        // Standing and wobbling pins cast their shadow 2 units further along both axes than
        // sliding pins.
        if (mode != 2) {
          shadow = 2;
        }
        if (Bowling.bigPinShadow != null) {
          Bowling.bigPinShadow.draw(g, x + toScreen(gridX + shadow - Bowling.shadowOffset), y + toScreen(gridY + shadow - Bowling.shadowOffset));
        }

      }
      else
      {
        frames[frame].draw(g, x + toScreen(gridX + offsetX[frame]) - (frames[frame].width >> 1) + offX, y + toScreen(gridY + offsetY[frame]) - (frames[frame].height >> 1) + offY);
      }
    }
  }
  
  // scales from the 176-wide logical space to the 132-pixel screen
  public static int toScreen(int coord) {
    // Maps 176 to 132 and 88 to 66. Integer division truncates, so 1 maps to 0.
    return coord * 132 / 176;
  }
}

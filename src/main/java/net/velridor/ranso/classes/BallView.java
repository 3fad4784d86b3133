/*
 * Draws balls falling under JBox2D physics inside a ring-shaped wall on a SurfaceView, over an
 * optional background ring image. Sizes scale with the view width through sizeRate, which
 * onSizeChanged sets. Each surfaceChanged calls init, which builds a fresh World, lays the wall,
 * re-adds every ball recorded in ballsList and starts a single-thread scheduler that draws and
 * then steps the world about every 33 ms. addBall, setGravity, init and the render task all lock
 * the view, so world changes never overlap a step, and surfaceDestroyed stops the scheduler.
 */
package net.velridor.ranso.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class BallView extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = "BallView";

  private World mWorld;
  /**
   * Frame period in microseconds (about 30 frames per second), matching the 0.033333 s time step
   * passed to mWorld.step.
   */
  private final long mFrameInterval = 33333;
  private int mDisplayWidth;
  private int mDisplayHeight;
  private ScheduledExecutorService mDrawExecutor;

  /**
   * Records the parameters of every ball added so init can rebuild them in a new World; a ball is
   * listed only once its body has been created.
   */
  private ArrayList<BodyInfo> ballsList;
  private Bitmap scaled;
  /**
   * Pixels per design unit, with the layout treated as 235 units wide: a 470 px wide view gives
   * 2.0. It scales the ball radius, the wall inset and the drop height.
   */
  private double sizeRate;

  /**
   * Holds what addBall needs to recreate a ball; the physics position is kept by the Body, not by
   * x and y here.
   */
  class BodyInfo {
      private int type;
      private boolean isMenstruation;
      private boolean isRest;
      private String packageName;
      private int x, y;
      public int getType() {
          return type;
      }
      public boolean isMenstruation() {
          return isMenstruation;
      }
      public boolean isRest() {return isRest;}
      public String getPackageName() {
          return packageName;
      }
      public int getX() {
          return x;
      }

      public void setX(int x) {
          this.x = x;
      }

      public int getY() {
          return y;
      }

      public void setY(int y) {
          this.y = y;
      }

      public BodyInfo(int type, boolean isMenstruation, boolean isRest, String packageName) {
          this.type = type;
          this.isMenstruation = isMenstruation;
          this.isRest = isRest;
          this.packageName = packageName;
      }
  }

  /**
   * Each constructor registers the view for its own surface callbacks and turns drawing back on,
   * since a SurfaceView skips onDraw by default.
   */
  public BallView(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    this.setWillNotDraw(false);
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
  }

  public BallView(Context context, AttributeSet attr) {
    super(context, attr);
    this.setWillNotDraw(false);
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
  }

  public BallView(Context context) {
    super(context);
    this.setWillNotDraw(false);
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
  }

    /**
     * Maps a tilt reading to world gravity, scaled by 10 with x negated: x = 0.5, y = 1 gives (-5,
     * 10). Before init has created the world the call does nothing.
     */
    public synchronized void setGravity(float x, float y) {
      if (mWorld != null) {
          // Set gravity
          int GRAVITY = 10;
          mWorld.setGravity(new Vec2(x * GRAVITY * -1, y * GRAVITY));
      }
      }

      @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      Log.d(TAG, "onSizeChanged");
      super.onSizeChanged(w, h, oldw, oldh);

      mDisplayWidth = w;
      mDisplayHeight = h;

      // Floating-point division keeps the fraction: 300 px wide gives about 1.277.
      sizeRate = mDisplayWidth/235.0;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
      Log.d(TAG, "surfaceCreated");
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.d(TAG, "surfaceChanged");
      // Rebuilds the whole simulation on each surface change, so bodies restart from their drop
      // position and are not carried over.
      init();
    }

    @Override public synchronized void surfaceDestroyed(SurfaceHolder holder) {
      Log.d(TAG, "surfaceDestroyed");
      // Stops the rendering loop before the surface goes; the next surfaceChanged starts a new one.
      if (mDrawExecutor != null) {
          mDrawExecutor.shutdown();
      }
    }

    public void showCircle(int day_count, int step, int type, String packageName) {

        // Scales progress to a frame from 1 to 65: day_count 10 with step 20 gives 32.5, truncated
        // to 32, so type 1 loads "ring_bl_32". A step of 0 makes the double division infinite or
        // NaN; the clamps below turn infinity into 65 and NaN, which casts to 0, into 1.
        int n = (int)((double)day_count/step*65);
        if (n < 1) {
            n = 1;
        }
        if (n > 65) {
            n = 65;
        }
        int image_resource = 0;
        if (type == 1) {
            image_resource = getResources()
                    .getIdentifier(String.format("ring_bl_%02d", n), "drawable", packageName);
        }  else if (type == 2) {
            image_resource = getResources()
                    .getIdentifier(String.format("ring_pk_%02d", n), "drawable", packageName);
        } else if (type == 3) {
            image_resource = getResources()
                    .getIdentifier(String.format("ring_ye_%02d", n), "drawable", packageName);
        } else if (type == 4) {
            image_resource = getResources()
                    .getIdentifier(String.format("ring_pl_%02d", n), "drawable", packageName);
        }
        else {
            // Any type other than 1 to 4 leaves the current background unchanged.
            return;
        }

        //　取得したドローアブルからBitmap取得
        Bitmap background = BitmapFactory.decodeResource(getResources(), image_resource);

        // Scales the image so its height matches the view's and keeps its aspect ratio: a 1300 px
        // tall image on a 650 px view gives asp 2, so both sides are halved.
        float asp = (float) background.getHeight() / this.getHeight();
        int wd = Math.round(background.getWidth() / asp);
        int hg = Math.round(background.getHeight() / asp);

        scaled = Bitmap.createScaledBitmap(background, wd, hg, true);
    }

    /**
     * Drops the ball at the horizontal centre, 20 units down: with sizeRate 2 on a 470 px view
     * that is (235, 40).
     */
    public void addBall(int type, boolean isMenstruation, boolean isRest, String packageName) {

        float x = mDisplayWidth / 2.0f;
        float y = (float) (20 * sizeRate);

        addBall(x,y,type,isMenstruation, isRest, packageName);
    }

    /**
     * Relies on mWorld having been created by init. The image name joins colour and pattern, for
     * example type 2 as the fifth ball gives "ball_2_pk_heart".
     */
    public synchronized void addBall(float x, float y, int type, boolean isMenstruation, boolean isRest, String packageName) {

        if (ballsList == null) {
            ballsList = new ArrayList<BodyInfo>();
        }

        // ボールカラー
        String drawingType = "";
        switch (type) {
            case 1:
                drawingType = "1_bl";
                break;

            case 2:
                drawingType = "2_pk";
                break;

            case 3:
                drawingType = "3_ye";
                break;

            case 4:
                drawingType = "4_pl";
                break;

            default:
                return;
        }

        // 絵柄
        String s = "";
        // The pattern cycles over ten slots by how many balls are already listed, so the eleventh
        // ball repeats the first pattern.
        switch (ballsList.size() % 10) {
            case 0:
                s = "_01";
                break;
            case 1:
                s = "_02";
                break;
            case 2:
                s = "_03";
                break;
            case 3:
                s = "_04";
                break;
            case 4:
                s = "_heart";
                break;
            case 5:
                s = "_05";
                break;
            case 6:
                s = "_03";
                break;
            case 7:
                s = "_02";
                break;
            case 8:
                s = "_04";
                break;
            case 9:
                s = "_rabbit";
                break;
            default:
                s = "_01";
                break;
        }

        // 生理
        if (isMenstruation) {
            // Menstruation takes precedence over rest, and both drop the colour, giving
            // "ball_star" or "ball_rest" for any type.
            drawingType = "";
            s = "star";
        }

        // 休み
        else if (isRest) {
            drawingType = "";
            s = "rest";
        }

        s = "ball_"+drawingType + s;

        //　取得したドローアブルのID照会
        int image_resource = getResources()
                .getIdentifier(s, "drawable", packageName);

        //　取得したドローアブルからBitmap取得
        Bitmap ball = BitmapFactory.decodeResource(getResources(), image_resource);

        CircleShape circleShape = new CircleShape();
        // The radius is cut to whole pixels: sizeRate 1.277 gives 12.
        circleShape.m_radius = (int) (10 * sizeRate);

        BodyDef bodyDef = new BodyDef();
        bodyDef.position.set(x, y);
        // The ball's bitmap is stored as body user data; the render loop tells balls from wall
        // pieces by this, since wall pieces hold the string "wall".
        bodyDef.userData = ball;
        bodyDef.type = BodyType.DYNAMIC;

        Body b = mWorld.createBody(bodyDef);


        if (b != null) {
            ballsList.add(new BodyInfo(type, isMenstruation, isRest, packageName));

            Log.d(TAG,b.toString());

            FixtureDef fd = new FixtureDef();
            fd.shape = circleShape;
            fd.density = 1.0f;
            fd.friction = 1.0f;
            // Low restitution makes balls settle instead of bouncing; category 1 lets them collide
            // with each other and the wall under default filtering.
            fd.restitution = 0.2f;
            fd.filter.categoryBits = 1;
            b.createFixture(fd);
        }
    }

    private synchronized void init() {

        Vec2 gravity = new Vec2(0.0f, 10.0f);

        // Create new World.
        mWorld = new World(gravity);

        // Create circle wall.
        createCircleWall();


        // Add ball
        if (ballsList != null) {
            // Copies the records before clearing because addBall appends to ballsList, and
            // iterating the same list while adding would throw ConcurrentModificationException.
            // Re-adding in the old order also gives each ball its old pattern, since the pattern
            // depends on the list size.
            ArrayList<BodyInfo> list = new ArrayList<BodyInfo>();
            for (BodyInfo b : ballsList) {
                list.add(new BodyInfo(b.getType(), b.isMenstruation(), b.isRest(), b.getPackageName()));
            }
            ballsList.clear();

            for (BodyInfo b : list) {
                addBall(b.getType(), b.isMenstruation(), b.isRest(), b.getPackageName());
            }

        }

        // Rendering loop; the previous one, if any, stops first.
        if (mDrawExecutor != null) {
            // Shuts down the previous loop so two tasks never draw to the same surface.
            mDrawExecutor.shutdown();
        }
        mDrawExecutor = Executors.newSingleThreadScheduledExecutor();
        mDrawExecutor.scheduleAtFixedRate(new Runnable() {
            @Override public void run() {

                // The world is stepped and drawn under the view's lock, which addBall, setGravity and
                // init also hold, so the UI thread never changes it mid-step.
                synchronized (BallView.this) {
                    // Draw Objects

                    SurfaceHolder holder = getHolder();
                    // Drawing happens on the scheduler thread; lockCanvas blocks until the surface
                    // buffer is free.
                    final Canvas canvas = holder.lockCanvas();

                    if (scaled != null) {
                        canvas.drawBitmap(scaled, 0, 0, null);
                    }
                    else {
                        // background white
                        canvas.drawColor(Color.WHITE);
                    }

                    Paint paintWall = new Paint();
                    paintWall.setColor(Color.TRANSPARENT);

                    // Wall pieces are drawn with a fully transparent paint, so the ring of bodies
                    // is not visible.
                    for (Body b = mWorld.getBodyList(); b != null; b = b.getNext()) {
                        if (b.getUserData() == "wall") {
                            canvas.drawCircle(b.getPosition().x, b.getPosition().y, 5.0f, paintWall);
                        }
                    }

                    for (Body b = mWorld.getBodyList(); b != null; b = b.getNext()) {

                        // Every non-wall body is a ball, so the code below assumes one circle
                        // fixture and Bitmap user data.
                        if (b.getUserData().equals("wall")) {
                            continue;
                        }

                        Vec2 position = b.getPosition();
                        float radius;
                        Fixture f = b.getFixtureList();
                        Shape s = f.getShape();

                        CircleShape cs = (CircleShape) s;
                        radius = cs.m_radius;

                        Bitmap image = ((Bitmap) b.getUserData());

                        canvas.save();
                        // Box2D angles are in radians and Canvas rotates in degrees; rotating
                        // about the body centre makes the image spin in place.
                        canvas.rotate((float) (b.getAngle()  * 180 / Math.PI), position.x, position.y);
                        canvas.drawBitmap(image, position.x - radius, position.y - radius,new Paint(Paint.ANTI_ALIAS_FLAG));
                        canvas.restore();
                    }


                    // The frame is posted before the step, so each frame shows the state from
                    // before that step.
                    holder.unlockCanvasAndPost(canvas);

                    // Tick world
                    mWorld.step(0.033333f, 8, 8);
                }
            }
        }, mFrameInterval, mFrameInterval, TimeUnit.MICROSECONDS);
    }

    private void createCircleWall() {

        float cx = mDisplayWidth/2.0f;
        float cy = mDisplayHeight/2.0f;

        // Insets the ring from the view edge by 7 units: width 470 with sizeRate 2 gives r = 235 -
        // 14 = 221. The ring is centred on the view, so on a tall view it uses the full width and
        // is centred vertically.
        float r = (mDisplayWidth/2) - (int) (7 * sizeRate);

        // Places one tiny static box every degree, 361 in all with 0 and 360 at the same point,
        // forming a closed circle the balls cannot pass.
        for (int i = 0; i <= 360; i++) {
            final double rad = i * (Math.PI / 180);

            float x = (float) Math.cos(rad)*r+cx;
            float y = (float) Math.sin(rad)*r+cy;

            BodyDef bd = new BodyDef();
            bd.type = BodyType.STATIC;
            bd.position.set(x, y);
            Body b = mWorld.createBody(bd);

            PolygonShape s = new PolygonShape();
            s.setAsBox(0.05f, 0.05f);

            FixtureDef fd = new FixtureDef();
            fd.shape = s;
            fd.density = 1.0f;
            b.createFixture(fd);

            b.setUserData("wall");
        }
    }

}

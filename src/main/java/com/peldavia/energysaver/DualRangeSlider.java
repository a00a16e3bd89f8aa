/*
 * Draws a two-thumb slider and handles its touches, for a range from 21 to 29 in 0.1 steps,
 * keeping the two values at least 1.0 apart and optionally marking an actual value above the
 * track. A touch must land near a thumb and be held for 200 ms before dragging changes anything;
 * moving away early hands the gesture back to the parent. While dragging, onChanged fires on every
 * move, and onReleased fires once when an unlocked drag ends. setValues also reports through
 * onChanged.
 */
package com.peldavia.energysaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class DualRangeSlider extends View {
    public interface Listener { void onChanged(float low, float high); void onReleased(float low, float high); }
    /**
     * GAP is the minimum distance kept between low and high, and values snap to multiples of STEP.
     */
    private static final float MIN = 21f, MAX = 29f, STEP = 0.1f, GAP = 1.0f;
    private static final long HOLD_MS = 200;
    private float low = 24f, high = 26f;
    /**
     * NaN or infinity means no actual-value marker is drawn.
     */
    private float actual = Float.NaN;
    private int active = 0; // 1 low, 2 high
    /**
     * Set by the hold timer; until then, moves do not change values.
     */
    private boolean unlocked = false;
    private Listener listener;
    private final Handler holdHandler = new Handler(Looper.getMainLooper());
    private final Runnable unlockRunnable = () -> {
        // Holding a thumb long enough unlocks dragging until the gesture ends.
        if (active != 0) { unlocked = true; invalidate(); }
    };
    /**
     * Touch-down position, used to measure how far the finger strays before the hold completes.
     */
    private float downX, downY;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean modeMuted = false;

    public DualRangeSlider(Context c, AttributeSet a) {
        super(c,a);
        track.setStrokeWidth(dp(6));
        selected.setStrokeWidth(dp(6));
        track.setStrokeCap(Paint.Cap.ROUND);
        selected.setStrokeCap(Paint.Cap.ROUND);
        // Horizontal padding leaves room for the thumbs at the track ends; xFor and valueFor map
        // between the padding edges.
        setPadding((int) dp(14), 0, (int) dp(14), 0);
        applyEnabledColours();
    }
    public void setActual(float value) { actual = value; invalidate(); }
    private float dp(float v){ return v * getResources().getDisplayMetrics().density; }
    private float sp(float v){ return v * getResources().getDisplayMetrics().scaledDensity; }
    /**
     * The track sits 16dp above the bottom, leaving space above it for the actual-value label.
     */
    private float trackY() { return getHeight() - dp(16); }
    public float getHigh(){return high;} public float getLow(){return low;}
    public void setListener(Listener l){listener=l;}
    /**
     * Low is limited to 21..28 and high to low+1..29. For example, setValues(28.5, 28.7) gives low
     * 28.0 and high 29.0.
     */
    public void setValues(float l, float h){ low=round(l); high=round(h); low=clamp(low,MIN,MAX-GAP); high=clamp(high,low+GAP,MAX); invalidate(); if(listener!=null)listener.onChanged(low,high);}
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling mid-gesture cancels the hold timer and returns touch interception to the
        // parent.
        if (!enabled) { holdHandler.removeCallbacks(unlockRunnable); active = 0; unlocked = false; if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(false); }
        applyEnabledColours();
        // Alpha is kept at 1, so disabling does not fade the view.
        setAlpha(1f);
        invalidate();
    }

    public void setModeMuted(boolean muted) {
        modeMuted=muted; applyEnabledColours(); invalidate();
    }
    private void applyEnabledColours() {
        // Muted mode switches the track, range and thumbs to a different set of colours.
        track.setColor(modeMuted ? 0xFFCDD0D4 : 0xFFBAC8D6);
        selected.setColor(modeMuted ? 0xFFA9AFB7 : 0xFF0875E9);
        thumb.setColor(modeMuted ? 0xFFA9AFB7 : 0xFF0875E9);
    }
    private float clamp(float v,float a,float b){return Math.max(a,Math.min(b,v));}
    private float round(float v){return Math.round(v/STEP)*STEP;}
    /**
     * Maps a touch x to a snapped value. With content from 40 px to 440 px, x = 240 gives fraction
     * 0.5 and value 21 + 0.5 × 8 = 25.0; points outside the track clamp to 21 or 29.
     */
    private float valueFor(float x){float l=getPaddingLeft(), r=getWidth()-getPaddingRight(); return round(MIN+clamp((x-l)/(r-l),0,1)*(MAX-MIN));}
    private float xFor(float v){float l=getPaddingLeft(), r=getWidth()-getPaddingRight(); return l+(v-MIN)/(MAX-MIN)*(r-l);}
    @Override protected void onDraw(Canvas c){
        super.onDraw(c);
        float y=trackY();
        c.drawLine(xFor(MIN),y,xFor(MAX),y,track);
        c.drawLine(xFor(low),y,xFor(high),y,selected);
        // The held thumb grows from 9dp to 12dp once it is unlocked.
        c.drawCircle(xFor(low),y,dp(unlocked && active==1?12:9),thumb);
        c.drawCircle(xFor(high),y,dp(unlocked && active==2?12:9),thumb);
        if(Float.isNaN(actual)||Float.isInfinite(actual))return;
        // The marker position is clamped to the track, but the label shows the unclamped actual
        // value.
        float ax=xFor(clamp(actual,MIN,MAX)); float triSize=5f;
        indicator.setColor(0xFFFF8900); indicator.setTextSize(sp(13)); indicator.setTypeface(Typeface.DEFAULT_BOLD); indicator.setTextAlign(Paint.Align.CENTER);
        String label=String.format(Locale.US,"%.1f°C",actual); float tw=indicator.measureText(label),rad=dp(5),h=Math.max(dp(25),sp(13)+dp(8));
        // The label box centre is kept far enough from both edges that the whole box stays inside
        // the view.
        float cx=clamp(ax,tw/2+dp(16)/2+dp(2),getWidth()-tw/2-dp(16)/2-dp(2)); float bot=y-dp(16),top=bot-h;
        // The pointer tip stays at the actual position while its base is clamped within the box
        // width, so it still joins the box when the box is pushed in from an edge.
        float triBaseX=clamp(ax,cx-tw/2-dp(8)+dp(6),cx+tw/2+dp(8)-dp(6)); Path tri=new Path(); tri.moveTo(ax,y-dp(triSize)); tri.lineTo(triBaseX-dp(triSize),bot); tri.lineTo(triBaseX+dp(triSize),bot); tri.close(); c.drawPath(tri,indicator);
        // The text baseline is centred vertically in the box using the font ascent and descent.
        c.drawRoundRect(cx-tw/2-dp(8),top,cx+tw/2+dp(8),bot,rad,rad,indicator); indicator.setColor(0xFFFFFFFF); Paint.FontMetrics fm=indicator.getFontMetrics(); float by=(top+bot-fm.ascent-fm.descent)/2f; c.drawText(label,cx,by,indicator);
    }
    @Override public boolean onTouchEvent(MotionEvent e){
        if(!isEnabled()) return false; float y=trackY();
        if(e.getAction()==MotionEvent.ACTION_DOWN){
            float dl=(float)Math.hypot(e.getX()-xFor(low),e.getY()-y), dh=(float)Math.hypot(e.getX()-xFor(high),e.getY()-y);
            // Touches more than 24dp from both thumbs are not consumed, so the parent can handle
            // them.
            if(Math.min(dl,dh)>dp(24))return false;
            performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            // Ties choose the low thumb. The parent is told not to intercept, and the unlock timer
            // starts.
            active=dl<=dh?1:2; unlocked=false; downX=e.getX(); downY=e.getY(); getParent().requestDisallowInterceptTouchEvent(true); holdHandler.postDelayed(unlockRunnable,HOLD_MS); invalidate(); return true;
        }
        if(e.getAction()==MotionEvent.ACTION_MOVE){
            if(active==0) return true;
            if(!unlocked){
                // Moving more than 18dp before the hold completes abandons the gesture and lets
                // the parent intercept again.
                if(Math.hypot(e.getX()-downX,e.getY()-downY)>dp(18)){
                    holdHandler.removeCallbacks(unlockRunnable); active=0; getParent().requestDisallowInterceptTouchEvent(false); invalidate();
                }
                return true;
            }
            // Each thumb is limited by the other thumb plus GAP: with high at 26.0, dragging low
            // upward stops at 25.0.
            float v=valueFor(e.getX()); if(active==1)low=clamp(v,MIN,high-GAP);else high=clamp(v,low+GAP,MAX); invalidate(); if(listener!=null)listener.onChanged(low,high); return true;
        }
        if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){
            // onReleased fires only if a drag was unlocked, so a short tap changes nothing and
            // reports nothing.
            holdHandler.removeCallbacks(unlockRunnable); boolean sent=unlocked; unlocked=false; getParent().requestDisallowInterceptTouchEvent(false); active=0; invalidate(); if(sent&&listener!=null)listener.onReleased(low,high); return true;
        }
        return true;
    }
}

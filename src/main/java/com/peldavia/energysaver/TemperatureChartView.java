/*
 * Plots calibrated temperature readings over a 6- or 24-hour window ending now, shading the area
 * under the curve by the AC status in force and drawing the low and high target limits as step
 * lines. Callers feed readings through addSample, status changes through addStatus and limits
 * through setTargetRange. Each change becomes a State snapshot in a timestamp-ordered list that
 * onDraw looks up by time. A history sync clears both lists and throttles redraws until
 * endHistorySync, and entries older than a day are pruned on each insert.
 */
package com.peldavia.energysaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TemperatureChartView extends View {
    /**
     * Holds one reading; only cal is plotted, and raw is stored but never drawn.
     */
    static class Sample { long timestamp; float raw; float cal; Sample(long t,float r,float c){timestamp=t; raw=r; cal=c;} }
    /**
     * Snapshot of the AC status and target range that holds from timestamp until the next State.
     */
    static class State { long timestamp; String ac; float low; float high; State(long t,String a,float l,float h){timestamp=t;ac=a;low=l;high=h;} }
    /**
     * remember keeps states sorted by timestamp; pts is kept in arrival order.
     */
    private static final long DAY=86400000L; private final ArrayList<Sample> pts=new ArrayList<>(); private final ArrayList<State> states=new ArrayList<>();
    private float targetLow=Float.NaN,targetHigh=Float.NaN; private String currentAc="OFF"; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final SimpleDateFormat tf=new SimpleDateFormat("HH:mm", Locale.getDefault());
    private long window=6L*60L*60L*1000L; // 6h or 24h selection
    public TemperatureChartView(Context c, AttributeSet a){super(c,a);} 
    public void clearHistory(){ pts.clear(); states.clear(); invalidate(); }
    /**
     * While syncing, redraws are throttled and setTargetRange stops recording states, so replayed
     * history is not interleaved with live snapshots.
     */
    private boolean historySyncing=false;
    private long lastSyncRedraw=0L;
    public void beginHistorySync(){ historySyncing=true; lastSyncRedraw=0L; pts.clear(); states.clear(); invalidate(); }
    public void cancelHistorySync(){ historySyncing=false; invalidate(); }
    /**
     * The live range is adopted only when both values are finite and low does not exceed high, and
     * it is stamped at the current time so the target lines reach the right edge.
     */
    public void endHistorySync(Float liveLow, Float liveHigh){ historySyncing=false; if(liveLow!=null&&liveHigh!=null&&Float.isFinite(liveLow)&&Float.isFinite(liveHigh)&&liveLow<=liveHigh){ targetLow=liveLow; targetHigh=liveHigh; remember(System.currentTimeMillis()); } invalidate(); }
    private void requestRedraw(){
        // During a sync, a burst of samples redraws at most once per 350 ms: calls at 0, 100 and
        // 400 ms invalidate at 0 and 400 only.
        if(!historySyncing){ invalidate(); return; }
        long now=SystemClock.uptimeMillis();
        if(now-lastSyncRedraw>=350L){ lastSyncRedraw=now; invalidate(); }
    }
    /**
     * Any value of 24 or more selects 24 hours; everything else falls back to 6.
     */
    public void setHours(int h){ window=(h>=24?24L:6L)*60L*60L*1000L; invalidate(); }
    /**
     * Non-finite, inverted or unchanged ranges are ignored, so repeated identical updates add no
     * states.
     */
    public void setTargetRange(float lo,float hi){ if(!Float.isFinite(lo)||!Float.isFinite(hi)||lo>hi){return;} if(Float.compare(targetLow,lo)==0&&Float.compare(targetHigh,hi)==0)return; targetLow=lo; targetHigh=hi; if(!historySyncing)remember(System.currentTimeMillis()); requestRedraw(); }
    public void addStatus(long t,String ac){ currentAc=ac; remember(t); requestRedraw(); }
    /**
     * Inserts in timestamp order by scanning back from the end; a state with the same timestamp
     * replaces the old one. Nothing is recorded until both targets are finite.
     */
    private void remember(long t){ if(!Float.isFinite(targetLow)||!Float.isFinite(targetHigh))return; State next=new State(t,currentAc,targetLow,targetHigh); int pos=states.size(); while(pos>0&&states.get(pos-1).timestamp>t)pos--; if(pos>0&&states.get(pos-1).timestamp==t)states.set(pos-1,next); else states.add(pos,next); prune(System.currentTimeMillis()); }
    /**
     * The last entry older than a day is kept, so the value at the cut is still known. With cut at
     * 100 and timestamps 50, 80 and 120, only 50 is removed.
     */
    private void prune(long now){ long cut=now-DAY; while(pts.size()>1&&pts.get(1).timestamp<cut)pts.remove(0); while(states.size()>1&&states.get(1).timestamp<cut)states.remove(0);} 
    public void addSample(long t,float raw,float cal){ pts.add(new Sample(t,raw,cal)); if(Float.isFinite(targetLow)&&Float.isFinite(targetHigh)&&states.isEmpty())remember(t); prune(t); requestRedraw(); }
    /**
     * A state is recorded only when the status or either limit differs from the newest state, so
     * steady readings add no states.
     */
    public void addSample(long t,float raw,float cal,String ac,float lo,float hi){ currentAc=ac; if(Float.isFinite(lo)&&Float.isFinite(hi)){targetLow=lo;targetHigh=hi;} pts.add(new Sample(t,raw,cal)); if(Float.isFinite(targetLow)&&Float.isFinite(targetHigh)&&(states.isEmpty()||!states.get(states.size()-1).ac.equals(ac)||states.get(states.size()-1).low!=targetLow||states.get(states.size()-1).high!=targetHigh))remember(t); prune(t); requestRedraw(); }
    /**
     * Returns the latest state at or before t, or null when all states are later; the early break
     * depends on the sorted order.
     */
    private State stateAt(long t){ State out=null; for(State s:states){ if(s.timestamp<=t) out=s; else break; } return out; }
    /**
     * Maps 21–29 °C onto bottom–top, so 25 °C lands halfway. timeToX maps the window linearly
     * across the plot width.
     */
    private float valueToY(float v,float top,float bottom){return bottom-(v-21f)/8f*(bottom-top);} private float timeToX(long t,long start,float left,float right){return left+(right-left)*(t-start)/window;} private int statusColor(String status){
        String s=status.toLowerCase(Locale.US);
        // The idle/fan test comes first, so a status containing both "fan" and "off" is coloured
        // amber.
        if(s.contains("idle")||s.contains("fan")) return Color.argb(75,245,185,75);
        if(s.contains("off")||s.contains("stop")) return Color.argb(75,165,173,185);
        return Color.argb(65,55,145,235);
    }
    /**
     * Fixed margins leave room for the degree labels on the left and the time labels below. Hour
     * ticks fall every 6 h on the 24 h view and every 2 h on the 6 h view, and each label is
     * clamped inside the view width.
     */
    @Override protected void onDraw(Canvas c){ super.onDraw(c); float left=68,top=18,right=getWidth()-48,bottom=getHeight()-45; if(right<=left||bottom<=top)return; long end=System.currentTimeMillis(); long start=end-window; paint.setTypeface(Typeface.DEFAULT); paint.setStrokeWidth(1f); paint.setTextSize(22f); paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffdee4eb); for(int v=21;v<=29;v+=2){float y=valueToY(v,top,bottom); c.drawLine(left,y,right,y,paint);} paint.setStyle(Paint.Style.FILL); paint.setColor(0xff596577); paint.setTextSize(20f); for(int v=21;v<=29;v+=2){c.drawText(v+"°C",3,valueToY(v,top,bottom)+7,paint);} paint.setColor(0xff8491a0); c.drawLine(left,top,left,bottom,paint); c.drawLine(left,bottom,right,bottom,paint); int hours=(int)(window/3600000L); int tick=hours==24?6:2; paint.setTextSize(18f); for(int h=0;h<=hours;h+=tick){ float x=left+(right-left)*h/hours; String stamp=tf.format(new Date(start+h*60L*60L*1000L)); float width=paint.measureText(stamp); float labelX=Math.max(0,Math.min(getWidth()-width-2,x-width/2f)); c.drawText(stamp,labelX,bottom+28,paint); }
        Sample previous=null;
        // Samples outside the window or outside 21–29 °C are skipped, so their neighbours are
        // joined directly. Each segment is cut at state changes and the temperature is
        // interpolated at each cut: for a segment from 10:00 to 10:10 with a state at 10:04, fb is
        // 0.4. Each slice is filled in the colour of the state at its start.
        for(Sample p:pts){ if(p.timestamp<start||p.timestamp>end||p.cal<21||p.cal>29)continue; if(previous!=null && previous.timestamp>=start){ long segStart=previous.timestamp, segEnd=p.timestamp; ArrayList<Long> bounds=new ArrayList<>(); bounds.add(segStart); for(State s:states) if(s.timestamp>segStart&&s.timestamp<segEnd) bounds.add(s.timestamp); bounds.add(segEnd); for(int i=1;i<bounds.size();i++){ long bs=bounds.get(i-1), be=bounds.get(i); float fa=(float)(bs-segStart)/(segEnd-segStart), fb=(float)(be-segStart)/(segEnd-segStart); float va=previous.cal+(p.cal-previous.cal)*fa; float vb=previous.cal+(p.cal-previous.cal)*fb; Path area=new Path(); area.moveTo(timeToX(bs,start,left,right),bottom); area.lineTo(timeToX(bs,start,left,right),valueToY(va,top,bottom)); area.lineTo(timeToX(be,start,left,right),valueToY(vb,top,bottom)); area.lineTo(timeToX(be,start,left,right),bottom); area.close(); State s=stateAt(bs); paint.setColor(statusColor(s==null?currentAc:s.ac)); c.drawPath(area,paint); } }
            previous=p;
        }
        // The high limit is drawn before the low one, so the low line ends up on top where the two
        // overlap.
        drawTarget(c,start,end,left,right,top,bottom,true); drawTarget(c,start,end,left,right,top,bottom,false);
        // The dot marks the newest visible sample that passes the same filter as the line.
        paint.setColor(0xff2563eb); paint.setStrokeWidth(4f); paint.setStyle(Paint.Style.STROKE); Path line=new Path(); boolean any=false; for(Sample p:pts){ if(p.timestamp<start||p.timestamp>end||p.cal<21||p.cal>29)continue; float x=timeToX(p.timestamp,start,left,right); float y=valueToY(p.cal,top,bottom); if(!any){line.moveTo(x,y);any=true;} else line.lineTo(x,y);} c.drawPath(line,paint); paint.setStyle(Paint.Style.FILL); if(any){ Sample last=null; for(Sample p:pts) if(p.timestamp>=start&&p.timestamp<=end&&p.cal>=21&&p.cal<=29) last=p; if(last!=null){c.drawCircle(timeToX(last.timestamp,start,left,right),valueToY(last.cal,top,bottom),5,paint);} } }
    /**
     * The line starts from the state in effect at the window start, or else from the first state
     * inside the window, with x clamped to the left edge. Each later state adds a vertical step,
     * and the last value runs on to the right edge.
     */
    private void drawTarget(Canvas c,long start,long end,float left,float right,float top,float bottom,boolean high){ paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f); paint.setColor(high?0xffe36b42:0xff22965a); Path p=new Path(); State begin=stateAt(start); if(begin==null){ for(State s:states) if(s.timestamp>=start&&s.timestamp<=end){ begin=s; break; } } if(begin==null)return; float current=high?begin.high:begin.low; float x=Math.max(left,timeToX(begin.timestamp,start,left,right)); p.moveTo(x,valueToY(current,top,bottom)); for(State s:states){ if(s.timestamp<=start||s.timestamp>end)continue; float ex=timeToX(s.timestamp,start,left,right); p.lineTo(ex,valueToY(current,top,bottom)); current=high?s.high:s.low; p.lineTo(ex,valueToY(current,top,bottom)); } p.lineTo(right,valueToY(current,top,bottom)); c.drawPath(p,paint); paint.setStyle(Paint.Style.FILL);} }

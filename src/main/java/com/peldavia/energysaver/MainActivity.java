/*
 * Runs the whole phone-side controller for a Bluetooth LE air-conditioner energy saver, with its
 * pages, dialogs, connection recovery and the JSON protocol. Scanning picks a device: either the
 * saved address is auto-connected or the user chooses from a list. After connecting, the code
 * reads the device identity, then claims it or authenticates with a six-digit PIN, and only then
 * syncs state and history. Every inbound line reaches onJson, which updates widgets while the
 * updating flag is set so listeners do not echo values back. Delayed callbacks are tied to
 * counters (connectionAttempt, factoryCalibrationRequestId) so a newer attempt turns older
 * timeouts into no-ops.
 */
package com.peldavia.energysaver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the UI and the BleManager.Listener, so scan results, connection changes and JSON
 * lines all come back here. Most state lives in plain fields that are read and written on the main
 * thread.
 */
public class MainActivity extends Activity implements BleManager.Listener {
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000.
     */
    static final long SIX_HOURS=6L*60L*60L*1000L;
    FrameLayout content; TextView conn,temp,ac,clock,rangeValues,calValue,forceValue,forceCountdown;
    ImageView acStatusIcon; View acStatusPanel;
    View controlV,scheduleV,learnV,historyV,logV,setV; LinearLayout irRows,acLog; EditText bleName; TemperatureChartView chart;
    /**
     * updating is true only while onJson applies device values; the checkbox, switch and slider
     * listeners check it so that values set by the device are not sent back to the device.
     */
    Switch adaptive,run; DualRangeSlider tempRange; CheckBox[] days=new CheckBox[7]; CheckBox runAllTimes,setSchedule; Button start,end,editSchedule,autoButton,manualButton; boolean updating=false; BleManager ble;
    String firmwareVersion="--";
    String startS="08:00",endS="18:00";
    /**
     * tempOffset is in °C with one decimal place. forceMin is in minutes. The reported target
     * bounds stay null until the device sends them, and the chart range is set only once both are
     * known.
     */
    double tempOffset=0.0; int forceMin=10; Float reportedTargetLow=null,reportedTargetHigh=null;
    View autoControls,manualControls,targetCard;
    /**
     * True when the device reports mode "auto" (or legacy run=true). Learn, Test and manual ON/OFF
     * are refused while it is true, and schedule and target edits are allowed only while it is
     * true.
     */
    boolean authoritativeRun=true;
    /**
     * Set when the user asks for a reconnect, and cleared again on connect and on shutdown.
     */
    boolean reconnectRequested=false;
    /**
     * factoryResetPending and renamePending stop onDisconnected from scheduling a retry, because
     * both operations close the app on a fixed 5-second timer.
     */
    boolean factoryResetPending=false;
    boolean renamePending=false;
    /**
     * Holds the requested name while a rename is in flight; a device error clears it along with
     * the pending flags.
     */
    String expectedBleName=null;
    Handler uiHandler=new Handler(Looper.getMainLooper());
    /**
     * learningKey names the IR slot ("cool", "fan" or "off") whose learning dialog is open.
     * acEvents keeps AC log entries in arrival order, and logTime formats them as
     * hours:minutes:seconds in the device locale.
     */
    AlertDialog learnDialog,operationDialog,scheduleDialog,ownershipResetDialog; TextView learnDialogText,operationText; Runnable operationTimeout,factoryPreviewRefresh; ProgressBar operationProgress; String learningKey=null; final ArrayList<AcEvent>acEvents=new ArrayList<>(); final SimpleDateFormat logTime=new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
    /**
     * Every new scan, connect, disconnect handling or shutdown increments connectionAttempt.
     * Delayed checks capture the value when they are posted and act only if it is unchanged, so
     * callbacks from an earlier attempt are ignored.
     */
    boolean autoConnecting=false; int connectionAttempt=0;
    /**
     * A factory calibration session is either waiting for the device's current offset (Requested)
     * or waiting for a save confirmation (Saving). These flags keep a second request from starting
     * while one is open.
     */
    boolean factoryCalibrationRequested=false,factoryCalibrationSaving=false;
    /**
     * rawFactoryTemp stays NaN until the device reports "raw_temp", and the preview shows "--"
     * while it is NaN. Bumping the request id cancels any pending 8-second timeout.
     */
    double rawFactoryTemp=Double.NaN; int factoryCalibrationRequestId=0;
    /**
     * History sync is a small state machine: historyPhase runs from "temp" to "log" to "", and
     * historyOffset is the next row offset to request. modeKnown becomes true only after the
     * device reports "mode".
     */
    boolean authorized=false,modeKnown=false,historySyncing=false; String historyPhase=""; int historyOffset=0;
    /**
     * Live history rows that arrive during a paged sync are queued here and replayed after the
     * last page. This keeps the chart and log in time order.
     */
    final ArrayList<JSONArray>pendingTemps=new ArrayList<>(),pendingLogs=new ArrayList<>();
    /**
     * Timestamp of the newest temperature sample already plotted. Samples at or before it are
     * dropped, so paged and live rows can overlap without creating duplicates.
     */
    long latestTempHistoryMs=0;
    boolean shuttingDown=false;
    /**
     * onStop would otherwise close the app when the system permission prompt covers the activity;
     * this flag is set for the length of the request.
     */
    boolean permissionRequestPending=false;
    /**
     * A single shared Runnable, so scheduleRetry can remove it before posting again and at most
     * one retry is ever queued.
     */
    final Runnable retryScan=()->{ if(!shuttingDown&&!ble.isConnectedOrConnecting()) startScan(); };
    AlertDialog factoryCalibrationDialog;
    /**
     * found keeps insertion order so the device list shows devices in the order they were first
     * seen; its keys are "name - mac". feedbackInstalled is a weak set, so views are not kept
     * alive once the page that holds them is gone.
     */
    final Map<String,String>knownFriendlyNames=new HashMap<>(); final Map<String,TextView>irStatus=new HashMap<>(); final Map<String,Button>irTest=new HashMap<>(),irLearn=new HashMap<>(); final Map<String,String>irState=new HashMap<>(); final Map<String,BluetoothDevice>found=new LinkedHashMap<>(); int connectionState=0; final Set<View>feedbackInstalled=Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * One AC log entry: t is epoch milliseconds and s is the label as received or as mapped by
     * historyEvent.
     */
    static class AcEvent{ long t; String s; AcEvent(long t,String s){this.t=t;this.s=s;} }

    /**
     * Preferences are per-activity and keyed by MAC: "last_ble_mac" is the device to auto-connect,
     * and "pin_<mac>" is its access code. With no current MAC, savedPin returns "" and savePin
     * does nothing.
     */
    String preferredAddress(){return getPreferences(MODE_PRIVATE).getString("last_ble_mac",null);} String currentMac(){return ble.lastAddress();} String savedPin(String mac){return mac!=null?getPreferences(MODE_PRIVATE).getString("pin_"+mac,""):"";} void savePin(String mac,String pin){if(mac!=null)getPreferences(MODE_PRIVATE).edit().putString("pin_"+mac,pin).apply();}
    /**
     * "saved_<mac>" marks the device as known for the device manager, and "friendly_<mac>" holds
     * its display name.
     */
    void saveDevice(String mac,String name){ if(mac==null)return; getPreferences(MODE_PRIVATE).edit().putString("friendly_"+mac,name).putString("saved_"+mac,mac).apply(); }
    /**
     * Does nothing while shutting down, finishing or already connecting. Otherwise it replaces any
     * queued retry with one new retry in 4 s, so repeated errors do not stack up scans.
     */
    void scheduleRetry(){ if(shuttingDown||isFinishing()||ble.isConnectedOrConnecting())return; uiHandler.removeCallbacks(retryScan); Log.d("NBE-BLE-LINK","Scheduling single retry in 4000 ms"); uiHandler.postDelayed(retryScan,4000); }

    /**
     * Order matters here: BleManager must exist before buildPages, whose listeners may call send.
     * The control page is shown before requestAndScan, so header lookups work when the first
     * callbacks arrive.
     */
    @Override public void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_main);
        content=findViewById(R.id.content); conn=findViewById(R.id.connection); ble=new BleManager(this,this); buildPages();
        findViewById(R.id.tabControl).setOnClickListener(v->show(controlV));
        findViewById(R.id.tabLearn).setOnClickListener(v->show(learnV));
        findViewById(R.id.tabHistory).setOnClickListener(v->show(historyV));
        findViewById(R.id.tabLog).setOnClickListener(v->show(logV));
        findViewById(R.id.settingsGear).setOnClickListener(v->show(setV));
        show(controlV); requestAndScan(); }

    /**
     * Inflates every page once and keeps each as a detached view; show() swaps them into content.
     * Widgets are looked up from the page that owns them, and the schedule page is only ever
     * displayed inside the schedule dialog.
     */
    void buildPages(){
        controlV=getLayoutInflater().inflate(R.layout.page_control,content,false);
        scheduleV=getLayoutInflater().inflate(R.layout.page_schedule,content,false);
        learnV=getLayoutInflater().inflate(R.layout.page_learn,content,false);
        historyV=getLayoutInflater().inflate(R.layout.page_history,content,false);
        logV=getLayoutInflater().inflate(R.layout.page_log,content,false);
        setV=getLayoutInflater().inflate(R.layout.page_settings_new,content,false);
        run=controlV.findViewById(R.id.runSwitch); temp=controlV.findViewById(R.id.tempText); ac=controlV.findViewById(R.id.acText); acStatusIcon=controlV.findViewById(R.id.acStatusIcon); acStatusPanel=controlV.findViewById(R.id.acStatusPanel); clock=controlV.findViewById(R.id.clockText); adaptive=controlV.findViewById(R.id.adaptive); tempRange=controlV.findViewById(R.id.tempRange); rangeValues=controlV.findViewById(R.id.rangeValues); runAllTimes=scheduleV.findViewById(R.id.disableSchedule); start=scheduleV.findViewById(R.id.startTime); end=scheduleV.findViewById(R.id.endTime); irRows=learnV.findViewById(R.id.irRows); chart=historyV.findViewById(R.id.tempChart); acLog=logV.findViewById(R.id.acLog); bleName=setV.findViewById(R.id.bleName); calValue=setV.findViewById(R.id.calValue); forceValue=setV.findViewById(R.id.forceValue); forceCountdown=setV.findViewById(R.id.forceCountdown); autoButton=controlV.findViewById(R.id.autoButton); manualButton=controlV.findViewById(R.id.manualButton); autoControls=controlV.findViewById(R.id.autoControls); manualControls=controlV.findViewById(R.id.manualControls); targetCard=controlV.findViewById(R.id.targetCard); setSchedule=controlV.findViewById(R.id.setSchedule); editSchedule=controlV.findViewById(R.id.editSchedule);
        // buildDays must run before updateScheduleSummary, because the summary reads days[].
        // styleRunStop(true) runs before anything is authorized, so every mode control starts
        // disabled.
        buildIr(); buildDays(); renderAcLog(); updateScheduleSummary(); styleRunStop(true); styleBleConnection(0);
        autoButton.setOnClickListener(v->requestMode(true));
        manualButton.setOnClickListener(v->requestMode(false));
        controlV.findViewById(R.id.manualOn).setOnClickListener(v->manualAc("on"));
        controlV.findViewById(R.id.manualOff).setOnClickListener(v->manualAc("off"));
        // The schedule toggle sends only for a user change while the device is known and in auto
        // mode. Values pushed by onJson (updating=true) just update the checkbox.
        setSchedule.setOnCheckedChangeListener((b,c)->{ if(!updating&&modeKnown&&authoritativeRun){send("schedule_enable",c);enableScheduleControls(c); updateScheduleSummary();} }); editSchedule.setOnClickListener(x->showScheduleEditor());
        // Clearing empties the local chart and asks the device to clear its temperature history.
        // The history range starts at 6 hours.
        historyV.findViewById(R.id.historyClear).setOnClickListener(x->showDialog(new AlertDialog.Builder(this).setTitle("Clear Temperature History?").setMessage("This will clear the recorded temperature history on the device and phone. New readings will continue to be collected.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{chart.clearHistory(); send("history_clear","temp");}))); historyV.findViewById(R.id.history6).setOnClickListener(x->selectHistoryHours(6)); historyV.findViewById(R.id.history24).setOnClickListener(x->selectHistoryHours(24)); selectHistoryHours(6);
        // Dragging only updates the label. The target is sent once, on release, and only in auto
        // mode with adaptive control off, so a drag does not flood the link.
        tempRange.setListener(new DualRangeSlider.Listener(){ public void onChanged(float l,float h){rangeValues.setText(String.format(Locale.US,"%.1f°C – %.1f°C",l,h));} public void onReleased(float l,float h){if(!updating&&modeKnown&&authoritativeRun&&!adaptive.isChecked())sendTemps(l,h);} });
        // Turning adaptive on locks the manual target slider. The new value goes to the device
        // only when the change came from the user.
        adaptive.setOnCheckedChangeListener((b,c)->{ setManualTempEnabled(!c); if(!updating&&modeKnown&&authoritativeRun)send("adaptive",c); });
        // "Run all times" is the inverse of the schedule, so checking it disables the day and time
        // controls.
        runAllTimes.setOnCheckedChangeListener((b,c)->enableScheduleControls(!c));
        start.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_start,0,0,0); end.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_stop,0,0,0); start.setCompoundDrawablePadding(dp(4)); end.setCompoundDrawablePadding(dp(4)); start.setPadding(dp(6),start.getPaddingTop(),dp(6),start.getPaddingBottom()); end.setPadding(dp(6),end.getPaddingTop(),dp(6),end.getPaddingBottom()); start.setOnClickListener(x->pickTime(true)); end.setOnClickListener(x->pickTime(false));
        // Calibration and forced-cooling steppers act on a press-and-hold rather than on a click;
        // see installHoldButton.
        installHoldButton(setV.findViewById(R.id.calMinus),()->changeOffset(-1)); installHoldButton(setV.findViewById(R.id.calPlus),()->changeOffset(1)); installHoldButton(setV.findViewById(R.id.forceMinus),()->changeForce(-1)); installHoldButton(setV.findViewById(R.id.forcePlus),()->changeForce(1));
        setV.findViewById(R.id.settingsRow0).setOnClickListener(x->showRenameSettings()); setV.findViewById(R.id.settingsAccessCode).setOnClickListener(x->showAccessCode()); setV.findViewById(R.id.settingsRow1).setOnClickListener(x->showCalibrationSettings()); setV.findViewById(R.id.settingsRow2).setOnClickListener(x->showWakeSettings()); setV.findViewById(R.id.settingsRow3).setOnClickListener(x->confirmFactoryReset()); setV.findViewById(R.id.settingsRow4).setOnClickListener(x->reconnectBluetooth()); setV.findViewById(R.id.settingsRow5).setOnClickListener(x->closeApp()); setV.findViewById(R.id.settingsRow6).setOnClickListener(x->showUserGuide()); setV.findViewById(R.id.settingsRow7).setOnClickListener(x->showAbout());
        setV.findViewById(R.id.manageDevices).setOnClickListener(x->showDeviceManager());
        // Feedback is applied to every page tree, including pages not yet shown, so buttons get
        // ripple and haptics whenever they appear.
        setV.findViewById(R.id.factoryReset).setOnClickListener(x->confirmFactoryReset()); setV.findViewById(R.id.saveBleName).setOnClickListener(x->renameBluetooth()); setV.findViewById(R.id.reconnectBluetooth).setOnClickListener(x->reconnectBluetooth()); setV.findViewById(R.id.closeApp).setOnClickListener(x->closeApp()); setV.findViewById(R.id.userGuide).setOnClickListener(x->showUserGuide()); setV.findViewById(R.id.about).setOnClickListener(x->showAbout()); for(View card:new View[]{controlV,scheduleV,learnV,historyV,logV,setV})installFeedback(card);
        installFeedback(findViewById(android.R.id.content));
    }

    /**
     * Picks the header title in fallback order: the connection label, unless it is empty or
     * "Disconnected"; then the saved friendly name for the preferred MAC; then the MAC itself;
     * then the product name when no device was ever chosen.
     */
    String deviceHeader(){String name=conn.getText().toString();if(name.isEmpty()||name.equals("Disconnected")){String address=preferredAddress();name=address==null?"NBE Energy Saver":getPreferences(MODE_PRIVATE).getString("friendly_"+address,address);}return name;}
    /**
     * The home page gets a taller header (at least 78dp) with the connection pill. Other pages use
     * a fixed 54dp bar without it.
     */
    void updateHeaderLayout(boolean home){View top=findViewById(R.id.topHeader);ViewGroup.LayoutParams topLp=top.getLayoutParams();topLp.height=home?ViewGroup.LayoutParams.WRAP_CONTENT:dp(54);top.setLayoutParams(topLp);top.setMinimumHeight(dp(home?78:54));View title=findViewById(R.id.headerTitleColumn);title.setPadding(0,home?dp(6):0,0,home?dp(6):0);findViewById(R.id.homeHeaderSpacer).setVisibility(home?View.VISIBLE:View.GONE);findViewById(R.id.homeConnectionPill).setVisibility(home?View.VISIBLE:View.GONE);if(home)updateHomeConnectionPill();}
    /**
     * Only connectionState 2 (authorized) counts as connected. State 1 (connecting or
     * authenticating) still shows "Not Connected". The icon is mutated first so tinting does not
     * change the shared drawable.
     */
    void updateHomeConnectionPill(){TextView pill=findViewById(R.id.homeConnectionPill);boolean connected=connectionState==2;pill.setText(connected?"Connected":"Not Connected");Drawable icon=getDrawable(R.drawable.ic_settings_ble).mutate();icon.setTint(connected?0xFF16993A:0xFFDC3545);icon.setBounds(0,0,dp(20),dp(20));pill.setCompoundDrawablesRelative(icon,null,null,null);} 
    /**
     * Only updates when the control page is the one inside content, since that is the only page
     * with the device name as its title.
     */
    void refreshHomeHeader(){if(content!=null&&content.getChildCount()>0&&content.getChildAt(0)==controlV){((TextView)findViewById(R.id.title)).setText(deviceHeader());updateHomeConnectionPill();}}

    /**
     * Sets the chart window and highlights the matching button; any value other than 6 or 24
     * leaves both buttons neutral.
     */
    void selectHistoryHours(int hours){chart.setHours(hours); Button six=historyV.findViewById(R.id.history6),day=historyV.findViewById(R.id.history24); six.setBackgroundResource(hours==6?R.drawable.button_rounded_blue:R.drawable.button_rounded_neutral); day.setBackgroundResource(hours==24?R.drawable.button_rounded_blue:R.drawable.button_rounded_neutral); six.setTextColor(hours==6?Color.WHITE:getColor(R.color.blue_dark)); day.setTextColor(hours==24?Color.WHITE:getColor(R.color.blue_dark));}
    /**
     * Auto mode needs all three IR codes; any slot not yet "stored" (e.g. still "empty") returns
     * false.
     */
    boolean irReady(){return "stored".equals(irState.get("cool"))&&"stored".equals(irState.get("fan"))&&"stored".equals(irState.get("off"));}
    /**
     * Switches the visible page, sets the header title, and restyles the bottom tabs.
     */
    void show(View v){
        ((TextView)findViewById(R.id.title)).setText(v==controlV?deviceHeader():v==scheduleV?"Schedule":v==learnV?"IR Learning":v==historyV?"Temperature History":v==logV?"AC Status Log":"Settings");
        conn.setVisibility(View.GONE); updateHeaderLayout(v==controlV);
        // A view can have only one parent, so the page is detached from wherever it was before
        // (for example the schedule dialog) before it is added. Feedback is installed again
        // because the page may have gained views since it was built.
        content.removeAllViews(); if(v.getParent()!=null)((ViewGroup)v.getParent()).removeView(v); content.addView(v); installFeedback(v);
        // Settings has no tab, so when setV is shown all four tabs are drawn unselected.
        int[] ids={R.id.tabControl,R.id.tabLearn,R.id.tabHistory,R.id.tabLog};
        View[] pages={controlV,learnV,historyV,logV};
        for(int i=0;i<ids.length;i++){ Button tab=findViewById(ids[i]); boolean on=pages[i]==v; tab.setTextColor(on?Color.WHITE:0xFFBBD3F2); tab.setTypeface(null,on?Typeface.BOLD:Typeface.NORMAL); tab.setCompoundDrawableTintList(ColorStateList.valueOf(on?Color.WHITE:0xFFBBD3F2)); }
    }

    /**
     * Only the mode styling depends on the argument; every learn and test button is simply
     * enabled, and their click handlers do the mode checks instead.
     */
    void updateIrButtons(boolean enabled){
        styleRunStop(enabled);
        for(String k:irTest.keySet()){irTest.get(k).setEnabled(true);irLearn.get(k).setEnabled(true);} }

    /**
     * Auto is refused until Cool, Fan and Off are learned. The request is sent only when it
     * differs from the current mode, and the UI changes only when the device echoes "mode" back.
     */
    void requestMode(boolean auto){
        if(!authorized||!modeKnown)return; if(auto&&!irReady()){Toast.makeText(this,"Learn Cool, Fan and Off before selecting Auto",Toast.LENGTH_LONG).show();return;} if(auto!=authoritativeRun)send("mode",auto?"auto":"manual");
    }

    /**
     * Works only in manual mode. "on" is checked against the "cool" slot and anything else against
     * "off", so sending is blocked until the matching code is stored.
     */
    void manualAc(String command){
        if(!authorized||!modeKnown||authoritativeRun)return;
        String key="on".equals(command)?"cool":"off"; if(!"stored".equals(irState.get(key))){Toast.makeText(this,"Learn this IR command first",Toast.LENGTH_SHORT).show();return;} send("manual_ac",command);
    }

    /**
     * Redraws the Auto/Manual selector and everything that depends on it. The auto argument picks
     * which button looks selected, and enabled (authorized and mode known) decides whether
     * anything can be used.
     */
    void styleRunStop(boolean auto){
        boolean enabled=authorized&&modeKnown;
        autoButton.setBackgroundResource(auto?R.drawable.home_mode_selected:R.drawable.home_mode_unselected);
        manualButton.setBackgroundResource(auto?R.drawable.home_mode_unselected:R.drawable.home_mode_selected);
        autoButton.setTextColor(auto?Color.WHITE:0xFF15243A); manualButton.setTextColor(auto?0xFF15243A:Color.WHITE);
        autoButton.setCompoundDrawableTintList(ColorStateList.valueOf(auto?Color.WHITE:0xFF15243A)); manualButton.setCompoundDrawableTintList(ColorStateList.valueOf(auto?0xFF15243A:Color.WHITE));
        autoButton.setEnabled(enabled); manualButton.setEnabled(enabled);
        autoControls.setVisibility(auto?View.VISIBLE:View.GONE); manualControls.setVisibility(auto?View.GONE:View.VISIBLE);
        // The schedule editor opens only when the schedule is on as well, so with auto mode but no
        // schedule the row is visible but inert.
        adaptive.setEnabled(enabled&&auto); setSchedule.setEnabled(enabled&&auto); editSchedule.setEnabled(enabled&&auto&&setSchedule.isChecked());
        controlV.findViewById(R.id.manualOn).setEnabled(enabled&&!auto); controlV.findViewById(R.id.manualOff).setEnabled(enabled&&!auto);
        // The target card is greyed out in manual mode or whenever control is unavailable, even
        // though its values are still shown.
        boolean muted=!enabled||!auto;
        targetCard.setBackgroundResource(muted?R.drawable.home_target_muted:R.drawable.home_target_card);
        TextView heading=targetCard.findViewById(R.id.targetHeading); heading.setTextColor(muted?0xFF838A94:0xFF15243A); heading.setCompoundDrawableTintList(muted?ColorStateList.valueOf(0xFF949AA2):null);
        rangeValues.setTextColor(muted?0xFF838A94:0xFF15243A); targetCard.findViewById(R.id.targetLimits).setAlpha(muted?0.55f:1f); tempRange.setModeMuted(muted);
        // Reapplies the adaptive slider lock and the schedule control state, because both depend
        // on the flags recalculated above.
        controlV.findViewById(R.id.adaptiveRow).setAlpha(enabled?1f:0.65f); setManualTempEnabled(!adaptive.isChecked()); enableScheduleControls(enabled&&auto&&setSchedule.isChecked());
    }

    /**
     * Builds the text of the schedule row. For example, with Monday and Tuesday checked the row
     * reads "M Tu W Th F Sa Su" with only M and Tu bold and blue, followed by a second line "08:00
     * – 18:00".
     */
    void updateScheduleSummary(){
        if(!setSchedule.isChecked())editSchedule.setText("Operating every Day/Time");
        else{
            SpannableStringBuilder summary=new SpannableStringBuilder(); String[] names={"M","Tu","W","Th","F","Sa","Su"};
            // Each span covers just that day's label, from the length before the append to the
            // length after it, so the spaces between labels stay unstyled.
            for(int i=0;i<days.length;i++){ if(i>0)summary.append(" "); int start=summary.length(); summary.append(names[i]); summary.setSpan(new ForegroundColorSpan(days[i].isChecked()?0xFF0754B3:0xFF9AA4AE),start,summary.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); if(days[i].isChecked())summary.setSpan(new StyleSpan(Typeface.BOLD),start,summary.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
            summary.append("\n").append(startS).append(" – ").append(endS); editSchedule.setText(summary,TextView.BufferType.SPANNABLE);
        }
        editSchedule.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,setSchedule.isChecked()?R.drawable.ic_home_chevron:0,0);
        // The row is clickable only with the schedule on and the device authorized, known and in
        // auto mode. This is the same test showScheduleEditor applies.
        editSchedule.setEnabled(authorized&&modeKnown&&authoritativeRun&&setSchedule.isChecked());
    }

    /**
     * Shows the inflated schedule page inside a dialog. The checks mirror the row's enabled state
     * in case the click races a state change.
     */
    void showScheduleEditor(){
        if(!authorized||!modeKnown||!authoritativeRun||!setSchedule.isChecked())return;
        // The page must have no parent before setView, or the dialog cannot attach it.
        if(scheduleV.getParent()!=null)((ViewGroup)scheduleV.getParent()).removeView(scheduleV);
        scheduleDialog=new AlertDialog.Builder(this).setTitle("Schedule").setView(scheduleV).setPositiveButton("Done",null).create();
        // Detaching on dismiss lets the same scheduleV be placed in the next dialog; clearing the
        // field lets onDisconnected know there is nothing to close.
        scheduleDialog.setOnDismissListener(di->{if(scheduleV.getParent()!=null)((ViewGroup)scheduleV.getParent()).removeView(scheduleV);scheduleDialog=null;});
        showDialog(scheduleDialog);
    }

    /**
     * setRoundedColor uses a 14dp corner, scaled by screen density. tintButtonContent walks nested
     * groups and recolours every TextView and ImageView it finds, at any depth.
     */
    void setRoundedColor(View button,int color){GradientDrawable bg=new GradientDrawable();bg.setShape(GradientDrawable.RECTANGLE);bg.setColor(color);bg.setCornerRadius(14*getResources().getDisplayMetrics().density);button.setBackground(bg);button.setAlpha(1f);}    void tintButtonContent(View view,int color){if(!(view instanceof ViewGroup))return;ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++){View child=group.getChildAt(i);if(child instanceof TextView)((TextView)child).setTextColor(color);else if(child instanceof ImageView)((ImageView)child).setColorFilter(color);else tintButtonContent(child,color);}}
    /**
     * States: 0 = disconnected, 1 = connecting or authenticating, 2 = authorized. Only the home
     * header reflects the value.
     */
    void styleBleConnection(int state){connectionState=state; refreshHomeHeader();}
    /**
     * The target slider is movable only in manual-target mode (adaptive off) while authorized,
     * with a known mode, in auto.
     */
    void setManualTempEnabled(boolean manual){boolean enabled=manual&&authorized&&modeKnown&&authoritativeRun;tempRange.setEnabled(enabled);}
    /**
     * The action fires once, 200 ms after the finger goes down, with a haptic tap. Releasing or
     * cancelling earlier removes the pending runnable, so a quick tap does nothing. The listener
     * returns true for every event, so click listeners on these buttons never run.
     */
    void installHoldButton(View button,Runnable action){Handler handler=new Handler(Looper.getMainLooper());final boolean[]triggered={false};Runnable runnable=()->{triggered[0]=true;button.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);action.run();};button.setOnTouchListener((v,event)->{if(event.getAction()==MotionEvent.ACTION_DOWN){triggered[0]=false;handler.postDelayed(runnable,200);return true;}if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){handler.removeCallbacks(runnable);triggered[0]=false;return true;}return true;});}
    /**
     * Steps forced cooling by one minute within 0–30. At 30, pressing plus stays at 30 but the
     * value is still sent.
     */
    void changeForce(int direction){forceMin=Math.max(0,Math.min(30,forceMin+direction));forceValue.setText(forceMin+" min");send("forced_cool_min",forceMin);}
    /**
     * The offset is stepped in whole tenths to avoid floating drift: 0.3 becomes 3, plus 1 gives
     * 4, which is stored as 0.4. The clamp of ±100 tenths keeps these steppers within the dialog's ±10.0 °C.
     * Factory reset sets its pending flag, sends the command, then after 5 s always clears the
     * flag, drops the link and closes the task, whatever the device replied.
     */
    void changeOffset(int direction){int tenths=(int)Math.round(tempOffset*10.0)+direction;tempOffset=Math.max(-100,Math.min(100,tenths))/10.0;calValue.setText(String.format(Locale.US,"%+.1f °C",tempOffset));send("temp_offset",tempOffset);}    void confirmFactoryReset(){LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setGravity(Gravity.CENTER);body.setPadding(dp(24),dp(16),dp(24),dp(12));TextView warning=new TextView(this);warning.setText("⚠");warning.setTextSize(38);warning.setTextColor(0xFFE34242);warning.setGravity(Gravity.CENTER);body.addView(warning,new LinearLayout.LayoutParams(-1,dp(60)));TextView message=new TextView(this);message.setText("This will reset all settings on the device to default values.");message.setTextColor(0xFF45546B);message.setTextSize(15);message.setGravity(Gravity.CENTER);body.addView(message,new LinearLayout.LayoutParams(-1,-2));AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Factory Reset").setIcon(R.drawable.ic_settings_reset).setView(body).setNegativeButton("CANCEL",null).setPositiveButton("RESET",(d,w)->{factoryResetPending=true;showOperation("Resetting device...","Please wait. The app will close automatically in 5 seconds.",true,false);send("factory_reset",true);uiHandler.postDelayed(()->{factoryResetPending=false;closeOperation();ble.resetConnection();finishAndRemoveTask();},5000);}).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFE34242));showDialog(dialog);}
    /**
     * Request code 10 matches requestAndScan. The scan starts whether or not permission was
     * granted; the flag is cleared first so onStop behaves normally again.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);permissionRequestPending=false;if(code==10&&!shuttingDown)startScan();}
    /**
     * Android 12 and later (API 31) need the Bluetooth scan and connect permissions, and earlier
     * versions need fine location for BLE scanning. When nothing is missing, the flag is cleared
     * at once and the scan starts directly.
     */
    void requestAndScan(){if(shuttingDown)return;permissionRequestPending=true;if(Build.VERSION.SDK_INT>=31&&(checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED))requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT},10);else if(Build.VERSION.SDK_INT<31&&checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},10);else{permissionRequestPending=false;startScan();}}

    /**
     * Starts a fresh discovery round. Devices are reported through onScanDevice, and after 2.5 s
     * showDevices decides what to show.
     */
    void startScan(){
        if(shuttingDown)return;
        if(ble.isConnectedOrConnecting()){Log.d("NBE-BLE-LINK","Skipping scan: connection active or in progress"); return;}
        // The new attempt number makes every pending 2.5 s and 12 s check from earlier rounds
        // return without acting.
        connectionAttempt++;
        uiHandler.removeCallbacks(retryScan);
        // Drops any half-open link and the old results, so the list holds only devices seen in
        // this round.
        ble.resetConnection();
        found.clear();
        autoConnecting=false;
        conn.setText("Disconnected");
        // With a saved device no search dialog is shown, because onScanDevice will connect to that
        // device silently as soon as it is seen.
        if(preferredAddress()==null)showOperation("Bluetooth","Searching for devices...",true,false); else closeOperation();
        ble.discoverNbeDevices();
        int attempt=connectionAttempt;
        // If no connection has started within 2.5 s and no newer attempt has begun, the chooser
        // (or the retry path) runs.
        uiHandler.postDelayed(()->{if(attempt==connectionAttempt&&!ble.isConnectedOrConnecting())showDevices();},2500);
    }

    /**
     * Called after the scan window. Does nothing while an auto-connect is in progress, and with a
     * saved device it queues a retry instead of asking the user.
     */
    void showDevices(){
        if(shuttingDown)return;
        if(autoConnecting)return;
        if(preferredAddress()!=null){scheduleRetry();return;}
        // An empty result gets a dialog with only Scan Again or Cancel, and no list.
        closeOperation(); if(found.isEmpty()){showDialog(new AlertDialog.Builder(this).setTitle("NBE Devices").setIcon(R.drawable.ic_settings_ble).setMessage("No NBE Energy Saver found yet.").setPositiveButton("Scan Again",(d,w)->startScan()).setNegativeButton("Cancel",null));return;}
        ScrollView scroll=new ScrollView(this); LinearLayout container=new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(dp(20),dp(8),dp(20),dp(8)); scroll.addView(container);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Select Energy Saver").setIcon(R.drawable.ic_settings_ble).setView(scroll).setPositiveButton("Rescan",(d,w)->startScan()).setNegativeButton("Cancel",null).create();
        for(Map.Entry<String,BluetoothDevice>entry:found.entrySet()){
            // found keys are "name - mac", so removing " - "+mac gives back the bare name for the
            // bold first line, with the MAC shown smaller on the second.
            BluetoothDevice device=entry.getValue(); String mac=device.getAddress(); String name=entry.getKey().replace(" - "+mac,""); Button row=new Button(this); row.setAllCaps(false); row.setTextSize(15); row.setTextColor(getColor(R.color.text)); row.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); stylePill(row); row.setMinHeight(dp(58)); SpannableString label=new SpannableString(name+"\n"+mac); label.setSpan(new StyleSpan(Typeface.BOLD),0,name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); label.setSpan(new RelativeSizeSpan(0.8f),name.length()+1,label.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); row.setText(label,TextView.BufferType.SPANNABLE); row.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_settings_ble,0,R.drawable.ic_home_chevron,0); row.setCompoundDrawablePadding(dp(10)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(8); container.addView(row,lp);
            // Choosing a row makes that device the preferred one and connects to it. A 12 s
            // watchdog falls back to scheduleRetry if the link has not come up and this attempt is
            // still current.
            row.setOnClickListener(v->{dialog.dismiss();conn.setText("Disconnected");getPreferences(MODE_PRIVATE).edit().putString("last_ble_mac",mac).apply();saveDevice(mac,name);styleBleConnection(1);autoConnecting=true;int attempt=++connectionAttempt;ble.connect(device);uiHandler.postDelayed(()->{if(autoConnecting&&attempt==connectionAttempt&&!ble.isConnectedOrConnecting()){autoConnecting=false;scheduleRetry();}},12000);});
        }
        showDialog(dialog);
    }

    /**
     * Runs on the UI thread and is ignored once a link is active. The name comes from, in order:
     * the advertised name, the saved friendly name, names learned during this session, the system
     * device name, and finally "NBE device". A match with the preferred MAC starts an auto-connect
     * with a 12 s watchdog. Any other device replaces an older entry with the same address, so a
     * renamed device appears only once.
     */
    @Override public void onScanDevice(BluetoothDevice d,String advertisedName){ runOnUiThread(()->{ if(shuttingDown||ble.isConnectedOrConnecting())return; try{ String address=d.getAddress(); String n=null;
 if(advertisedName!=null&&!advertisedName.isEmpty())n=friendlyName(advertisedName); if(n==null||n.isEmpty()||"Disconnected".equals(n))n=getPreferences(MODE_PRIVATE).getString("friendly_"+address,null); if(n==null||n.isEmpty())n=knownFriendlyNames.get(address); if(n==null||n.isEmpty()){String nm=d.getName();n=nm==null?"NBE device":friendlyName(nm);} if(preferredAddress()!=null&&preferredAddress().equalsIgnoreCase(address)&&!autoConnecting){styleBleConnection(1);autoConnecting=true;int attempt=++connectionAttempt;uiHandler.removeCallbacks(retryScan);closeOperation();ble.connect(d);uiHandler.postDelayed(()->{if(autoConnecting&&attempt==connectionAttempt&&!ble.isConnectedOrConnecting()){autoConnecting=false;scheduleRetry();}},12000);return;} found.entrySet().removeIf(e->e.getValue()!=null&&address.equals(e.getValue().getAddress())); found.put(n+" - "+address,d);}catch(SecurityException ignored){} }); }

    /**
     * At this point the link is up but not authorized. Only the identity request is allowed
     * through send until afterAuthorized runs.
     */
    @Override public void onConnected(String n){
        if(shuttingDown)return;
        autoConnecting=false;
        // Bumping the attempt stops the 2.5 s chooser and the 12 s watchdogs of the finished
        // attempt from firing.
        connectionAttempt++;
        uiHandler.removeCallbacks(retryScan);
        Log.d("NBE-BLE-LINK","Connected; invalidated old scan/timeout callbacks");
        // The connection name is saved right away, so it is remembered even if authentication
        // fails later.
        reconnectRequested=false; authorized=false; conn.setText(friendlyName(n)); styleBleConnection(1); saveDevice(currentMac(),friendlyName(n)); clock.setText("Authenticating...");
        send("get","identity");        // identity first; no device data before claim or auth.
    }

    /**
     * Runs once per authorized session. It resets all history state, sets the device clock,
     * requests full state, then starts paging history from the temperature phase at offset 0.
     */
    void afterAuthorized(){
        if(shuttingDown)return;
        // modeKnown is cleared, so mode controls stay disabled until the "get all" reply brings
        // "mode".
        authorized=true; modeKnown=false; styleRunStop(authoritativeRun); styleBleConnection(2); clock.setText("Synchronizing..."); historySyncing=true; historyPhase="temp"; historyOffset=0;
        chart.beginHistorySync(); acEvents.clear(); pendingTemps.clear(); pendingLogs.clear(); latestTempHistoryMs=0; renderAcLog();
        // The clock is sent as local time with its UTC offset (pattern yyyy-MM-dd'T'HH:mm:ssXXX).
        // It goes first, so the device can stamp the history it is about to return.
        try{JSONObject t=new JSONObject();t.put("time",OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")));ble.send(t.toString());JSONObject all=new JSONObject();all.put("get","all");ble.send(all.toString());requestHistoryPage();}catch(Exception ignored){}
    }

    /**
     * Input is limited to six numeric characters, and the dialog cannot be dismissed by tapping
     * outside. Anything other than exactly six digits reopens the prompt. Disconnect cancels the
     * pending retry before dropping the link.
     */
    void requestPin(){
        EditText input=new EditText(this);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setSingleLine(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});stylePill(input);
        showDialog(new AlertDialog.Builder(this).setTitle("Device access code").setIcon(R.drawable.ic_settings_access_code).setMessage("Enter the 6-digit code shown on an authorized phone. Five failed attempts cause a 30-second delay.").setView(input).setCancelable(false).setPositiveButton("Authorize",(d,w)->{String pin=input.getText().toString();if(pin.matches("[0-9]{6}"))send("auth",pin);else requestPin();}).setNegativeButton("Disconnect",(d,w)->{uiHandler.removeCallbacks(retryScan);ble.disconnect();}));
    }
    /**
     * The device's "authorized" flag means this phone is already trusted, so sync starts at once.
     * "claimed" missing counts as true. An unclaimed device for which this phone still holds a PIN
     * means ownership was reset, so the PIN is erased and the app closes (on OK or after 2.5 s).
     * An unclaimed device with no PIN offers to register. A claimed device gets the saved PIN if
     * it is six digits; otherwise the user is asked for one.
     */
    void handleIdentity(JSONObject o)throws JSONException{boolean nvsAuthorized=o.optBoolean("authorized",false);if(nvsAuthorized){if(!authorized)afterAuthorized();return;}boolean claimed=o.optBoolean("claimed",true);if(!claimed){String oldPin=savedPin(currentMac());authorized=false;if(!oldPin.isEmpty()){savePin(currentMac(),"");beginShutdown();ownershipResetDialog=new AlertDialog.Builder(this).setTitle("Bluetooth ownership reset").setIcon(R.drawable.ic_settings_reset).setMessage("Device ownership has been cleared. The app will close. Reopen it to register again.").setCancelable(false).setPositiveButton("Close",(d,w)->finishClosedApp()).create();showDialog(ownershipResetDialog);uiHandler.postDelayed(this::finishClosedApp,2500);}else{showDialog(new AlertDialog.Builder(this).setTitle("Unclaimed Energy Saver").setIcon(R.drawable.ic_settings_access_code).setMessage("Register this device as the first authorized phone? The ESP32 will generate a 6-digit code.").setCancelable(false).setPositiveButton("Register",(d,w)->send("claim",true)).setNegativeButton("Cancel",(d,w)->{beginShutdown();finishClosedApp();}));}return;}String pin=savedPin(currentMac());if(pin.matches("[0-9]{6}"))send("auth",pin);else requestPin();}
    /**
     * Resets every session-bound flag so no control stays usable on a dead link, then schedules
     * one retry, except while a rename or factory reset is about to close the app.
     */
    @Override public void onDisconnected(){
        if(shuttingDown)return;
        clearFactoryCalibrationSession();
        Log.d("NBE-BLE-LINK","Real GATT disconnect; scheduling recovery");
        authorized=false;
        modeKnown=false;
        firmwareVersion="--";
        styleRunStop(authoritativeRun);
        // The schedule dialog holds scheduleV; closing it runs the dismiss listener that detaches
        // the page.
        if(scheduleDialog!=null)scheduleDialog.dismiss();
        conn.setText("Disconnected");
        styleBleConnection(0);
        autoConnecting=false;
        historySyncing=false;
        // Tells the chart to drop a half-received history sync, so the next authorization starts a
        // clean one.
        chart.cancelHistorySync();
        if(!isFinishing()&&!factoryResetPending&&!renamePending)scheduleRetry();
    }

    /**
     * The toast is skipped while an operation dialog is on screen, since that dialog already tells
     * the user what is happening. A retry is queued only when there is a saved device to reconnect
     * to.
     */
    @Override public void onError(String m){
        if(shuttingDown)return;
        clearFactoryCalibrationSession();
        Log.w("NBE-BLE-LINK","BLE error: "+m);
        if(operationDialog==null)Toast.makeText(this,m,Toast.LENGTH_LONG).show();
        conn.setText("Disconnected");
        styleBleConnection(0);
        autoConnecting=false;
        if(preferredAddress()!=null&&!isFinishing())scheduleRetry();
    }

    /**
     * Wraps one key/value as a JSON object, e.g. {"forced_cool_min":10}. Before authorization only
     * "auth", "claim" and "get":"identity" pass; for example "get":"all" is silently dropped until
     * then.
     */
    void send(String k,Object v){
        if(shuttingDown)return;
        if(!authorized&&!k.equals("get")&&!k.equals("auth")&&!k.equals("claim"))return;
        if(!authorized&&k.equals("get")&&!"identity".equals(String.valueOf(v)))return;
        try{JSONObject o=new JSONObject();o.put(k,v);ble.send(o.toString());}catch(Exception ignored){}
    }

    /**
     * Pre-auth replies are handled first: identity, claim (store the PIN, start sync, show the
     * code), and auth (store the PIN on "ok"; clear it and prompt again otherwise).
     * "authentication_required" drops back to the identity check. Messages reaching the authorized
     * section pass through the factory calibration handler, then history, then ordinary state
     * fields.
     */
    @Override public void onJson(String j){if(shuttingDown)return;try{JSONObject o=new JSONObject(j);if(o.optBoolean("identity",false)){handleIdentity(o);return;}if("ok".equals(o.optString("claim"))){savePin(currentMac(),o.optString("pin"));if(!authorized)afterAuthorized();showAccessCode();return;}if(o.has("auth")){if("ok".equals(o.optString("auth"))){savePin(currentMac(),o.optString("pin"));if(!authorized)afterAuthorized();}else{savePin(currentMac(),"");requestPin();}return;}if("authentication_required".equals(o.optString("error"))){clearFactoryCalibrationSession();authorized=false;modeKnown=false;styleRunStop(authoritativeRun);styleBleConnection(1);send("get","identity");return;}if("auth_retry_later".equals(o.optString("error"))){Toast.makeText(this,"Wait 30 seconds before trying again",Toast.LENGTH_LONG).show();return;}if(!authorized)return;handleFactoryCalibrationJson(o);
        // A paged history reply is answered with the next page request and does not update any
        // other fields.
        if(o.has("history_type")&&o.has("history_rows")){receiveHistoryPage(o);return;}
        // Live samples are queued while a sync is running and are applied directly otherwise.
        if(o.has("history_temp_live")){JSONArray a=o.getJSONArray("history_temp_live");if(historySyncing)pendingTemps.add(a);else receiveLiveTemp(a);return;}
        if(o.has("history_log_live")){JSONArray a=o.getJSONArray("history_log_live");if(historySyncing)pendingLogs.add(a);else receiveLiveLog(a);return;}
        // Everything from here sets widgets whose listeners would otherwise send to the device;
        // the finally block always clears the flag, even after a parse error.
        updating=true;
        if(o.has("temp_offset")){tempOffset=o.getDouble("temp_offset");calValue.setText(String.format(Locale.US,"%+.1f °C",tempOffset));}
        if(o.has("forced_cool_min")){forceMin=o.getInt("forced_cool_min");forceValue.setText(forceMin+" min");}
        if(o.has("firmware"))firmwareVersion=o.getString("firmware");
        // "mode" wins over the older "run" field. "run" is used only until a "mode" has been seen,
        // and a "ready" field next to it triggers a firmware-update hint.
        if(o.has("mode")){modeKnown=true;authoritativeRun="auto".equals(o.getString("mode"));run.setChecked(authoritativeRun);updateIrButtons(authoritativeRun);} else if(o.has("run")&&!modeKnown){authoritativeRun=o.getBoolean("run");updateIrButtons(authoritativeRun);if(o.has("ready"))Toast.makeText(this,"Update device firmware to v6.0 for Auto/Manual control",Toast.LENGTH_LONG).show();}
        if(o.has("temp_low"))reportedTargetLow=(float)o.getDouble("temp_low");
        if(o.has("temp_high"))reportedTargetHigh=(float)o.getDouble("temp_high");
        // The bounds persist across messages, so a reply carrying only temp_low still updates the
        // chart once temp_high has been seen before.
        if(reportedTargetLow!=null&&reportedTargetHigh!=null)chart.setTargetRange(reportedTargetLow,reportedTargetHigh);
        // The reading goes both to the large label (with a smaller unit) and to the slider's
        // actual-temperature marker.
        if(o.has("temp")){double actual=o.getDouble("temp");temp.setText(Html.fromHtml(String.format(Locale.US,"%.1f <small>°C</small>",actual),0));tempRange.setActual((float)actual);}
        if(o.has("clock"))clock.setText(o.getString("clock"));
        if(o.has("ac"))setAcStatus(o.getString("ac"));
        if(o.has("ac_event")){String state=o.getString("ac_event");setAcStatus(state);addAcEvent(state);}
        // A missing "force_cool" is treated as inactive and a missing remaining time as 0, which
        // shows "Inactive".
        if(o.has("force_cool")||o.has("force_cool_remaining"))showForceCountdown(o.optBoolean("force_cool",false),o.optInt("force_cool_remaining",0));
        if(o.has("adaptive")){boolean value=o.getBoolean("adaptive");adaptive.setChecked(value);setManualTempEnabled(!value);}
        // A message with only one bound keeps the slider's current value for the other bound.
        if(o.has("temp_high")||o.has("temp_low"))tempRange.setValues(o.has("temp_low")?(float)o.getDouble("temp_low"):tempRange.getLow(),o.has("temp_high")?(float)o.getDouble("temp_high"):tempRange.getHigh());
        // The device value drives both inverse checkboxes. The day and time editors unlock only in
        // auto mode.
        if(o.has("schedule_enable")){boolean enabled=o.getBoolean("schedule_enable");runAllTimes.setChecked(!enabled);setSchedule.setChecked(enabled);enableScheduleControls(enabled&&modeKnown&&authoritativeRun);}
        // Days arrive as a 7-character mask, Monday first: "1111100" checks Monday to Friday. A
        // shorter string leaves the remaining days unchanged.
        if(o.has("days")){String d=o.getString("days");for(int i=0;i<7&&i<d.length();i++){days[i].setChecked(d.charAt(i)=='1');styleDay(days[i]);}}
        if(o.has("start")){startS=o.getString("start");start.setText("Start "+startS);}
        if(o.has("end")){endS=o.getString("end");end.setText("End "+endS);}
        // The new name is pushed to the settings field, the header and storage. The home page is
        // re-shown only to refresh its title.
        if(o.has("ble_name")){String name=o.getString("ble_name");String friendly=friendlyName(name);bleName.setText(friendly);conn.setText(friendly);if(content.getChildCount()>0&&content.getChildAt(0)==controlV)show(controlV);if(ble.lastAddress()!=null){knownFriendlyNames.put(ble.lastAddress(),friendly);saveDevice(ble.lastAddress(),friendly);getPreferences(MODE_PRIVATE).edit().putString("friendly_"+ble.lastAddress(),friendly).apply();}}
        // Restyling happens once after all fields are applied, so the buttons reflect the combined
        // new state.
        if(o.has("mode")||o.has("schedule_enable")||o.has("days")||o.has("start")||o.has("end")||o.has("adaptive")){updateScheduleSummary();styleRunStop(authoritativeRun);}
        for(String k:new String[]{"cool","fan","off"})if(o.has("ir_"+k))setIr(k,o.getString("ir_"+k));
        // "waiting" opens or updates the countdown dialog, with 20 s as the default. Any other
        // status closes it. Only "ok" or "stored" marks the slot learned; "failed" and "cancelled"
        // re-render the state kept from before.
        if(o.has("ir_learning")&&o.has("status")){String k=o.getString("ir_learning");String st=o.getString("status");if(st.equals("waiting"))showLearningDialog(k,o.optInt("remaining",20));else{closeLearningDialog();if(st.equals("ok")||st.equals("stored"))setIr(k,"stored");else if(st.equals("failed")){setIr(k,irState.get(k));Toast.makeText(this,"IR learning timed out/failed; previous code retained",Toast.LENGTH_LONG).show();}else if(st.equals("cancelled"))setIr(k,irState.get(k));}}
        if(o.has("factory_reset"))"accepted".equals(o.getString("factory_reset"));
        if(o.has("rename"))"accepted".equals(o.getString("rename"));
        // Any device error ends a pending rename or reset overlay, so the user is not left behind
        // a progress dialog. The 5-second close timers still run.
        if(o.has("error")){String err=o.getString("error");if(renamePending||expectedBleName!=null||factoryResetPending){renamePending=false;factoryResetPending=false;expectedBleName=null;closeOperation();}Toast.makeText(this,err,Toast.LENGTH_LONG).show();}
        }catch(Exception e){Log.e("NBE-JSON","Invalid complete JSON line",e);}finally{updating=false;}}

    /**
     * Asks for one page of the current phase at the current offset. Nothing is sent once the sync
     * has ended or the session is no longer authorized.
     */
    void requestHistoryPage(){if(!authorized||!historySyncing)return;try{JSONObject request=new JSONObject();request.put("history_page",historyPhase);request.put("offset",historyOffset);ble.send(request.toString());}catch(Exception e){Log.e("NBE-HISTORY","request failed",e);}}
    String historyAc(int value){return value==1?"ON":value==2?"FAN":"OFF";}
    /**
     * Device event codes become log labels. Unknown codes show as "Event <n>" rather than being
     * dropped.
     */
    String historyEvent(int value){switch(value){case 0:return "OFF";case 1:return "ON";case 2:return "FAN";case 4:return "Auto mode selected";case 5:return "Manual mode selected";case 6:return "Bluetooth Connected";case 7:return "Bluetooth Disconnected";case 8:return "COOL command retried";case 9:return "FAN command retried";case 10:return "OFF command retried";default:return "Event "+value;}}
    /**
     * A row is [epoch seconds, actual×10, low×10, high×10, AC state], e.g. 235 means 23.5 °C. Rows
     * older than 24 h, more than 60 s in the future, or not newer than the last plotted sample are
     * ignored. The same reading is passed as two chart values.
     */
    void receiveLiveTemp(JSONArray a)throws JSONException{if(a.length()<5)return;long ms=a.getLong(0)*1000L;if(ms<System.currentTimeMillis()-86400000L||ms>System.currentTimeMillis()+60000)return;float actual=(float)a.getDouble(1)/10f,low=(float)a.getDouble(2)/10f,high=(float)a.getDouble(3)/10f;if(ms<=latestTempHistoryMs)return;chart.addSample(ms,actual,actual,historyAc(a.getInt(4)),low,high);latestTempHistoryMs=ms;}
    /**
     * A row is [epoch seconds, event code]. An exact repeat of time and label is skipped, and only
     * the newest 500 entries are kept. Rendering waits until the sync ends.
     */
    void receiveLiveLog(JSONArray a)throws JSONException{if(a.length()<2)return;long ms=a.getLong(0)*1000L;if(ms<System.currentTimeMillis()-86400000L||ms>System.currentTimeMillis()+60000)return;String label=historyEvent(a.getInt(1));for(AcEvent e:acEvents)if(e.t==ms&&e.s.equals(label))return;acEvents.add(new AcEvent(ms,label));while(acEvents.size()>500)acEvents.remove(0);if(!historySyncing)renderAcLog();}
    /**
     * A page is accepted only if it matches the current phase and the offset requested, so stale
     * or repeated replies are dropped. The device's "next" becomes the new offset. After the last
     * temperature page the log phase starts at 0; after the last log page the queued live rows are
     * replayed and the chart and log are finished.
     */
    void receiveHistoryPage(JSONObject o)throws JSONException{if(!historySyncing||!historyPhase.equals(o.optString("history_type")))return;if(o.optInt("offset",-1)!=historyOffset)return;JSONArray rows=o.getJSONArray("history_rows");for(int i=0;i<rows.length();i++){JSONArray row=rows.getJSONArray(i);if("temp".equals(historyPhase))receiveLiveTemp(row);else receiveLiveLog(row);}historyOffset=o.getInt("next");if(o.optBoolean("done",false)){if("temp".equals(historyPhase)){historyPhase="log";historyOffset=0;requestHistoryPage();}else{historySyncing=false;historyPhase="";for(JSONArray row:pendingTemps)receiveLiveTemp(row);for(JSONArray row:pendingLogs)receiveLiveLog(row);pendingTemps.clear();pendingLogs.clear();chart.endHistorySync(reportedTargetLow,reportedTargetHigh);renderAcLog();}}else requestHistoryPage();}

    /**
     * Creates the three IR slots in a fixed order; their keys must match the "ir_<key>" fields and
     * irReady.
     */
    void buildIr(){addIr("❄","Cool On","cool","Set your remote to 23°C before learning");addIr("","Fan Only","fan","Select fan-only mode on the remote");addIr("","Power Off","off","Use the remote power-off command");}

    /**
     * Builds one IR card and registers its status label and buttons under the key so setIr and
     * updateIrButtons can find them. Every slot starts as "empty".
     */
    void addIr(String ico,String title,String key,String desc){
        irState.put(key,"empty");LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(18,16,18,16);box.setBackgroundResource(R.drawable.card_bg);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(8,5,8,7);irRows.addView(box,p);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);box.addView(top);
        ImageView img=new ImageView(this);img.setImageResource(key.equals("cool")?R.drawable.ic_ac_on:key.equals("fan")?R.drawable.ic_ac_fan:R.drawable.ic_ac_off);img.clearColorFilter();LinearLayout.LayoutParams arr=new LinearLayout.LayoutParams(dp(54),dp(54));arr.setMargins(0,0,dp(12),0);top.addView(img,arr);
        LinearLayout txt=new LinearLayout(this);txt.setOrientation(LinearLayout.VERTICAL);top.addView(txt,new LinearLayout.LayoutParams(0,-2,1));TextView t=new TextView(this);t.setText(title);t.setTextSize(19);t.setTypeface(null,Typeface.BOLD);t.setTextColor(getColor(R.color.blue_dark));txt.addView(t);TextView d=new TextView(this);d.setText(desc);d.setTextSize(13);d.setTextColor(getColor(R.color.muted));txt.addView(d);
        TextView st=new TextView(this);st.setText("○  Not learned");st.setTextSize(14);st.setPadding(0,2,0,7);st.setCompoundDrawablePadding(dp(7));box.addView(st);
        LinearLayout buttons=new LinearLayout(this);buttons.setOrientation(LinearLayout.HORIZONTAL);box.addView(buttons);
        Button l=new Button(this);l.setIncludeFontPadding(true);l.setText("Learn");l.setTextAppearance(android.R.style.TextAppearance_Material_Medium);l.setTextSize(14);l.setAllCaps(false);l.setBackgroundTintList(null);l.setBackgroundResource(R.drawable.button_rounded_blue);l.setTextColor(Color.WHITE);l.setGravity(Gravity.CENTER);l.setMinHeight(0);l.setMinimumHeight(0);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(112),dp(44));lp.setMargins(0,0,10,0);buttons.addView(l,lp);
        Button te=new Button(this);te.setIncludeFontPadding(true);te.setText("Test");te.setTextAppearance(android.R.style.TextAppearance_Material_Medium);te.setTextSize(14);te.setAllCaps(false);te.setTextColor(getColor(R.color.blue_dark));te.setGravity(Gravity.CENTER);te.setMinHeight(0);te.setMinimumHeight(0);te.setBackgroundTintList(null);te.setBackgroundResource(R.drawable.button_rounded_neutral);te.setEnabled(true);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(dp(112),dp(44));tp.setMargins(10,0,0,0);buttons.addView(te,tp);
        // Both buttons need an authorized device with a known mode and manual mode. Learn opens
        // the 20 s dialog at once instead of waiting for the device. Test additionally requires a
        // stored code.
        l.setOnClickListener(v->{if(!authorized||!modeKnown)return;if(authoritativeRun){showIrRunningWarning();return;}showLearningDialog(key,20);send("ir_learn",key);});te.setOnClickListener(v->{if(!authorized||!modeKnown)return;if(authoritativeRun){showIrRunningWarning();return;}if(!"stored".equals(irState.get(key))){Toast.makeText(this,"Please learn this IR command first",Toast.LENGTH_SHORT).show();return;}send("ir_test",key);});
        irStatus.put(key,st);irLearn.put(key,l);irTest.put(key,te);
    }

    int WRAP(){return ViewGroup.LayoutParams.WRAP_CONTENT;}
    void showIrRunningWarning(){showDialog(new AlertDialog.Builder(this).setTitle("Auto Mode Active").setMessage("Please select Manual mode before using Learn or Test.").setPositiveButton("OK",null));} 
    /**
     * Clears the key and text references together with the dialog, so the next learning run builds
     * a fresh one.
     */
    void closeLearningDialog(){if(learnDialog!=null){learnDialog.dismiss();learnDialog=null;learnDialogText=null;learningKey=null;}}
    /**
     * The dialog is created once per learning run. Later "waiting" updates only rewrite its text,
     * e.g. "Learning COOL … 18 s". Cancel asks the device to stop, and the dialog closes when the
     * device reports the outcome.
     */
    void showLearningDialog(String key,int sec){learningKey=key;if(learnDialog==null){learnDialogText=new TextView(this);learnDialogText.setPadding(50,30,50,20);learnDialogText.setTextSize(18);learnDialog=new AlertDialog.Builder(this).setTitle("IR Learning").setView(learnDialogText).setCancelable(false).setNegativeButton("Cancel",(d,w)->send("ir_cancel",true)).create();learnDialog.setCanceledOnTouchOutside(false);showDialog(learnDialog);}learnDialogText.setText("Learning "+key.toUpperCase(Locale.US)+"\n\nWaiting for Remote — "+sec+" s");}

    /**
     * Only "stored" or "empty" change the remembered state. Other values (or the old state passed
     * back after a failure) just re-render the label and button styling from what is already
     * stored. A null status leaves everything as it is.
     */
    void setIr(String k,String st){
        if(st==null)return;if(st.equals("stored")||st.equals("empty"))irState.put(k,st);TextView t=irStatus.get(k);if(t==null)return;String cur=irState.get(k);
        t.setText("stored".equals(cur)?"Learnt":"○  Not learned");t.setCompoundDrawablesWithIntrinsicBounds("stored".equals(cur)?R.drawable.ic_ir_learned:0,0,0,0);t.setTextColor(getColor("stored".equals(cur)?R.color.green:R.color.muted));updateIrButtons(authoritativeRun);
    }

    /**
     * Builds seven toggle labels with their box drawn away. Each user toggle restyles the label,
     * then sends the full 7-character mask and refreshes the summary. Toggles made by onJson only
     * restyle.
     */
    void buildDays(){LinearLayout dayRow=scheduleV.findViewById(R.id.dayRow);String[] initials={"M","T","W","T","F","S","S"};for(int i=0;i<7;i++){days[i]=new CheckBox(this);days[i].setText(initials[i]);days[i].setButtonDrawable(null);days[i].setGravity(Gravity.CENTER);days[i].setTextSize(17);days[i].setPadding(2,0,2,0);days[i].setBackgroundColor(0);days[i].setOnCheckedChangeListener((b,c)->{styleDay((CheckBox)b);if(!updating){sendDays();updateScheduleSummary();}});dayRow.addView(days[i],new LinearLayout.LayoutParams(0,48,1));styleDay(days[i]);}} 
    /**
     * Checked days are bold and dark; unchecked ones are muted. Disabled days fade further, from
     * 1.0 to 0.35 when checked and from 0.65 to 0.3 when not.
     */
    void styleDay(CheckBox c){c.setBackgroundColor(0);if(c.isChecked()){c.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.setTextColor(getColor(R.color.blue_dark));c.setAlpha(c.isEnabled()?1f:.35f);}else{c.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);c.setTextColor(getColor(R.color.muted));c.setAlpha(c.isEnabled()?.65f:.3f);}}
    /**
     * Maps the device's spellings onto three states, ignoring case and surrounding spaces: "IDLE"
     * and "FAN ONLY" become FAN, "COOL" becomes ON, "STOP" becomes OFF. Unknown text passes
     * through unchanged.
     */
    String displayAcStatus(String raw){if(raw==null)return "---";String value=raw.trim();return value.equalsIgnoreCase("IDLE")||value.equalsIgnoreCase("FAN ONLY")||value.equalsIgnoreCase("FAN")?"FAN":value.equalsIgnoreCase("COOL")||value.equalsIgnoreCase("COOL ON")||value.equalsIgnoreCase("ON")?"ON":value.equalsIgnoreCase("OFF")||value.equalsIgnoreCase("STOP")?"OFF":value;}
    void setAcStatus(String status){
        // FAN and ON get their own colour, icon and panel; OFF and any unknown state share the
        // neutral look, and unknown states also use the cooling icon.
        String display=displayAcStatus(status);boolean fan=display.equalsIgnoreCase("FAN"),off=display.equalsIgnoreCase("OFF"),cool=display.equalsIgnoreCase("ON");ac.setText(fan?"FAN (IDLE)":cool?"COOL (ON)":display);int ink=fan?0xFFD97706:!off&&cool?0xFF0875E9:0xFF68758B;acStatusIcon.setImageResource(fan?R.drawable.ic_ac_fan:off?R.drawable.ic_ac_off:R.drawable.ic_ac_on);acStatusIcon.setColorFilter(ink);acStatusPanel.setBackgroundResource(fan?R.drawable.home_ac_fan:cool?R.drawable.home_ac_cool:R.drawable.home_ac_unknown);ac.setTextColor(ink);}

    /**
     * Adds a timestamped entry, drops entries older than 24 hours from the front (the list is kept
     * in time order), and redraws.
     */
    void addAcEvent(String s){long now=System.currentTimeMillis();acEvents.add(new AcEvent(now,s));long cutoff=now-24L*60L*60L*1000L;while(!acEvents.isEmpty()&&acEvents.get(0).t<cutoff)acEvents.remove(0);renderAcLog();}
    /**
     * Rebuilds the whole log, newest first, or shows a placeholder when it is empty.
     */
    void renderAcLog(){
        acLog.removeAllViews();if(acEvents.isEmpty()){TextView e=new TextView(this);e.setText("No status changes received yet.");e.setPadding(12,16,12,16);acLog.addView(e);return;}
        for(int i=acEvents.size()-1;i>=0;i--){
            // The row's kind is inferred from its lowercased label. Retry labels take precedence
            // for colour, then Bluetooth, auto or manual mode, then off, fan or cool. For example
            // "OFF command retried" counts as both off and retry and gets the retry colours, while
            // "Bluetooth Disconnected" gets the Bluetooth icon in its disconnected tint.
            AcEvent e=acEvents.get(i);String st=e.s.toLowerCase(Locale.US);boolean bleEvent=st.contains("bluetooth"),bleOff=st.contains("disconnect"),idle=st.contains("idle")||st.contains("fan"),offOnly=st.contains("off"),retry=st.contains("retried"),autoMode=st.equals("run")||st.equals("auto mode selected"),manualMode=st.equals("stop")||st.equals("manual mode selected"),off=offOnly||manualMode;String icon="";int accent=retry?(st.startsWith("cool")?0xFF2563EB:st.startsWith("fan")?0xFFD97706:0xFFDC2626):bleEvent?(bleOff?0xFFB55D60:0xFF16865C):autoMode?0xFF169B56:manualMode?0xFFD94848:!idle&&off?0xFFF02432:0xFF0875E9;int fill=retry?(st.startsWith("cool")?0xFFE8F2FF:st.startsWith("fan")?0xFFFFF3E0:0xFFFDECEC):bleEvent?(bleOff?0xFFFFF0F0:0xFFE9F7F0):autoMode?0xFFE9F7F0:manualMode?0xFFFFE2E5:idle?0xFFD9F7E3:!off?0xFFD9EDFF:0xFFFFE2E5;LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(16,14,16,14);GradientDrawable card=new GradientDrawable();card.setColor(fill);card.setCornerRadius(22);row.setBackground(card);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.setMargins(4,6,4,6);acLog.addView(row,rp);TextView iconView=new TextView(this);iconView.setText(icon);iconView.setTextSize(27);iconView.setGravity(Gravity.CENTER);iconView.setTextColor(accent);if(bleEvent){ImageView bt=new ImageView(this);bt.setImageResource(R.drawable.ic_log_bluetooth);bt.setColorFilter(accent);bt.setScaleType(ImageView.ScaleType.FIT_CENTER);int size=dp(44);row.addView(bt,new LinearLayout.LayoutParams(size,size));}else{ImageView ic=new ImageView(this);ic.setImageResource(retry?(st.startsWith("cool")?R.drawable.ic_retry_cool:st.startsWith("fan")?R.drawable.ic_retry_fan:R.drawable.ic_retry_off):autoMode?R.drawable.ic_mode_auto:manualMode?R.drawable.ic_mode_hand:offOnly?R.drawable.ic_ac_off:idle?R.drawable.ic_ac_fan:R.drawable.ic_ac_on);if(autoMode||manualMode)ic.setColorFilter(accent);ic.setScaleType(ImageView.ScaleType.FIT_CENTER);int size=dp(44);row.addView(ic,new LinearLayout.LayoutParams(size,size));}
            // Plain AC states are shown normalized (e.g. "IDLE" becomes "FAN"); event labels are
            // shown exactly as stored.
            LinearLayout words=new LinearLayout(this);words.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams wlp=new LinearLayout.LayoutParams(0,-2,1);wlp.leftMargin=10;row.addView(words,wlp);TextView label=new TextView(this);label.setText(!(bleEvent||retry||autoMode||manualMode)?displayAcStatus(e.s):e.s);label.setTextSize(16);label.setTextColor(getColor(R.color.text));label.setTypeface(null,Typeface.BOLD);words.addView(label);TextView time=new TextView(this);time.setText(logTime.format(new Date(e.t)));time.setTextSize(12);time.setTextColor(getColor(R.color.muted));words.addView(time);
        }
    }

    /**
     * Seconds become mm:ss, e.g. 125 becomes "02:05 remaining". Active with 0 seconds left reads
     * as inactive.
     */
    void showForceCountdown(boolean active,int seconds){forceCountdown.setText(active&&seconds>0?String.format(Locale.US,"Forced Cooling: Active — %02d:%02d remaining",seconds/60,seconds%60):"Forced Cooling: Inactive");}

    /**
     * Each day is restyled after its enabled state changes, because styleDay's fading depends on
     * isEnabled.
     */
    void enableScheduleControls(boolean enable){for(CheckBox c:days){c.setEnabled(enable);styleDay(c);}start.setEnabled(enable);end.setEnabled(enable);start.setAlpha(enable?1f:.4f);end.setAlpha(enable?1f:.4f);}

    /**
     * Encodes the checkboxes Monday first as '1' or '0', the same format onJson reads.
     */
    void sendDays(){StringBuilder b=new StringBuilder();for(CheckBox c:days)b.append(c.isChecked()?'1':'0');send("days",b.toString());}
    /**
     * Both bounds go in one JSON object so the device never sees a half-updated range; this writes
     * to the link directly instead of going through send.
     */
    void sendTemps(float l,float h){try{JSONObject o=new JSONObject();o.put("temp_high",h);o.put("temp_low",l);ble.send(o.toString());}catch(Exception ignored){}}
    /**
     * Opens a 24-hour picker at the current "HH:mm" value. The chosen time is zero-padded, e.g.
     * 7:05 becomes "07:05", stored, shown on the button and sent.
     */
    void pickTime(boolean s){String[] p=(s?startS:endS).split(":");showDialog(new TimePickerDialog(this,(tp,h,m)->{String v=String.format(Locale.US,"%02d:%02d",h,m);if(s){startS=v;start.setText("Start "+v);send("start",v);}else{endS=v;end.setText("End "+v);send("end",v);}updateScheduleSummary();},Integer.parseInt(p[0]),Integer.parseInt(p[1]),true));}
    /**
     * Walks the whole view tree first and then handles the current node, so nested clickables are
     * covered even when their container is skipped.
     */
    void installFeedback(View root){
        if(root==null)return;if(root instanceof ViewGroup)for(int i=0;i<((ViewGroup)root).getChildCount();i++)installFeedback(((ViewGroup)root).getChildAt(i));
        // Only buttons, views with click listeners and seek bars get feedback. Sliders, text
        // fields, lists and hidden views are skipped. The add into the weak set makes a second
        // call on the same view a no-op.
        if(root instanceof DualRangeSlider||root instanceof EditText||root instanceof AdapterView||root.getVisibility()==View.GONE||!(root instanceof Button||root.hasOnClickListeners()||root instanceof SeekBar)||!feedbackInstalled.add(root))return;
        // A rounded, semi-transparent ripple is added only when the view has no foreground of its
        // own, so custom foregrounds are kept.
        if(!(root instanceof SeekBar)&&root.getForeground()==null){GradientDrawable mask=new GradientDrawable();mask.setColor(Color.WHITE);mask.setCornerRadius(dp(10));root.setForeground(new RippleDrawable(ColorStateList.valueOf(0x33000000),null,mask));}
        // Returns false, so the haptic tap on press never consumes the touch and normal clicks
        // still run.
        root.setOnTouchListener((view,event)->{if(view.isEnabled()&&event.getActionMasked()==MotionEvent.ACTION_DOWN)view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);return false;});
    }
    /**
     * Rounded field background with a thin border and at least 48dp of height, shared by inputs
     * and value labels.
     */
    void stylePill(TextView field){GradientDrawable bg=new GradientDrawable();bg.setColor(0xFFF3F7FC);bg.setCornerRadius(dp(28));bg.setStroke(dp(1),0xFFCDD9E8);field.setBackground(bg);field.setPadding(dp(16),dp(10),dp(16),dp(10));field.setMinHeight(dp(48));}
    AlertDialog showDialog(AlertDialog.Builder builder){return showDialog(builder.create());}
    <T extends Dialog>T showDialog(T dialog){dialog.show();if(dialog.getWindow()!=null)installFeedback(dialog.getWindow().getDecorView());if(dialog instanceof AlertDialog){ListView list=((AlertDialog)dialog).getListView();if(list!=null)list.setOnTouchListener((view,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN)view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);return false;});}return dialog;}
    /**
     * Converts dp to pixels and rounds, e.g. density 2.75 makes dp(20) = 55.
     */
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * The field is prefilled with the current name (or the header name) and limited to 20
     * characters. An empty name is refused; otherwise renameBluetooth runs.
     */
    void showRenameSettings(){EditText input=new EditText(this);input.setSingleLine(true);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});String current=bleName.getText().toString();if(current.isEmpty())current=conn.getText().toString();input.setText(current);input.setSelectAllOnFocus(true);stylePill(input);LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(8),dp(20),dp(6));TextView title=new TextView(this);title.setText("Enter a new name for this device.");title.setTextSize(13);body.addView(title);body.addView(input);TextView hint=new TextView(this);hint.setText("Use letters, numbers, spaces, - or _.\n(Max 20 characters)");hint.setTextSize(12);body.addView(hint);showDialog(new AlertDialog.Builder(this).setTitle("Rename Bluetooth").setIcon(R.drawable.ic_settings_rename).setView(body).setNegativeButton("CANCEL",null).setPositiveButton("RENAME",(d,w)->{String name=input.getText().toString().trim();if(name.isEmpty()){Toast.makeText(this,"Enter a Bluetooth name",Toast.LENGTH_LONG).show();return;}bleName.setText(name);renameBluetooth();}));}
    /**
     * The seek bar's 0–200 range maps to −10.0 to +10.0 °C in tenths: progress 103 means +0.3.
     * Nothing is sent until SAVE.
     */
    void showCalibrationSettings(){LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(8),dp(20),0);TextView label=new TextView(this);label.setText("Adjust the temperature offset\n(value added to measured temperature).");label.setGravity(Gravity.CENTER);body.addView(label);LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER);body.addView(row);TextView value=new TextView(this);value.setTextSize(23);value.setTypeface(null,Typeface.BOLD);value.setGravity(Gravity.CENTER);int[] tenth={(int)Math.round(tempOffset*10)};Runnable refresh=()->value.setText(String.format(Locale.US,"%.1f °C",tenth[0]/10.0));Button minus=new Button(this);minus.setText("−");row.addView(minus,new LinearLayout.LayoutParams(dp(60),dp(55)));row.addView(value,new LinearLayout.LayoutParams(dp(130),dp(55)));Button plus=new Button(this);plus.setText("+");row.addView(plus,new LinearLayout.LayoutParams(dp(60),dp(55)));SeekBar seek=new SeekBar(this);seek.setMax(200);seek.setProgress(tenth[0]+100);body.addView(seek);TextView hint=new TextView(this);hint.setText("−10.0 °C                                    +10.0 °C");hint.setTextSize(11);body.addView(hint);minus.setOnClickListener(v->seek.setProgress(Math.max(0,seek.getProgress()-1)));plus.setOnClickListener(v->seek.setProgress(Math.min(200,seek.getProgress()+1)));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){tenth[0]=p-100;refresh.run();}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});refresh.run();showDialog(new AlertDialog.Builder(this).setTitle("Temperature Calibration").setIcon(R.drawable.ic_settings_temp).setView(body).setNegativeButton("CANCEL",null).setPositiveButton("SAVE",(d,w)->{tempOffset=tenth[0]/10.0;calValue.setText(String.format(Locale.US,"%+.1f °C",tempOffset));send("temp_offset",tempOffset);}));}

    /**
     * Ends any factory calibration in progress. Bumping the id makes the pending 8 s timeouts do
     * nothing, and dismissing the dialog drops the preview hook.
     */
    void clearFactoryCalibrationSession(){
        factoryCalibrationRequestId++;
        factoryCalibrationRequested=false;
        factoryCalibrationSaving=false;
        rawFactoryTemp=Double.NaN;
        if(factoryCalibrationDialog!=null)factoryCalibrationDialog.dismiss();
        factoryCalibrationDialog=null;
        factoryPreviewRefresh=null;
    }
    /**
     * Asks the device for its current factory offset; only one request or dialog at a time. If no
     * offset reply arrives within 8 s and this request is still current, a hint about firmware or
     * connection is shown.
     */
    void requestFactoryCalibration(){
        if(!authorized){Toast.makeText(this,"Connect to the device first",Toast.LENGTH_SHORT).show();return;}
        if(factoryCalibrationRequested||factoryCalibrationSaving||factoryCalibrationDialog!=null)return;
        factoryCalibrationRequested=true;rawFactoryTemp=Double.NaN;int requestId=++factoryCalibrationRequestId;
        send("get","factory_calibration");
        uiHandler.postDelayed(()->{if(requestId==factoryCalibrationRequestId&&factoryCalibrationRequested){factoryCalibrationRequested=false;Toast.makeText(this,"Factory calibration unavailable. Check firmware version (6.3 or later) and connection.",Toast.LENGTH_LONG).show();}},8000);
    }
    /**
     * Runs for every authorized message. Raw readings are kept for the preview even when no dialog
     * is open.
     */
    void handleFactoryCalibrationJson(JSONObject o){
        if(o.has("raw_temp"))rawFactoryTemp=o.optDouble("raw_temp",Double.NaN);
        if(o.has("factory_offset")){
            double offset=o.optDouble("factory_offset",Double.NaN);
            // An offset opens the dialog only when it answers a request of ours, so an unrequested
            // offset never pops it up. A reply without raw_temp clears the old reading.
            if(factoryCalibrationRequested&&!Double.isNaN(offset)){factoryCalibrationRequested=false;if(!o.has("raw_temp"))rawFactoryTemp=Double.NaN;showFactoryCalibration(offset);}            
            // A save counts as confirmed only when the offset comes back with
            // "factory_calibration":"saved".
            if(factoryCalibrationSaving&&"saved".equals(o.optString("factory_calibration"))){factoryCalibrationSaving=false;Toast.makeText(this,String.format(Locale.US,"Factory calibration saved: %+.1f °C",offset),Toast.LENGTH_SHORT).show();}
        }
        // Any of these device errors ends the waiting state, so the 8 s timeout shows no message.
        if(factoryCalibrationSaving&&("factory_calibration_save_failed".equals(o.optString("error"))||"invalid_factory_offset".equals(o.optString("error"))||"ota_busy".equals(o.optString("error"))))factoryCalibrationSaving=false;
        // Lets an open dialog redraw the raw and corrected preview with the newest reading.
        if(factoryPreviewRefresh!=null)factoryPreviewRefresh.run();
    }
    /**
     * Opens the factory offset editor at the given value, with a live preview of the corrected
     * temperature.
     */
    void showFactoryCalibration(double initial){
        if(!authorized||factoryCalibrationDialog!=null)return;
        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(8),dp(20),dp(8));
        TextView label=new TextView(this);label.setText("Adjust the independent factory temperature offset.");label.setGravity(Gravity.CENTER);body.addView(label);
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER);body.addView(row);
        Button minus=new Button(this);minus.setText("−");row.addView(minus,new LinearLayout.LayoutParams(dp(54),dp(55)));
        TextView value=new TextView(this);stylePill(value);value.setTextSize(22);value.setTypeface(null,Typeface.BOLD);value.setGravity(Gravity.CENTER);row.addView(value,new LinearLayout.LayoutParams(0,dp(55),1));
        Button plus=new Button(this);plus.setText("+");row.addView(plus,new LinearLayout.LayoutParams(dp(54),dp(55)));
        // The initial value is clamped to the bar's range: an offset of 12.0 would give progress
        // 220 and is shown as 200 (+10.0 °C).
        SeekBar seek=new SeekBar(this);seek.setMax(200);seek.setProgress(Math.max(0,Math.min(200,(int)Math.round(initial*10)+100)));body.addView(seek);
        TextView limits=new TextView(this);limits.setText("−10.0 °C                         +10.0 °C");limits.setTextSize(11);body.addView(limits);
        TextView raw=new TextView(this);raw.setPadding(0,dp(14),0,0);body.addView(raw);
        TextView corrected=new TextView(this);corrected.setPadding(0,dp(8),0,dp(4));body.addView(corrected);
        // The preview adds the chosen offset to the raw reading, e.g. raw 24.0 with −1.5 shows
        // 22.5. It shows "--" while no reading has arrived.
        Runnable refresh=()->{double offset=(seek.getProgress()-100)/10.0;value.setText(String.format(Locale.US,"%+.1f °C",offset));raw.setText(Double.isNaN(rawFactoryTemp)?"Raw sensor temperature: --":String.format(Locale.US,"Raw sensor temperature: %.1f °C",rawFactoryTemp));corrected.setText(Double.isNaN(rawFactoryTemp)?"Factory-corrected temperature: --":String.format(Locale.US,"Factory-corrected temperature: %.1f °C",rawFactoryTemp+offset));};
        factoryPreviewRefresh=refresh;
        minus.setOnClickListener(v->seek.setProgress(Math.max(0,seek.getProgress()-1)));plus.setOnClickListener(v->seek.setProgress(Math.min(200,seek.getProgress()+1)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){refresh.run();}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});
        refresh.run();
        // The device is captured when the dialog opens, so a confirm after reconnecting to another
        // device is refused instead of writing to it.
        String originalDevice=currentMac();
        // Confirm sends the chosen offset under a new request id and waits 8 s for the "saved"
        // echo; without it, the user is told to reopen and check.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Factory Temperature Calibration").setIcon(R.drawable.ic_settings_temp).setView(body).setNegativeButton("CANCEL",null).setPositiveButton("CONFIRM",(d,w)->{if(!authorized||!Objects.equals(originalDevice,currentMac())){Toast.makeText(this,"Device disconnected or changed",Toast.LENGTH_SHORT).show();return;}factoryCalibrationSaving=true;int requestId=++factoryCalibrationRequestId;send("factory_offset",(seek.getProgress()-100)/10.0);uiHandler.postDelayed(()->{if(requestId==factoryCalibrationRequestId&&factoryCalibrationSaving){factoryCalibrationSaving=false;Toast.makeText(this,"Factory calibration save not confirmed. Reopen to verify.",Toast.LENGTH_LONG).show();}},8000);}).create();
        factoryCalibrationDialog=dialog;
        // The listener clears the fields only if they still point to this dialog, so a dialog
        // opened later is not cleared.
        dialog.setOnDismissListener(d->{if(factoryCalibrationDialog==dialog){factoryCalibrationDialog=null;factoryPreviewRefresh=null;}});
        showDialog(dialog);
    }

    /**
     * Preselects the entry equal to forceMin. A value not in the list (e.g. 7 from the steppers)
     * falls back to the first entry. The choice is applied only on SAVE.
     */
    void showWakeSettings(){String[] labels={"0 minutes (Disabled)","5 minutes","10 minutes","20 minutes","30 minutes"};int[] values={0,5,10,20,30};int selected=0;for(int i=0;i<values.length;i++)if(forceMin==values[i])selected=i;int[] choice={selected};showDialog(new AlertDialog.Builder(this).setTitle("Force Cooling on Wake").setIcon(R.drawable.ic_ac_on).setSingleChoiceItems(labels,selected,(d,w)->choice[0]=w).setNegativeButton("CANCEL",null).setPositiveButton("SAVE",(d,w)->{forceMin=values[choice[0]];forceValue.setText(forceMin+" min");send("forced_cool_min",forceMin);}));}
    /**
     * The three arrays share indexes: row i shows names[i] with subtitles[i], and tapping it opens
     * details[i].
     */
    void showUserGuide(){String[] names={"1. Quick Start","2. IR Learning","3. Schedule","4. Temperature Control","5. History and Log","6. Troubleshooting"};String[] details={"Connect to your NBE Energy Saver device. Learn the COOL ON, FAN and POWER OFF IR commands in Manual mode. Select Auto for temperature regulation, or Manual for ON/OFF control.","Select Manual before using LEARN or TEST. Point the remote at the receiver and press the requested remote button within 20 seconds. Test each learned command.","In Auto mode, check Set Schedule and open the schedule editor to select weekdays and shared start/end times. Uncheck to run continuously. The schedule is retained after restart and ignored in Manual.","The Control page shows the measured temperature and target range. Adaptive Control adjusts the target automatically. Temperature Calibration is available in Settings.","Temperature History displays the latest 6 or 24 hours from the device memory. The Log shows recent AC and Bluetooth events. On reconnection, both pages are rebuilt from the device.","If the device is not found, check Bluetooth permissions and power. Use Switch Device or restart the app. If IR learning fails, select Manual, aim the remote at the receiver and retry."};String[] subtitles={"Setup and basic operation","How to learn IR commands","Set daily on/off times","Target range and calibration","Temperature graph and status log","Common issues and solutions"};int[] icons={R.drawable.ic_settings_guide,R.drawable.ic_settings_rename,R.drawable.ic_schedule_start,R.drawable.ic_settings_temp,R.drawable.ic_settings_about,R.drawable.ic_settings_reset};LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setBackgroundColor(Color.WHITE);for(int i=0;i<names.length;i++){final int selected=i;LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));ImageView icon=new ImageView(this);icon.setImageResource(icons[i]);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(icon,new LinearLayout.LayoutParams(dp(28),dp(28)));LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,-2,1);textParams.leftMargin=dp(10);row.addView(text,textParams);TextView title=new TextView(this);title.setText(names[i]);title.setTextColor(0xFF17243A);title.setTypeface(null,Typeface.BOLD);title.setTextSize(14);text.addView(title);TextView description=new TextView(this);description.setText(subtitles[i]);description.setTextColor(0xFF68758B);description.setTextSize(11);text.addView(description);row.setOnClickListener(v->showDialog(new AlertDialog.Builder(this).setTitle(names[selected]).setIcon(icons[selected]).setMessage(details[selected]).setPositiveButton("CLOSE",null)));body.addView(row);if(i<names.length-1){View separator=new View(this);separator.setBackgroundColor(0xFFE7ECF3);body.addView(separator,new LinearLayout.LayoutParams(-1,dp(1)));}}showReferenceSettingsPage("User Guide",body);}
    /**
     * The app version comes from the package manager; "6.5" is shown only if that lookup throws.
     */
    void showAbout(){LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(16),dp(18),dp(16),dp(14));body.setBackgroundColor(Color.WHITE);LinearLayout hero=new LinearLayout(this);hero.setGravity(Gravity.CENTER_VERTICAL);hero.setPadding(0,0,0,dp(16));body.addView(hero);TextView logo=new TextView(this);logo.setText("✦");logo.setTextSize(28);logo.setGravity(Gravity.CENTER);logo.setTextColor(Color.WHITE);GradientDrawable logoBg=new GradientDrawable();logoBg.setColor(0xFF279E40);logoBg.setCornerRadius(dp(30));logo.setBackground(logoBg);hero.addView(logo,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout titleColumn=new LinearLayout(this);titleColumn.setOrientation(LinearLayout.VERTICAL);LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(-2,-2);titleParams.leftMargin=dp(12);hero.addView(titleColumn,titleParams);TextView title=new TextView(this);title.setText("NBE Energy Saver");title.setTextColor(0xFF17243A);title.setTypeface(null,Typeface.BOLD);title.setTextSize(16);titleColumn.addView(title);String version="6.5";try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){}TextView versionText=new TextView(this);versionText.setText("Apps Version "+version);versionText.setTextColor(0xFF68758B);versionText.setTextSize(12);titleColumn.addView(versionText);
        // Tapping the firmware row seven times opens factory calibration. The count then resets,
        // so another seven taps are needed next time.
        String deviceName=bleName.getText().toString().trim();if(deviceName.isEmpty())deviceName="--";String mac=ble.lastAddress();if(mac==null||mac.isEmpty())mac="--";addAboutRow(body,"Device Name",deviceName);addAboutRow(body,"MAC Address",mac);LinearLayout firmwareRow=addAboutRow(body,"Firmware Version",firmwareVersion);int[] taps={0};firmwareRow.setOnClickListener(v->{if(++taps[0]==7){taps[0]=0;requestFactoryCalibration();}});addAboutRow(body,"Hardware","NBE Energy Saver");showReferenceSettingsPage("About",body);}
    /**
     * Adds a divider and a label/value row, and returns the row so callers can attach a click
     * handler.
     */
    LinearLayout addAboutRow(LinearLayout body,String label,String value){View line=new View(this);line.setBackgroundColor(0xFFE4E9F0);body.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,dp(13),0,dp(13));body.addView(row);TextView key=new TextView(this);key.setText(label);key.setTextSize(12);key.setTextColor(0xFF344054);row.addView(key,new LinearLayout.LayoutParams(0,-2,1));TextView answer=new TextView(this);answer.setText(value);answer.setTextSize(12);answer.setTextColor(0xFF344054);answer.setGravity(Gravity.END);row.addView(answer,new LinearLayout.LayoutParams(0,-2,1));return row;}
    /**
     * Shows a full-width dialog page (screen width minus 30dp) with a blue header; tapping
     * anywhere on the header closes it. The body scrolls.
     */
    void showReferenceSettingsPage(String pageTitle,View pageBody){LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(0xFFF4F8FC);LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(12),0,dp(12),0);header.setBackgroundColor(0xFF0864C6);page.addView(header,new LinearLayout.LayoutParams(-1,dp(50)));TextView back=new TextView(this);back.setText("‹    ");back.setTextSize(17);back.setTextColor(Color.WHITE);back.setTypeface(null,Typeface.BOLD);header.addView(back);ImageView icon=new ImageView(this);icon.setImageResource(pageTitle.equals("About")?R.drawable.ic_settings_about:R.drawable.ic_settings_guide);GradientDrawable iconBg=new GradientDrawable();iconBg.setColor(0xFFF4F8FC);iconBg.setCornerRadius(dp(8));icon.setBackground(iconBg);icon.setPadding(dp(4),dp(4),dp(4),dp(4));header.addView(icon,new LinearLayout.LayoutParams(dp(32),dp(32)));TextView title=new TextView(this);title.setText(pageTitle);title.setTextSize(17);title.setTextColor(Color.WHITE);title.setTypeface(null,Typeface.BOLD);title.setPadding(dp(10),0,0,0);header.addView(title);ScrollView scroll=new ScrollView(this);scroll.setFillViewport(false);scroll.addView(pageBody);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));AlertDialog dialog=new AlertDialog.Builder(this).setView(page).create();header.setOnClickListener(v->dialog.dismiss());showDialog(dialog);if(dialog.getWindow()!=null){int width=getResources().getDisplayMetrics().widthPixels-dp(30);dialog.getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);}}

    /**
     * Blank or null names become "Disconnected", which the rest of the code treats as "no name".
     */
    String friendlyName(String raw){return raw==null||raw.trim().isEmpty()?"Disconnected":raw.trim();}
    /**
     * Saves the new name locally, sends it, and always closes the app 5 s later after dropping the
     * link, whether or not the device replied.
     */
    void renameBluetooth(){String name=bleName.getText().toString().trim();if(name.isEmpty()){Toast.makeText(this,"Enter a Bluetooth name",Toast.LENGTH_SHORT).show();return;}expectedBleName=name;renamePending=true;showOperation("Changing Bluetooth Name","Changing Bluetooth name...\n\nThe app will close automatically.",true,false);send("ble_name",expectedBleName);if(ble.lastAddress()!=null)getPreferences(MODE_PRIVATE).edit().putString("friendly_"+ble.lastAddress(),name).apply();uiHandler.postDelayed(()->{renamePending=false;expectedBleName=null;closeOperation();ble.resetConnection();finishAndRemoveTask();},5000);}
    /**
     * Shows the code stored for the current MAC; anything other than six digits is displayed as
     * dashes.
     */
    void showAccessCode(){String pin=savedPin(currentMac());LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(20),dp(12),dp(20),dp(10));TextView value=new TextView(this);stylePill(value);value.setText(pin.matches("[0-9]{6}")?pin:"------");value.setGravity(Gravity.CENTER);value.setTextSize(25);value.setTextIsSelectable(true);body.addView(value,new LinearLayout.LayoutParams(-1,dp(52)));TextView hint=new TextView(this);hint.setPadding(0,dp(10),0,0);hint.setText(pin.matches("[0-9]{6}")?"Share only with people you authorize.":"No access code saved on this phone.");body.addView(hint);showDialog(new AlertDialog.Builder(this).setTitle("Bluetooth Access Code").setIcon(R.drawable.ic_settings_access_code).setView(body).setPositiveButton("OK",null).create());}
    /**
     * The list holds every "saved_" device followed by two fixed entries, so index labels.size()
     * means scan and the next index means show code. Connect makes the device preferred and
     * rescans. Forget removes its saved, PIN and name keys, and also drops the link when it was
     * the selected device.
     */
    void showDeviceManager(){ArrayList<String>macs=new ArrayList<>(),labels=new ArrayList<>();Map<String,?> all=getPreferences(MODE_PRIVATE).getAll();for(String k:all.keySet()){if(k.startsWith("saved_")){String m=k.substring(6),n=getPreferences(MODE_PRIVATE).getString("friendly_"+m,"NBE Device");macs.add(m);labels.add(n+"\n"+m+(m.equalsIgnoreCase(preferredAddress())?"  (selected)":""));}}String[] items=new String[labels.size()+2];for(int i=0;i<labels.size();i++)items[i]=labels.get(i);items[labels.size()]="Scan / Add device";items[labels.size()+1]="Show current device access code";showDialog(new AlertDialog.Builder(this).setTitle("Bluetooth Devices").setIcon(R.drawable.ic_settings_ble).setItems(items,(d,w)->{if(w==labels.size()){reconnectBluetooth();return;}if(w==labels.size()+1){showAccessCode();return;}String selected=macs.get(w);showDialog(new AlertDialog.Builder(this).setTitle(labels.get(w)).setIcon(R.drawable.ic_settings_ble).setItems(new String[]{"Connect to this device","Forget on this phone"},(e,option)->{if(option==0){getPreferences(MODE_PRIVATE).edit().putString("last_ble_mac",selected).apply();authorized=false;uiHandler.removeCallbacks(retryScan);ble.resetConnection();startScan();}else{showDialog(new AlertDialog.Builder(this).setTitle("Forget device?").setIcon(R.drawable.ic_settings_ble).setMessage("Only this phone's saved record and access code will be removed. ESP32 ownership is unchanged.").setNegativeButton("Cancel",null).setPositiveButton("Forget",(ok,y)->{SharedPreferences.Editor ed=getPreferences(MODE_PRIVATE).edit();ed.remove("saved_"+selected).remove("pin_"+selected).remove("friendly_"+selected);if(selected.equalsIgnoreCase(preferredAddress())){ed.remove("last_ble_mac");uiHandler.removeCallbacks(retryScan);ble.resetConnection();authorized=false;conn.setText("Disconnected");}ed.apply();showDeviceManager();}));}}));}).setNegativeButton("Close",null));}

    /**
     * Forgets the preferred device, so the next scan shows the device chooser instead of
     * connecting on its own. The 400 ms delay gives the reset link time to close before scanning.
     */
    void reconnectBluetooth(){if(shuttingDown)return;clearFactoryCalibrationSession();authorized=false;modeKnown=false;firmwareVersion="--";styleRunStop(authoritativeRun);getPreferences(MODE_PRIVATE).edit().remove("last_ble_mac").apply();reconnectRequested=true;uiHandler.removeCallbacks(retryScan);connectionAttempt++;conn.setText("Disconnected");styleBleConnection(0);ble.resetConnection();uiHandler.postDelayed(this::startScan,400);}
    /**
     * The icon is picked by words in the title: "reset", else "name", else Bluetooth.
     */
    int operationTitleIcon(String title){String value=title.toLowerCase(Locale.US);return value.contains("reset")?R.drawable.ic_settings_reset:value.contains("name")?R.drawable.ic_settings_rename:R.drawable.ic_settings_ble;}
    /**
     * Only one operation dialog exists at a time, so any earlier one is closed first. With retry
     * allowed, a 45 s timer swaps it for a Retry/Close prompt if it is still open.
     */
    void showOperation(String title,String message,boolean progress,boolean allowRetryOnTimeout){closeOperation();LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setGravity(Gravity.CENTER);body.setPadding(dp(26),dp(24),dp(26),dp(28));if(progress){operationProgress=new ProgressBar(this);LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(44),dp(44));pp.bottomMargin=dp(20);body.addView(operationProgress,pp);}operationText=new TextView(this);operationText.setTextSize(15);operationText.setTextColor(0xFF52627A);operationText.setGravity(Gravity.CENTER);operationText.setLineSpacing(dp(3),1);operationText.setText(message);body.addView(operationText,new LinearLayout.LayoutParams(-1,-2));operationDialog=new AlertDialog.Builder(this).setTitle(title).setIcon(operationTitleIcon(title)).setView(body).setCancelable(false).create();operationDialog.setCanceledOnTouchOutside(false);showDialog(operationDialog);if(allowRetryOnTimeout){operationTimeout=()->{if(operationDialog!=null){closeOperation();showDialog(new AlertDialog.Builder(this).setTitle(title).setIcon(operationTitleIcon(title)).setMessage("The operation is taking longer than expected.").setPositiveButton("Retry",(d,w)->reconnectBluetooth()).setNegativeButton("Close",null));}};uiHandler.postDelayed(operationTimeout,45000);}}
    void showCloseAfterSuccess(String title,String message){showDialog(new AlertDialog.Builder(this).setTitle(title).setIcon(operationTitleIcon(title)).setMessage(message).setCancelable(false).setPositiveButton("OK",(d,w)->closeApp()));}
    /**
     * Cancels the timeout before dismissing, so a late timer cannot reopen a retry prompt for a
     * finished operation.
     */
    void closeOperation(){if(operationTimeout!=null){uiHandler.removeCallbacks(operationTimeout);operationTimeout=null;}if(operationDialog!=null){operationDialog.dismiss();operationDialog=null;}operationText=null;operationProgress=null;}

    /**
     * Runs once. It invalidates attempts, removes every runnable posted on the UI handler
     * (retries, timeouts, close timers) and closes the BLE link.
     */
    void beginShutdown(){if(shuttingDown)return;shuttingDown=true;connectionAttempt++;autoConnecting=false;authorized=false;reconnectRequested=false;uiHandler.removeCallbacksAndMessages(null);if(ble!=null)ble.close();}
    /**
     * Shutdown comes first, so callbacks arriving during teardown return early, before the dialogs
     * are closed and the task removed.
     */
    void finishClosedApp(){beginShutdown();if(ownershipResetDialog!=null){ownershipResetDialog.dismiss();ownershipResetDialog=null;}closeLearningDialog();closeOperation();finishAndRemoveTask();}
    void closeApp(){finishClosedApp();}
    /**
     * Leaving the screen ends the app, except during a configuration change, an open permission
     * request, or when it is already finishing.
     */
    @Override protected void onStop(){super.onStop();if(!isChangingConfigurations()&&!permissionRequestPending&&!isFinishing())finishClosedApp();}
    /**
     * Shuts down and closes dialogs before the superclass call, so no window is left attached to
     * the destroyed activity.
     */
    @Override protected void onDestroy(){beginShutdown();if(ownershipResetDialog!=null){ownershipResetDialog.dismiss();ownershipResetDialog=null;}closeLearningDialog();closeOperation();super.onDestroy();}
}

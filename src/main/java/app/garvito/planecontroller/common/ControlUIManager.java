/*
 * Binds the main flight screen's buttons, two on-screen joysticks, three trim bars and an optional
 * tilt-steering mode to a ControlListener, turning each click, touch or sensor event into listener
 * callbacks. The constructor looks up every view and registers itself as click handler. It then
 * posts a runnable that builds the joystick touch handlers, trim cursors and tilt listener,
 * because all of them read view sizes. Toggle states live in fields shared by onClick, the touch
 * handlers, the sensor listener and the flip timer. The hosting activity must forward onResume,
 * onPause and onDestroy so sensors, sounds and the popup are managed.
 */
package app.garvito.planecontroller.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.garvito.planecontroller.R;

/**
 * 整个主界面的UI相关的处理类，处理控制面板的初始化和控制，以及对应点击事件的基本响应
 * <p>
 * onClick 接口响应
 */

public class ControlUIManager implements View.OnClickListener {
    /**
     * Indexed by speed, which cycles 0, 1, 2, so the array must keep exactly three entries.
     */
    private static final int[] SPEED_DRAWABLE_IDS = {R.drawable.speed30_new, R.drawable.speed60_new, R.drawable.speed100_new};
    /**
     * Trim values are kept within TRIM_MIN..TRIM_MAX by the plus and minus buttons.
     */
    private static final int TRIM_MAX = 23;
    private static final int TRIM_MIN = -23;
    /**
     * Added to a trim before it is reported, mapping -23..23 to 1..47: -23 is sent as 1, 0 as 24
     * and 23 as 47. TrimUIManager also uses TRIM_OFFSET * 2 (48) as the number of steps across a
     * bar.
     */
    private static final int TRIM_OFFSET = 24;
    /**
     * Fraction of the stick radius inside which a horizontal throttle movement snaps back to the
     * centre; with a radius of 100 px the dead band is 25 px either side.
     */
    private static final float YAW_VALID_THRESHOLD = 0.25F;
    /**
     * Normalised deflection (0..1 of full travel) that must be exceeded on either axis, by touch
     * or by tilt, to fire a pending flip.
     */
    private static final float FLIP_THRESHOLD = 0.5F;
    /**
     * Milliseconds a flip stays armed after the flip button is pressed before the timer disarms
     * it.
     */
    private static final int FLIP_TIMEOUT = 5000;
    /**
     * Values of PanelOnTouchListener.which, telling the shared touch code which stick it drives.
     */
    private static final int THROTTLE_PANEL = 0;
    private static final int DIRECTION_PANEL = 1;


    /**
     * Set by the posted layout runnable so the size-dependent helpers are built once; until then
     * the three TrimUIManager fields and orientationSensorListener are null.
     */
    private boolean initialized = false;
    /**
     * Armed by the flip button; cleared by the timer, a second press, or the first stick or tilt
     * deflection past FLIP_THRESHOLD, which also fires onFlip.
     */
    private boolean waitingForFlip = false; //表示是否等待Flip 的摇杆触发
    /**
     * True only when both a gravity sensor and a magnetic field sensor exist; the gyroscope button
     * refuses to enable tilt steering otherwise.
     */
    private boolean hasOrientationSensor;
    private boolean controlPanelVisible;
    private boolean gyroscopeEnabled;
    private boolean cameraReversed;

    private boolean handRecognizeEnabled; //手势识别
    /**
     * headlessEnable, oneKeyReturn, lightON and altHoldMode each hold 0 or 1, are flipped with ^=
     * 1 and are passed to the listener as ints.
     */
    private int headlessEnable; //无头模式是否开启
    private int oneKeyReturn;//一键返航
    /**
     * Index 0..2 into SPEED_DRAWABLE_IDS, also sent unchanged to onSpeedChange.
     */
    private int speed;//速度
    /**
     * Starts at 1, so the first press of the light button sends 0.
     */
    private int lightON;//灯光开关
    private int altHoldMode;

    /**
     * Current trims in TRIM_MIN..TRIM_MAX; restored from GlobalSettings when auto-save is on and
     * written back to it on every change.
     */
    private int yawTrim;//微调值
    private int rollTrim;
    private int pitchTrim;

    private View controlLayer;//整个控制界面
    private View controlPanel;//控制面板,包含了微调和方向控制
    private View joyStickPanel;
    private View buttonsPanel;
    private View vrModeButtonsPanel;

    private View throttlePanel;
    private View throttleHandle;
    private View directionPanel;
    private View directionHandle;

    private View altHoldButtons;//高度模式开启后显示的按钮
    private View settingButtonsRight; //设置按钮,使用和设置里的一些东西右界面
    private View settingButtonsLeft;//设置按钮左面



    private ImageView controlPanelCtrl;
    private ImageView gyroscopeCtrl;
    private ImageView speedCtrl;
    private ImageView lightCtrl;
    private ImageView headlessCtrl;
    private ImageView revCtrl;
    private ImageView vrModeCtrl;
    private ImageView vrModeCtrlLeft;
    private ImageView vrModeCtrlRight;

    private ImageView handRecognizeCtrl; //手势识别
    private ImageView oneKeyReturnBtn; //一键返航
    //设置的按钮
    private ImageView altHoldCtrl;
    private ImageView settingBtn;
    private ImageView flipBtn;

    private SensorManager sensorManager;
    private Sensor gravitySensor;//重力传感器
    private Sensor magneticSensor;//地磁传感器
    private Context context;

    /**
     * Runs once for FLIP_TIMEOUT; its finish disarms a pending flip and restores the flip icon.
     */
    private CountDownTimer flipCountDownTimer; //计时器
    private ControlListener listener;
    private SoundPool soundPool;

    private int shootSoundId;
    private int recordSoundId;
    private int dingSoundId;
    private int trimSoundId;
    private int middleSoundId;

    private int dingStreamId;
    private int shootStreamId;
    private int recordStreamId;
    private int trimStreamId;
    private int middleStreamId;

    /**
     * Built in initPopupWindow and shown or hidden by showWaitingPop and dismissWaitingPop.
     */
    private PopupWindow waiting;

    private TrimUIManager yawTrimUIManager;
    private TrimUIManager rollTrimUIManager;
    private TrimUIManager pitchTrimUIManager;
    private OrientationSensorListener orientationSensorListener;

    /**
     * The context must be the Activity whose layout holds control_layer and the joystick holders,
     * since it is cast to Activity for findViewById.
     */
    public ControlUIManager(Context context) {
        this.context = context;

        //处理传感器信息
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Tilt steering needs both readings to build a rotation matrix.
        hasOrientationSensor = (gravitySensor != null) && (magneticSensor != null);

        //处理控制面板相关按键,左上角
        controlLayer = ((Activity) context).findViewById(R.id.control_layer);

        controlPanelCtrl = controlLayer.findViewById(R.id.control_panel_ctrl); //包含微调式控制面板和摇杆
        controlPanelCtrl.setOnClickListener(this); // 这一个是控制面板是否可视
        controlPanel = controlLayer.findViewById(R.id.control_panel);
        // The trim and control panel starts hidden, matching controlPanelVisible = false below.
        controlPanel.setVisibility(View.INVISIBLE);

        controlPanelVisible = false;
        joyStickPanel = controlLayer.findViewById(R.id.joystick_panel);

        // 初始化几个控制按键,在方向组件的右侧
        buttonsPanel = controlLayer.findViewById(R.id.button_panel); //所有的按钮的综合包括一般模式和VR模式的
        vrModeButtonsPanel = controlLayer.findViewById(R.id.vr_mode_button_panel);

        vrModeButtonsPanel.setVisibility(View.INVISIBLE);//先不显示,因为当前不属于VR模式

        // 陀螺仪打开
        gyroscopeCtrl = controlLayer.findViewById(R.id.gyroscope_ctrl);
        gyroscopeCtrl.setOnClickListener(this);
        gyroscopeEnabled = false;
        speedCtrl = controlLayer.findViewById(R.id.speed_ctrl);
        speedCtrl.setOnClickListener(this);
        speed = 0;

        //灯光的开关
        lightCtrl = controlLayer.findViewById(R.id.light_ctrl); //包含灯光是否亮
        lightCtrl.setOnClickListener(this);
        lightON = 1;

        headlessCtrl = controlLayer.findViewById(R.id.headless_ctrl);//无头模式
        headlessCtrl.setOnClickListener(this);
        headlessEnable = 0;

        //转换摄像头
        revCtrl = controlLayer.findViewById(R.id.rev_camera);
        revCtrl.setOnClickListener(this);
        // Seeds the toggle from the stored setting, so the first press inverts the persisted
        // value.
        cameraReversed = GlobalSettings.isCameraReversed(); //把设置中的信息，复制给布尔变量
        vrModeCtrl = controlLayer.findViewById(R.id.vr_mode_ctrl);
        vrModeCtrl.setOnClickListener(this);
        vrModeCtrlLeft = controlLayer.findViewById(R.id.vr_mode_ctrl_left);
        vrModeCtrlLeft.setOnClickListener(this);
        vrModeCtrlRight = controlLayer.findViewById(R.id.vr_mode_ctrl_right);
        vrModeCtrlRight.setOnClickListener(this);

        handRecognizeCtrl = controlLayer.findViewById(R.id.hand_recognize);
        handRecognizeCtrl.setOnClickListener(this);
        handRecognizeEnabled = false;
        oneKeyReturnBtn = controlLayer.findViewById(R.id.one_key_return);
        oneKeyReturnBtn.setOnClickListener(this);
        oneKeyReturn = 0;

        //开启高度模式
        altHoldCtrl = controlLayer.findViewById(R.id.althold_ctrl);//气压计高度,开关
        altHoldCtrl.setOnClickListener(this);
        altHoldMode = 0; //初始不开启
        altHoldButtons = controlLayer.findViewById(R.id.althold_mode_buttons);//气压计高度,增减
        altHoldButtons.setVisibility(View.INVISIBLE);

        settingBtn = controlLayer.findViewById(R.id.settings);
        settingBtn.setOnClickListener(this);
        settingButtonsRight = controlLayer.findViewById(R.id.setting_buttons_right);
        settingButtonsRight.setVisibility(View.INVISIBLE);
        settingButtonsLeft = controlLayer.findViewById(R.id.setting_buttons_left);
        settingButtonsLeft.setVisibility(View.INVISIBLE);

        //微调按钮
        controlLayer.findViewById(R.id.yaw_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.yaw_trim_plus).setOnClickListener(this);
        // With auto-save off each trim starts at 0, although every later change is still written
        // to GlobalSettings.
        yawTrim = GlobalSettings.isAutoSave() ? GlobalSettings.getYawTrim() : 0; //读取上一次保存的yawTrim

        controlLayer.findViewById(R.id.roll_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.roll_trim_plus).setOnClickListener(this);
        rollTrim = GlobalSettings.isAutoSave() ? GlobalSettings.getRollTrim() : 0;

        controlLayer.findViewById(R.id.pitch_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.pitch_trim_plus).setOnClickListener(this);
        pitchTrim = GlobalSettings.isAutoSave() ? GlobalSettings.getPitchTrim() : 0;

        flipBtn = controlLayer.findViewById(R.id.flip); //360度翻转
        flipBtn.setOnClickListener(this);
        //定时器安排
        flipCountDownTimer = new CountDownTimer(FLIP_TIMEOUT, FLIP_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                waitingForFlip = false;
                flipBtn.setImageResource(R.drawable.turn360);
            }
        };


        //四个按钮
        controlLayer.findViewById(R.id.takeoff).setOnClickListener(this);
        controlLayer.findViewById(R.id.land).setOnClickListener(this);
        controlLayer.findViewById(R.id.stop).setOnClickListener(this);
        controlLayer.findViewById(R.id.adjust_gyroscope).setOnClickListener(this);
        //拍照录像
        controlLayer.findViewById(R.id.photo).setOnClickListener(this);
        controlLayer.findViewById(R.id.video).setOnClickListener(this);

        // VR Mode
        controlLayer.findViewById(R.id.vr_mode_photo_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_photo_right).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_left).setOnClickListener(this);
        controlLayer.findViewById(R.id.vr_mode_video_right).setOnClickListener(this);

        //初始化油门的摇杆和方位的摇杆
        throttlePanel = ((Activity) context).findViewById(R.id.throttle_panel_holder);
        throttleHandle = ((Activity) context).findViewById(R.id.throttle_handle);
        directionPanel = ((Activity) context).findViewById(R.id.direction_panel_holder);
        directionHandle = ((Activity) context).findViewById(R.id.direction_handle);

        // Deferred with post so it runs after the current UI-thread work, when the views normally
        // have their sizes: the touch handlers, trim managers and tilt listener all read getWidth
        // and getHeight once in their constructors. The initialized guard keeps them from being
        // created twice.
        controlPanel.post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    //重新设定了onTouch()
                    throttlePanel.setOnTouchListener(new PanelOnTouchListener(throttlePanel, throttleHandle, joyStickPanel, THROTTLE_PANEL));
                    directionPanel.setOnTouchListener(new PanelOnTouchListener(directionPanel, directionHandle, joyStickPanel, DIRECTION_PANEL));
                    yawTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.yaw_trim), TrimUIManager.YAW);
                    rollTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.roll_trim), TrimUIManager.ROLL);
                    pitchTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.pitch_trim), TrimUIManager.PITCH);
                    if (hasOrientationSensor) {
                        // Created only with both sensors present; otherwise the field stays null.
                        orientationSensorListener = new OrientationSensorListener(directionPanel, directionHandle);
                    }

                    initialized = true;
                }
            }
        });



        // 声音设置
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        shootSoundId = soundPool.load(context, R.raw.shutter, 1);
        recordSoundId = soundPool.load(context, R.raw.di, 1);
        dingSoundId = soundPool.load(context, R.raw.ding, 1);
        trimSoundId = soundPool.load(context, R.raw.btn_turn, 1);
        middleSoundId = soundPool.load(context, R.raw.btn_middle, 1);

        initPopupWindow();
    }


    /**
     * Puts both sticks back at rest and reports that to the listener, re-registers the tilt
     * listener if tilt steering was on when paused, and redraws the trim cursors, which are null
     * until the posted layout runnable has run.
     */
    public void onResume() {
        resetDirectionPanel();
        resetThrottlePanel();

        if (gyroscopeEnabled) {
            sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        if (rollTrimUIManager != null) {
            rollTrimUIManager.invalidate(rollTrim);
        }

        if (yawTrimUIManager != null) {
            yawTrimUIManager.invalidate(yawTrim);
        }

        if (pitchTrimUIManager != null) {
            pitchTrimUIManager.invalidate(pitchTrim);
        }
    }

    /**
     * Unregisters only when tilt steering is on, mirroring onResume; gyroscopeEnabled is kept so
     * resume can restore it.
     */
    public void onPause() {
        if (gyroscopeEnabled) {
            sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
            sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
        }
    }

    /**
     * Releases the sound pool, so nothing may be played after this, and closes the waiting popup
     * if it is open.
     */
    public void onDestroy() {
        soundPool.release();
        soundPool = null;

        if (waiting.isShowing()) {
            waiting.dismiss();
        }
    }

    //恢复方向面板
    private void resetDirectionPanel() {
        // Centres the direction handle: with a 200x200 panel and a 40 px handle it is laid out at
        // (80,80)-(120,120), and the listener is told the stick is at (0,0).
        int centerX = directionPanel.getWidth() / 2;
        int centerY = directionPanel.getHeight() / 2;
        int radius = directionHandle.getWidth() / 2;

        directionHandle.layout(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        if (listener != null) {
            listener.onDirectionPanelChange(new float[]{0, 0});
        }
    }
    //恢复油门面板
    private void resetThrottlePanel() {
        int radius = throttleHandle.getWidth() / 2;
        int centerX = throttlePanel.getWidth() / 2;
        int centerY = throttlePanel.getHeight() / 2;

        // Without altitude hold the throttle rests at the bottom, the handle's lower edge on the
        // panel's lower edge, reported as (0,-1); with altitude hold it rests in the middle,
        // reported as (0,0).
        if (altHoldMode == 0) {
            int bottomY = throttlePanel.getHeight() - throttleHandle.getHeight() / 2;
            throttleHandle.layout(centerX - radius, bottomY - radius, centerX + radius, bottomY + radius);

            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0, -1});
            }
        } else {
            throttleHandle.layout(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0, 0});
            }
        }
    }

    //一键返航
    private void cancelOneKeyReturn() {
        // Clears one-key return and tells the listener; callers use it only when oneKeyReturn is
        // 1, on take-off, land, stop, a direction-stick touch or any tilt sensor event.
        oneKeyReturn = 0;
        oneKeyReturnBtn.setImageResource(R.drawable.onekey_return);
        listener.onOneKeyReturnModeChange(oneKeyReturn);
    }

    @Override
    public void onClick(View v) {
        // Read once per click; each case that plays or suppresses its own sound clears it, so the
        // default ding at the end plays only for the other clicks.
        boolean ringtone = GlobalSettings.isRingtoneOn();

        switch (v.getId()) {
            case R.id.adjust_gyroscope:
                // Codes sent to onAction by the buttons: 6 here, 0 when arming a flip, 3 for
                // take-off, 4 for land and 5 for stop.
                listener.onAction(6);
                break;
            case R.id.althold_ctrl: //高度锁定
                // The throttle is reset after the toggle because its rest position depends on the
                // mode: bottom when off, centre when on.
                altHoldMode ^= 1;
                if (altHoldMode == 1) {
                    altHoldCtrl.setImageResource(R.drawable.althold_on);
                    altHoldButtons.setVisibility(View.VISIBLE);
                } else {
                    altHoldCtrl.setImageResource(R.drawable.althold);
                    altHoldButtons.setVisibility(View.INVISIBLE);
                }

                resetThrottlePanel();
                listener.onAltHoldModeChange(altHoldMode);
                break;
            case R.id.control_panel_ctrl:
                // Showing the panel first redraws the three trim cursors so they match the current
                // values; onVideoCtrlChange gets true when the panel is hidden and false when it
                // is shown.
                if (controlPanelVisible) {
                    controlPanelCtrl.setImageResource(R.drawable.hide);
                    controlPanel.setVisibility(View.INVISIBLE);
                    controlPanelVisible = false;

                    listener.onVideoCtrlChange(true);
                } else {
                    yawTrimUIManager.invalidate(yawTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    controlPanelCtrl.setImageResource(R.drawable.show);
                    controlPanel.setVisibility(View.VISIBLE);
                    controlPanelVisible = true;

                    listener.onVideoCtrlChange(false);
                }
                break;
            case R.id.flip:
                // First press arms the flip, starts the timeout and sends action 0; the flip
                // itself is fired later by the direction stick or the tilt listener. A second
                // press while armed disarms it without notifying the listener.
                if (!waitingForFlip) {
                    waitingForFlip = true;
                    flipCountDownTimer.start();
                    flipBtn.setImageResource(R.drawable.turn360_pressed);
                    listener.onAction(0);
                } else {
                    waitingForFlip = false;
                    flipCountDownTimer.cancel();
                    flipBtn.setImageResource(R.drawable.turn360);
                }
                break;
            case R.id.gyroscope_ctrl:  // 陀螺仪的开关
                // Without both sensors the click only shows a toast and returns, which also skips
                // the ding.
                if (!hasOrientationSensor) {
                    Toast.makeText(context, "您的设备未配备重力传感器或地磁传感器,请使用手动操作", Toast.LENGTH_SHORT).show();

                    return;
                }

                // Disabling unregisters both sensors and recentres the direction stick; enabling
                // registers the tilt listener, after which direction-stick touches are ignored.
                if (gyroscopeEnabled) {
                    gyroscopeCtrl.setImageResource(R.drawable.gravity);
                    sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
                    sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
                    gyroscopeEnabled = false;

                    resetDirectionPanel();
                } else {
                    gyroscopeCtrl.setImageResource(R.drawable.gravity_on);
                    sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
                    sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
                    gyroscopeEnabled = true;
                }
                break;
            case R.id.hand_recognize:// 手势识别的开关
                handRecognizeEnabled = !handRecognizeEnabled;
                handRecognizeCtrl.setImageResource(handRecognizeEnabled ?
                        R.drawable.recognize_pressed : R.drawable.recognize);
                listener.onHandRecognizeChange(handRecognizeEnabled);
                break;
            case R.id.headless_ctrl: //无头模式的打开关闭
                headlessEnable ^= 1;
                headlessCtrl.setImageResource(headlessEnable ==1 ? R.drawable.headless_on : R.drawable.headless);
                listener.onHeadlessModeChange(headlessEnable);
                break;
            case R.id.land:
                listener.onAction(4);

                // Take-off, land and stop each end an active one-key return, restoring its icon
                // and sending 0 to the listener.
                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.light_ctrl:   //LED灯光控制
                lightON ^= 1;
                lightCtrl.setImageResource(lightON == 1 ? R.drawable.light_on : R.drawable.light_off);
                listener.onLightCtrlChange(lightON);
                break;
            case R.id.one_key_return:
                oneKeyReturn ^= 1;
                oneKeyReturnBtn.setImageResource(oneKeyReturn == 1 ? R.drawable.onekey_return_pressed : R.drawable.onekey_return);
                listener.onOneKeyReturnModeChange(oneKeyReturn);
                break;
            case R.id.vr_mode_photo_left: //拍照
            case R.id.vr_mode_photo_right:
            case R.id.photo:
                // The shutter sound plays only when the listener reports the photo was taken and
                // sound is on; ringtone is cleared either way so no ding follows.
                if (listener.onTakePhoto() && ringtone) {
                    shootStreamId = soundPool.play(shootSoundId, 0.8f, 0.8f, 1, 0, 1f);
                }
                ringtone = false;
                break;
            case R.id.pitch_trim_minus: //微调
                // Decrements only above TRIM_MIN; each change is persisted, redrawn and reported
                // as trim + TRIM_OFFSET, e.g. a new value of -1 is sent as 23.
                if (pitchTrim > TRIM_MIN) {
                    pitchTrim--;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);

                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }

                // Plays even when the trim was already at its limit and did not change; the
                // separate middle sound marks a trim that is now 0.
                if (ringtone) {
                    soundPool.play(pitchTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
            case R.id.pitch_trim_plus:
                // Increments only below TRIM_MAX; at 23 further presses change nothing but still
                // play the trim sound.
                if (pitchTrim < TRIM_MAX) {
                    pitchTrim++;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);

                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }

                if (ringtone) {
                    soundPool.play(pitchTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
            case R.id.rev_camera:
                // The toggled value is reported and then persisted, keeping GlobalSettings in step
                // with the field.
                cameraReversed = !cameraReversed;
                listener.onCameraReverseChange(cameraReversed);
                GlobalSettings.changeCameraReverseSetting(cameraReversed);
                break;
            case R.id.roll_trim_minus:
                // Same rule as the pitch trim, for roll: bounded decrement, persist, redraw,
                // report with TRIM_OFFSET added.
                if (rollTrim > TRIM_MIN) {
                    rollTrim--;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);

                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }

                if (ringtone) {
                    soundPool.play(rollTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
            case R.id.roll_trim_plus:
                if (rollTrim < TRIM_MAX) {
                    rollTrim++;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);

                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }

                if (ringtone) {
                    soundPool.play(rollTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
            case R.id.vr_mode_ctrl:
                // Entering VR mode swaps to the VR button panel and also hides the control panel,
                // with the same onVideoCtrlChange(true) call as hiding it by hand.
                buttonsPanel.setVisibility(View.INVISIBLE);
                vrModeButtonsPanel.setVisibility(View.VISIBLE);

                controlPanelCtrl.setImageResource(R.drawable.hide);
                controlPanel.setVisibility(View.INVISIBLE);
                controlPanelVisible = false;

                listener.onVideoCtrlChange(true);
                listener.onVRModeChange(true);
                break;
            case R.id.vr_mode_ctrl_left:
            case R.id.vr_mode_ctrl_right:
                // Either VR exit button restores the normal buttons; the control panel stays
                // hidden until it is toggled again.
                buttonsPanel.setVisibility(View.VISIBLE);
                vrModeButtonsPanel.setVisibility(View.INVISIBLE);

                listener.onVRModeChange(false);
                break;
            case R.id.settings: //点击设置
                // The right group's visibility decides the toggle; both groups always change
                // together.
                if (settingButtonsRight.getVisibility() == View.VISIBLE) {
                    settingButtonsRight.setVisibility(View.INVISIBLE);
                    settingButtonsLeft.setVisibility(View.INVISIBLE);
                    settingBtn.setImageResource(R.drawable.setting_new);
                } else {
                    settingButtonsRight.setVisibility(View.VISIBLE);
                    settingButtonsLeft.setVisibility(View.VISIBLE);
                    settingBtn.setImageResource(R.drawable.setting_pressed_new);
                }
                break;
            case R.id.speed_ctrl:
                // Cycles 0 -> 1 -> 2 -> 0, so from 2 the next press sends 0.
                speed = (speed + 1) % 3;
                speedCtrl.setImageResource(SPEED_DRAWABLE_IDS[speed]);
                listener.onSpeedChange(speed);
                break;
            case R.id.stop:
                listener.onAction(5);

                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.takeoff:
                listener.onAction(3);

                if (oneKeyReturn == 1) {
                    cancelOneKeyReturn();
                }
                break;
            case R.id.vr_mode_video_left:
            case R.id.vr_mode_video_right:
            case R.id.video: //录像
                // Same pattern as photos: the record sound needs a true result from onTakeVideo
                // and sound on, and no ding follows either way.
                if (listener.onTakeVideo() && ringtone) {
                    recordStreamId = soundPool.play(recordSoundId, 0.8f, 0.8f, 1, 0, 1f);
                }
                ringtone = false;
                break;
            case R.id.yaw_trim_minus:
                // Same rule as the pitch trim, for yaw: bounded decrement, persist, redraw, report
                // with TRIM_OFFSET added.
                if (yawTrim > TRIM_MIN) {
                    yawTrim--;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);

                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }

                if (ringtone) {
                    soundPool.play(yawTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
            case R.id.yaw_trim_plus:
                if (yawTrim < TRIM_MAX) {
                    yawTrim++;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);

                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }

                if (ringtone) {
                    soundPool.play(yawTrim != 0 ? trimSoundId : middleSoundId, 0.8f, 0.8f, 1, 0, 1f);
                    ringtone = false;
                }
                break;
        }

        // Default click sound for every click whose case did not play or suppress its own.
        if (ringtone) {
            dingStreamId = soundPool.play(dingSoundId, 0.8f, 0.8f, 1, 0, 1f);
        }
    }

    /**
     * Most click handling calls the listener directly, while trim and stick updates check it for
     * null, so it is expected to be set before the controls are used.
     */
    public void setControlListener(ControlListener controlListener) {
        listener = controlListener;
    }

    /**
     * Builds the waiting popup once with a transparent background, sized to its content, with
     * outside touches turned off.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.waiting, null);
        waiting = new PopupWindow(context);
        waiting.setContentView(v);
        waiting.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorTransparent)));
        waiting.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        waiting.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        waiting.setOutsideTouchable(false);
    }

    /**
     * Shows the popup centred over the control layer.
     */
    public void showWaitingPop() {
        waiting.showAtLocation(controlLayer, Gravity.CENTER, 0, 0);
    }

    public void dismissWaitingPop() {
        waiting.dismiss();
    }

    /**
     * Callbacks for every control: trim offsets arrive in 1..47, stick offsets as (x, y) in -1..1
     * with right and up positive, and toggles as 0/1 ints or booleans.
     */
    public interface ControlListener {
        void onAction(int action);

        void onAltHoldModeChange(int mode);

        void onYawTrimChange(int offset);//三个微调

        void onRollTrimChange(int offset);

        void onPitchTrimChange(int offset);

        void onVideoCtrlChange(boolean ctrlMode);

        void onThrottlePanelChange(float[] offset);//摇杆

        void onDirectionPanelChange(float[] offset);

        void onOneKeyReturnModeChange(int oneKeyReturn);

        void onVRModeChange(boolean mode);

        boolean onTakePhoto();

        boolean onTakeVideo();

        void onSpeedChange(int speed);

        void onCameraReverseChange(boolean reverse);

        void onHandRecognizeChange(boolean enable);

        void onHeadlessModeChange(int enable);

        /**
         * type is 0 for a horizontal flip and 1 for a vertical one; direction is 255 for right or
         * up and 0 for left or down, on both the touch and the tilt path.
         */
        void onFlip(int type, int direction);

        void onLightCtrlChange(int enable);


    }

    /**
     * Positions the cursor on one trim bar; bar and cursor sizes are read once at construction, so
     * it must be built after layout.
     */
    private class TrimUIManager {
        static final int YAW = 0;
        static final int ROLL = 1;
        static final int PITCH = 2;
        int centerX;
        int centerY;
        int cursorWidth;
        int cursorHeight;
        float step;
        int type;
        View cursor;

        TrimUIManager(View root, int type) {
            this.type =type;
            centerX = root.getWidth() / 2;
            centerY = root.getHeight() / 2;
            if(type == PITCH){
                cursor = root.findViewById(R.id.pitch_trim_cursor);
                // Pixels per trim unit: usable travel (bar length minus cursor length) split into
                // TRIM_OFFSET * 2 = 48 steps, then scaled by 0.814. A 300 px roll bar with a 12 px
                // cursor gives 288 / 48 * 0.814 ≈ 4.88 px, so trim 23 puts the cursor about 112 px
                // right of centre.
                step = (root.getHeight() - cursor.getHeight()) / (TRIM_OFFSET * 2f) * 0.814f;
            }
            else if(type == ROLL){
                cursor = root.findViewById(R.id.roll_trim_cursor);
                step = (root.getWidth() - cursor.getWidth())/(TRIM_OFFSET * 2f)* 0.814f;
            }
            else{
                cursor = root.findViewById(R.id.yaw_trim_cursor);
                step = (root.getWidth() - cursor.getWidth())/(TRIM_OFFSET * 2f)* 0.814f;
            }
            // Stores half of the cursor's height and width, used as its half extents in
            // invalidate.
            cursorHeight = cursor.getHeight()/2;
            cursorWidth = cursor.getWidth()/2;
        }

        /**
         * Lays the cursor out around the bar centre shifted by step * offset, down for positive
         * pitch and right for positive yaw or roll; the shift is truncated to whole pixels.
         */
        void invalidate(int offset){
            if(type == PITCH){
                cursor.layout(centerX - cursorWidth, centerY + (int)(step * offset) - cursorHeight,
                        centerX + cursorWidth, centerY + (int)(step * offset) + cursorHeight);
            }
            else{
                cursor.layout(centerX + (int)(step * offset) - cursorWidth, centerY - cursorHeight,
                        centerX + (int)(step * offset) + cursorWidth, centerY + cursorHeight);
            }
        }
    }

    /**
     * Turns device tilt into direction-stick values while tilt steering is on: it keeps the latest
     * gravity and magnetic readings, derives pitch and roll, limits their combined size to MAX_ARC
     * and moves the direction handle as a finger would.
     */
    private class OrientationSensorListener implements SensorEventListener {
        static final double MAX_ARC = Math.PI / 4; // 定义边界，角度偏转在该值内移动，不在该值内不变

        float[] gravityValues = new float[3];
        float[] magneticValues = new float[3];
        View container; //摇杆操作的背景
        View handle; //控制摇杆
        int centerX;
        int centerY;
        int handleRadius;
        int panelRadius; //背景的半径

        double angleX; //绕x轴的角度
        double angleY; //绕y轴的角度

        OrientationSensorListener(View container, View handle) {
            this.container = container;
            this.handle = handle;
            centerX = container.getWidth() / 2;
            centerY = container.getHeight() / 2;
            handleRadius = handle.getWidth() / 2;
            // Largest distance the handle centre may move from the panel centre while staying
            // inside the shorter side; a 200x160 panel with a 40 px handle gives 80 - 20 = 60.
            panelRadius = (centerX < centerY ? centerX : centerY) - handleRadius;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any sensor event while one-key return is active cancels it, as a direction-stick
            // touch does.
            if (oneKeyReturn == 1) {
                cancelOneKeyReturn();
            }

            // Each event refreshes only its own sensor's array; the other keeps its last reading,
            // so every event recomputes orientation from the newest pair. The values are cloned so
            // the stored reading does not share the event's array.
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                gravityValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }

            //利用两个传感器得到旋转矩阵
            float[] rotation = new float[9];
            float[] values = new float[3];
            SensorManager.getRotationMatrix(rotation, null, gravityValues, magneticValues);
            // getOrientation fills values with azimuth, pitch and roll in radians; only pitch
            // (index 1) and roll (index 2) are used.
            SensorManager.getOrientation(rotation, values);

            //values[1]为绕x轴的角度，values[2]为绕y轴的角度
            angleX = values[1];
            angleY = values[2];
            double magnitude = Math.sqrt(angleX * angleX + angleY * angleY);

            //边界处理
            if (magnitude > MAX_ARC) {
                angleX *= MAX_ARC / magnitude;
                angleY *= MAX_ARC / magnitude;
            }

            //重新将角度转为坐标
            float finalX = (float) (-angleX / MAX_ARC);
            float finalY = (float) (angleY / MAX_ARC);

            // Same flip rule as the touch path: the larger axis past FLIP_THRESHOLD picks the type
            // and its sign the direction.
            if (waitingForFlip && ((Math.abs(finalX) > FLIP_THRESHOLD) || (Math.abs(finalY) > FLIP_THRESHOLD))) {
                waitingForFlip = false;
                flipCountDownTimer.cancel();
                flipBtn.setImageResource(R.drawable.turn360);

                if (Math.abs(finalX) > Math.abs(finalY)) {
                    listener.onFlip(0, finalX > 0 ? 255 : 0);
                } else {
                    listener.onFlip(1, finalY > 0 ? 255 : 0);
                }
            }

            if (listener != null) {
                listener.onDirectionPanelChange(new float[]{finalX, finalY});
            }

            // Converted to pixels; y is subtracted in the layout because screen y grows downward,
            // so a positive finalY moves the handle up.
            finalX *= panelRadius;
            finalY *= panelRadius;

            handle.layout(centerX + (int) finalX - handleRadius, centerY - (int) finalY - handleRadius,
                    centerX + (int) finalX + handleRadius, centerY - (int) finalY + handleRadius);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    //重要,用于处理摇杆的touch
    private class PanelOnTouchListener implements View.OnTouchListener {
        /**
         * Drives one stick from touches: the handle follows the finger inside a circle, is clamped
         * to its edge outside, and each position is reported as normalised values. All sizes and
         * offsets are read once at construction.
         */
        private View container; //背景
        private View handle; //摇杆
        private View root;
        private int centerX;
        private int centerY;
        private int bottomY;
        private int offsetX;
        private int offsetY;
        private int handleRadius;
        private int panelRadius = 0;
        private int which;
        private int yawThreshold;

        PanelOnTouchListener(View container, View handle, View root, int which) {
            this.container = container;
            this.handle = handle;
            this.which = which;
            this.root = root;
            centerX = container.getWidth() / 2;
            centerY = container.getHeight() / 2;
            bottomY = container.getHeight() - handle.getHeight()/2;
            // Touches are read in raw screen coordinates; subtracting the summed left and top of
            // root and container converts them to container coordinates. Computed once, so later
            // moves of these views are not reflected.
            offsetX = root.getLeft() + container.getLeft();
            offsetY = root.getTop() + container.getTop();
            handleRadius = handle.getWidth() / 2;
            panelRadius = (centerX < centerY ? centerX : centerY) - handle.getWidth() / 2;
            // With panelRadius 100 the throttle's horizontal dead band is 25 px.
            yawThreshold = (int)(YAW_VALID_THRESHOLD * panelRadius);
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While tilt steering is on, direction-stick touches are consumed and ignored so they
            // do not fight the sensor.
            if (which == DIRECTION_PANEL && gyroscopeEnabled) { //判断是否是重力加速度或地磁传感器控制
                return true;
            }

            if (oneKeyReturn == 1 && which == DIRECTION_PANEL) {
                cancelOneKeyReturn();
            }

            //触点相对面板的坐标
            int finalX = (int) event.getRawX() - offsetX;
            int finalY = (int) event.getRawY() - offsetY;

            //油门摇杆的水平偏差在阈值内时归中
            if (which == THROTTLE_PANEL && (Math.abs(finalX - centerX) <= yawThreshold)) {
                finalX = centerX;
            }

            int x = centerX;
            int y = centerY;
            double tempX;
            double tempY;

            //控制角度图形的移动
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Inside the circle of radius panelRadius the handle follows the finger;
                    // outside, it is placed on the circle edge in the finger's direction.
                    if (((finalX - centerX) * (finalX - centerX)
                            + (finalY - centerY) * (finalY - centerY)) <= (panelRadius * panelRadius)) {
                        x = finalX;
                        y = finalY;
                    } else {
                        tempX = finalX - centerX;
                        tempY = finalY - centerY;

                        if (tempX != 0) {
                            // atan only spans -π/2..π/2, so π is added for points left of centre.
                            // Example: centre (100,100), radius 60, touch (40,160): arc = atan(-1)
                            // + π = 3π/4, giving x ≈ 57 and y ≈ 142.
                            double arc = Math.atan(tempY / tempX);

                            if (tempX < 0) {
                                arc += Math.PI;
                            }

                            x = (int) (centerX + Math.cos(arc) * panelRadius);
                            y = (int) (centerY + Math.sin(arc) * panelRadius);
                        } else {
                            x = centerX;
                            y = finalY > centerY ? centerY + panelRadius : centerY - panelRadius;
                        }
                    }

                    // A pending flip fires on the clamped position: the dominant axis picks the
                    // type and, since screen y grows downward, an upward push (y < centerY) sends
                    // 255.
                    if (waitingForFlip && which == DIRECTION_PANEL && ((Math.abs(x - centerX) > panelRadius * FLIP_THRESHOLD)
                            || (Math.abs(y - centerY) > panelRadius * FLIP_THRESHOLD))) {
                        waitingForFlip = false;
                        flipCountDownTimer.cancel();
                        flipBtn.setImageResource(R.drawable.turn360);

                        if (Math.abs(x - centerX) > Math.abs(y - centerY)) {
                            listener.onFlip(0, (x - centerX) > 0 ? 255 : 0);
                        } else {
                            listener.onFlip(1, (y - centerY) > 0 ? 0 : 255);
                        }
                    }
                    handle.layout(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);

                    if (listener != null) {
                        // Normalised to -1..1 with y inverted so up is positive; the handle at the
                        // top edge gives (0, 1).
                        float[] values = new float[]{(float) (x - centerX) / panelRadius, (float) (centerY - y) / panelRadius};
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(values);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(values);
                                break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A released throttle without altitude hold keeps its vertical position and
                    // only recentres horizontally, so the reported throttle stays where it was;
                    // otherwise the handle returns to the centre and (0,0) is reported.
                    if (which == THROTTLE_PANEL && altHoldMode == 0) {
                        x = centerX;
                        y = throttleHandle.getTop() + throttleHandle.getHeight() / 2;
                        handle.layout(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
                    } else {
                        x = centerX;
                        y = centerY;
                        handle.layout(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
                    }

                    if (listener != null) {
                        float[] values = new float[]{(float) (x - centerX) / panelRadius, (float) (centerY - y) / panelRadius};
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(values);
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(values);
                                break;
                        }
                    }
                    break;
            }

            // Always consumes the event, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

}

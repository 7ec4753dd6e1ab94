/*
 * Watches an ignition line on GPIO pin 177 and, while ignition is off, runs a staged countdown
 * that first blanks the backlight and later powers the device off. The constructor picks the
 * backlight sysfs file from the SoC name, creates the Handler, configures the pin and starts one
 * listener thread. Each pin callback rereads the pin and calls AccLow, which notifies
 * LocationService and starts or cancels the countdown. mRunnable posts mTimerRunnable to the
 * handler, and each run moves timerStage one stage forward. onUserInteraction restarts the
 * countdown from its first stage.
 */
package devices.lilliput;

import android.os.Handler;

import exceptions.ExceptionManager;

import general.ICoreDeviceController;

import gps.LocationService;

import java.util.concurrent.atomic.AtomicInteger;

public class LilliputController implements ICoreDeviceController {

    /**
     * Last ignition level seen by the listener (0 off, 1 on). It starts at 0, so onUserInteraction
     * can act before any edge arrives.
     */
    private static final AtomicInteger sCurrentValue = new AtomicInteger(0);
    /**
     * Incremented once per pin callback, starting from -1.
     */
    private static int sInterruptCount = -1;

    private static Thread sGpioThread;
    private Boolean gpiolisten;
    private static Thread sRunThread;
    private static LilliputController agent;

    /**
     * Countdown stages used while ignition is off; getTimerDelay gives the seconds to wait before
     * leaving a stage.
     */
    public enum enumTimerStage {
        UNDEFINED(-1),
        IGNON_STOPPED(0),
        IGNOFF_CHECKINACTIVITY(1),
        IGNOFF_SCREENOFF(2),
        IGNOFF_SHUTDOWN(3);

        public int value = -1;

        private enumTimerStage(int val) {
            this.value = val;
        }

        public int GetValue() {
            return value;
        }

        /**
         * Linear search over the constants by their value field; any unmatched integer maps to
         * UNDEFINED.
         */
        public static enumTimerStage fromInteger(int x) {
            enumTimerStage[] stages = enumTimerStage.values();
            for (int i = 0; i < stages.length; i++) {
                if (stages[i].value == x) {
                    return stages[i];
                }
            }
            return UNDEFINED;
        }

        /**
         * Only the two waiting stages have delays. IGNON_STOPPED, IGNOFF_SHUTDOWN and UNDEFINED
         * give 0.
         */
        public int getTimerDelay() {
            if (this == IGNOFF_CHECKINACTIVITY) {
                return 60;
            }
            if (this == IGNOFF_SCREENOFF) {
                return 1800;
            }
            return 0;
        }
    }

    private enumTimerStage timerStage;

    private String mBrightPWM;
    private int mPreBrightness = 0;
    private ShellUtils mShellUtils;

    /**
     * Creates the controller on the first call and returns that same object on later calls.
     */
    public static LilliputController GetInstance() {
        if (agent == null) {
            agent = new LilliputController();
        }
        return agent;
    }

    public LilliputController() {
        try {

            // The SoC name decides which pwm-backlight brightness file ScreenOff reads and writes.
            // If no branch matches, mBrightPWM stays null.
            String socName = getSocName();
            if (socName.contains("6Q")) {
                mBrightPWM = "/sys/devices/soc0/pwm-backlight.27/backlight/pwm-backlight.0/brightness";
            } else if (socName.contains("6DL")) {
                mBrightPWM = "/sys/devices/soc0/pwm-backlight.28/backlight/pwm-backlight.0/brightness";
            } else if (socName.contains("undined")) {
                mBrightPWM = "/sys/devices/platform/pwm-backlight.0/backlight/pwm-backlight.0/brightness";
            }
            // new Handler() binds to the Looper of the constructing thread, so the timer runnables
            // run on that thread.
            handler = new Handler();
            // The pin must be exported and set to edge mode before the listener thread reads its
            // value file.
            gpioInit();
            startRun();
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(),
                    "LilliputController", false);
        }
    }

    private void gpioInit() {
        try {
            // Exports pin 177, makes it an input and enables interrupts on both rising and falling
            // edges, so ignition on and off are both reported.
            final String[] gpioCmds = new String[]{
                    "echo 177 > /sys/class/gpio/export",
                    "echo in > /sys/class/gpio/gpio177/direction",
                    "echo both > /sys/class/gpio/gpio177/edge",
            };

            ShellUtils.execCommand(gpioCmds, true);
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "gpioInit", false);
        }
    }

    private void startRun() {
        try {
            // The thread field is static, so only the first instance that reaches here starts a
            // listener.
            if (sGpioThread == null) {
                gpiolisten = true;
                sGpioThread = new Thread(mGpioRunnable, "GPIO-Thread");
                sGpioThread.start();
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, getClass().getSimpleName(), "startRun", false);
        }
    }

    private final Runnable mGpioRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // readGpio is called again each time it returns, for as long as gpiolisten stays
                // true.
                while (gpiolisten) {
                    NativeGpio.readGpio("/sys/class/gpio/gpio177/value",
                            new NativeGpio.GpioInterruptCallback() {
                                @Override
                                public void onNewValue(int value) {
                                    // The callback ignores its value argument and rereads the
                                    // level through getvalue(). A -1 from a failed read matches
                                    // neither branch, so nothing changes.
                                    sInterruptCount++;

                                    // 0 = ignition off, 1 = ignition on
                                    if (getvalue() == 0) {
                                        sCurrentValue.set(0);
                                        AccLow(true);
                                    } else if (getvalue() == 1) {
                                        sCurrentValue.set(1);
                                        AccLow(false);
                                    }
                                }
                            });
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(),
                        "mGpioRunnable.run", false);
            }
        }
    };


    @Override
    public void onUserInteraction() {
        try {
            // only act if ignition is off
            if (sCurrentValue.get() != 0) {
                return;
            }
            // timerStage is null until the first ignition edge, so touches before then do nothing.
            // Otherwise any pending stage is cancelled, the backlight is restored and the wait
            // starts again at IGNOFF_CHECKINACTIVITY.
            if (timerStage != null) {
                handler.removeCallbacks(mTimerRunnable);
                timerStage = enumTimerStage.IGNOFF_CHECKINACTIVITY;
                ScreenOff(false);
                sRunThread = new Thread(mRunnable);
                sRunThread.start();
            }
        } catch (Exception ex) {
        }
    }

    private void AccLow(boolean acclow) {
        try {
            // stop Timer
            handler.removeCallbacks(mTimerRunnable);
            if (acclow) {
                timerStage = enumTimerStage.IGNOFF_CHECKINACTIVITY;
                sRunThread = new Thread(mRunnable);
                sRunThread.start();
                LocationService service = LocationService.GetInstance();
                if (service != null) {
                    service.onIgnitionChanged(false);
                }
            } else {
                timerStage = enumTimerStage.IGNON_STOPPED;
                ScreenOff(false);
                // Unlike the ignition-off branch, this call has no null check on the
                // LocationService instance.
                LocationService.GetInstance().onIgnitionChanged(true);
            }
        }catch (Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "AccLow", false);
        }
    }

    private Handler handler;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The delay is in milliseconds. For IGNOFF_CHECKINACTIVITY it is 60 * 1000 - 630 =
                // 59370 ms.
                handler.postDelayed(mTimerRunnable, timerStage
                        .getTimerDelay() * 1000 - 630);
            } catch (Exception e) {
                ExceptionManager.Publish(e, getClass().getSimpleName(), "mRunnable.run", false);
            }
        }
    };

    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Each run moves one stage forward. After the check-inactivity wait the screen
                // goes dark and an 1800 * 1000 - 630 = 1799370 ms wait begins. When that wait
                // ends, the device shuts down.
                if (timerStage == enumTimerStage.IGNOFF_CHECKINACTIVITY) {
                    timerStage = enumTimerStage.IGNOFF_SCREENOFF;
                    ScreenOff(true);
                    handler.postDelayed(mTimerRunnable, timerStage.getTimerDelay() * 1000 - 630);
                } else if (timerStage == enumTimerStage.IGNOFF_SCREENOFF) {
                    timerStage = enumTimerStage.IGNOFF_SHUTDOWN;
                    ShutDown();
                }
            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "mTimerRunnable.run", false);
            }
        }
    };

    public int getvalue() {
        try {
            ShellUtils.CommandResult r = ShellUtils.execCommand("cat /sys/class/gpio/gpio177/value", false);
            // A failed command or empty output gives -1. Otherwise only the first character of the
            // output is parsed, so "1\n" gives 1.
            if (r.result != 0 || r.successMsg == null || r.successMsg.length() <= 0) {
                return -1;
            }
            return Integer.parseInt(r.successMsg.substring(0, 1));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "getvalue", false);
        }
        return -1;
    }

    private void ScreenOff(boolean onoff) {
        try {
            int brightness;
            // Turning off saves the current brightness before writing 0. A reading of 0 is not
            // saved, so a screen that is already dark keeps the earlier level.
            if (onoff) {
                ShellUtils.CommandResult r = ShellUtils.execCommand("cat " + mBrightPWM, true);
                if (r.result == 0 && r.successMsg != null && r.successMsg.length() > 0) {
                    brightness = Integer.parseInt(r.successMsg.substring(0, r.successMsg.length()));
                    if (brightness != 0) {
                        mPreBrightness = brightness;
                    }
                }
                ShellUtils.execCommand("echo 0 > " + mBrightPWM, true);
            } else {
                // If no nonzero level was ever saved, the backlight is restored to 74.
                if (mPreBrightness == 0) {
                    mPreBrightness = 74;
                }
                ShellUtils.execCommand("echo " + mPreBrightness + " > " + mBrightPWM, true);
            }
        }catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ScreenOff", false);
        }
    }

    private void ShutDown() {
        try {
            // "reboot -p" powers the device off instead of restarting it.
            ShellUtils.execCommand("reboot -p", false);
        }catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShutDown", false);
        }
    }

    public String getSocName() {
        try {
            ShellUtils.CommandResult soc = ShellUtils.execCommand("getprop ro.soc", false);
            // A failed or empty getprop gives "undined", which the constructor maps to the
            // platform pwm-backlight path.
            if (soc.result != 0 || soc.successMsg == null || soc.successMsg.length() <= 0) {
                return "undined";
            }
            return soc.successMsg;
        }catch(Exception ex){
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "getSocName", false);
        }
        return null;
    }
}

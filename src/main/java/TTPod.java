import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TTPod extends MIDlet implements Runnable, CommandListener {

    private boolean started = false;

    // Static fields shared with other classes
    private static TTPod instance;
    public static String profileCode;
    public static String platformName;
    public static String imei;
    public static String appFlag;
    public static final int[] version = {-49, -48, -60, -50, -59};
    public static final int[] aboutText = {-99, -119, -108, -112, -105, -54, -62, -58, -63, -60, -59, -60, -70, -63, -71, -64, -65};
    public static final int[] appName = {-22826, -22827, -21163, -21552};
    public static String skinSuffix = "";
    private Container splashScreen = null;

    /**
     * @see MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean unconditional) {
        // A system-initiated exit saves the same state as exitApp.
        saveAndCleanup();
    }

    /**
     * @see MIDlet#pauseApp()
     */
    protected void pauseApp() {
    }

    /**
     * @see MIDlet#startApp()
     */
    protected void startApp() {
        // startApp can be called again after a pause; `started` is set only at the end of run(),
        // which loads on its own thread so that the splash screen paints meanwhile.
        if (started) {
            return;
        }
        instance = this;
        Navigator.init(this);
        String amms;
        //  Pick a skin based on screen dimensions.
        if (Navigator.getInstance().getWidth() <= 176 || Navigator.getInstance().getHeight() <= 220) {
            //  size up to 176x220.
            TTPod.skinSuffix = "176X220";
        } else {
            //  size larger than 176x220.
            TTPod.skinSuffix = "";
        }
        if (System.getProperty("microedition.amms.version") != null) {
            //  supports audio media capabilities.
            amms = System.getProperty("supports.mediacapabilities");
            if (amms != null && amms.indexOf("music") >= 0) {
                //  phone has music capabilities through the AMMS subsystem.
                MusicPlayer.eqEnabled = true;
            }
        }
        //  Load settings.
        Settings settings = new Settings();
        try {
            settings.load();
        } catch (Exception ee) {
            Logger.log("LOAD SET ERROR", false);
        }
        // Only device types 3 and 6 restore the stored backlight timeout and level; light 0 is the
        // display backlight.
        if (Navigator.getDeviceType() == 3 || Navigator.getDeviceType() == 6) {
            MusicPlayer.lightCycle = Settings.backlightTimeout;
            DeviceControl.setLights(0, Settings.lightLevel);
        }
        //  Begin by displaying splash screen while loading.
        splashScreen = new Container();
        try {
            Image spImg;
            //  Attempt to retrieve splash screen from the skin.
            if ((spImg = ImageCache.fetchImage(Settings.skinPath + "splash/" + "splash")) == null) {
                //  Use the bundled splash screen otherwise.
                splashScreen.setImage(Image.createImage("/img/splash" + skinSuffix));
            } else {
                splashScreen.setImage(spImg);
            }
            splashScreen.setMode(1);
        } catch (Exception ex) {
        }
        //  Activate the splash screen.
        Navigator.getInstance().show(splashScreen);
        (new Thread(this)).start();
    }

    /**
     * After notifyDestroyed the system does not call destroyApp, so state is saved here exactly
     * once on this path.
     */
    public final void exitApp() {
        this.saveAndCleanup();
        this.notifyDestroyed();
    }

    private void saveAndCleanup() {
        //  Housekeeping.
        MusicPlayer.getInstance().releasePlayer();
        FileTools playlist;
        if ((playlist = MusicPlayer.getInstance().getPlaylist()) != null) {
            //  Set the current file name and number for Settings retention.
            Settings.lastFileName = playlist.getPath();
            // lastIndex is stored 1-based, so 0 means no file; run() treats 0 with a blank
            // name as a first run.
            Settings.lastIndex = playlist.getIndex() + 1;
        } else {
            Settings.lastIndex = 0;
        }
        //  Save the current settings in RMS.
        Settings settings = new Settings();
        try {
            settings.save();
        } catch (Exception e) {
            Logger.log("RMS ERROR:" + e.getMessage(), true);
        }
        MusicPlayer.getInstance().releaseAll();
        //  Stop the loader if one is active.
        if (LyricsScreen.loader != null) {
            LyricsScreen.loader.interrupt();
        }
        //  Register a wake-up alarm if the alarm is enabled.
        if (Settings.alarmEnabled) {
            try {
                Calendar cal;
                cal = Calendar.getInstance(TimeZone.getDefault());
                int hr = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                // Milliseconds since local midnight, from hour and minute only; for example 07:30
                // gives (7*3600 + 30*60) * 1000 = 27,000,000.
                final long NOW = ((hr * 3600) + (min * 60)) * 1000;
                cal = Calendar.getInstance();
                cal.setTime(new Date(Settings.alarmTime));
                hr = cal.get(Calendar.HOUR_OF_DAY);
                min = cal.get(Calendar.MINUTE);
                // Only the hour and minute of alarmTime are used, in seconds since midnight; its
                // date part is ignored.
                long alarm = (hr * 3600) + (min * 60);
                final long msec = 1000; //milliseconds
                final long dayMsecs = 24 * 3600 * msec;
                alarm = alarm * msec;
                long delta = alarm - NOW;
                //  If set time is past for today, set for tomorrow.
                if (delta < 0) {
                    // For example, an alarm at 06:00 with now 07:30 gives delta -5,400,000, plus
                    // 86,400,000 = 81,000,000 ms, which is 22.5 hours ahead.
                    delta = dayMsecs + delta;
                }
                // A delta of zero means the alarm is set for the current minute, and no wake-up is
                // registered.
                if (delta <= 0) {
                    return;
                }
                // registerAlarm takes an absolute wall-clock time in milliseconds, so the relative
                // delta is added to the current time.
                delta = delta + System.currentTimeMillis();
                // The push registry wakes this MIDlet class at that time, and the registration
                // replaces any alarm set before.
                PushRegistry.registerAlarm(getClass().getName(), delta);
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), false);
            }
        }
    }

    /**
     * Gets the running MIDlet instance
     *
     * @return the MIDlet instance
     */
    public static TTPod getInstance() {
        return instance;
    }

    public void run() {
        platformName = System.getProperty("microedition.platform");
        if (platformName == null) {
            platformName = "";
        } else {
            platformName = StringDecoder.decode(platformName);
        }
        switch (Navigator.getDeviceType()) {
            case 1:
                imei = System.getProperty("com.siemens.IMEI");
                break;
            case 2:
                imei = System.getProperty("phone.IMEI");
                break;
            case 3:
                imei = System.getProperty("com.nokia.mid.imei");
                break;
            case 6:
                imei = System.getProperty("com.sonyericsson.imei");
                // Blank values count as missing and fall through to the next property key.
                if (imei == null || imei.trim().length() == 0) {
                    imei = System.getProperty("com.sonyericsson.IMEI");
                }
                break;
            default:
                imei = null;
                break;
        }
        //  In case the above call for IMEI failed, try another one.
        if (imei == null || imei.trim().length() == 0) {
            imei = System.getProperty("IMEI");
            if (imei == null || imei.trim().length() == 0) {
                // After this, imei is never null or blank unless defaultImei is.
                imei = Settings.defaultImei;
            }
        }
        String cp = System.getProperty("microedition.configuration");
        //  Resolve CLDC version.
        TTPod.profileCode = "s1";
        if (cp.endsWith("1.0")) {
            TTPod.profileCode += "1";
        } else if (cp.endsWith("1.1")) {
            TTPod.profileCode += "2";
        } else {
            TTPod.profileCode += "0";
        }
        //  Resolve MIDP version.
        cp = System.getProperty("microedition.profiles");
        // Only the end of the profiles string is checked, so when several profiles are listed, the
        // last one decides.
        if (cp.endsWith("1.0")) {
            TTPod.profileCode += "1";
        } else if (cp.endsWith("2.0")) {
            TTPod.profileCode += "2";
        } else if (cp.endsWith("2.1")) {
            TTPod.profileCode += "3";
        } else {
            TTPod.profileCode += "0";
        }
        // The "F" application attribute defaults to "0" when absent.
        TTPod.appFlag = getAppProperty("F");
        if (TTPod.appFlag == null) {
            TTPod.appFlag = "0";
        }
        // The lyrics proxy "host:port" can be replaced by the Lyric-Proxy application or system property.
        String proxy = getAppProperty("Lyric-Proxy");
        if (proxy == null) {
            proxy = System.getProperty("Lyric-Proxy");
        }
        if (proxy != null) {
            Settings.proxyAddress = proxy;
        }
        if (MusicPlayer.eqEnabled) {
            setupEqualizer();
        }
        //  Resolve configured skin file.
        if (!ResourceLoader.load(Settings.skinName)) {
            //  Defaulting to bundled skin file.
            if (!ResourceLoader.load("resource://skin/default/skin" + skinSuffix + ".xml")) {
                //  Create alert to inform user that the skin could not be loaded.
                Alert alert = new Alert("Ошибка", "Не удалось загрузить скин\nВыход из программы!", null, AlertType.ERROR);
                alert.setTimeout(5000);
                // This MIDlet is the alert's listener, so dismissing it exits; run returns with
                // `started` still false.
                alert.setCommandListener(this);
                Navigator.getInstance().showAlert(alert);
                return;
            }
        }
        //  Load string resources.
        StringResources.loadStrings(Settings.langName);
        //  Reset MenuBuilder.
        MenuBuilder.reset();
        //  Restore playlist.
        MusicPlayer.getInstance().initSettings();
        //  First run if no previous file is stored.
        if (Settings.lastIndex == 0 && (Settings.lastFileName == null || Settings.lastFileName.trim().length() == 0)) {
            //  Flag the first run causing the file browser to open once the main screen is shown.
            Settings.firstRun = true;
        } else {
            //  Reopen the previous file.
            MusicPlayer.getInstance().restoreSaved();
        }
        //  Activate main screen.
        MusicPlayer.getInstance().switchTo(Settings.panelIndex, true);
        //  Remove splash screen.
        if (splashScreen != null) {
            splashScreen.setImage((Image) null);
            splashScreen = null;
        }
        MusicPlayer.getInstance().setVolume(Settings.volume);
        //  Open the file browser on first run, otherwise start playback if configured.
        if (Settings.firstRun) {
            MusicPlayer.getInstance().showScanConfirm();
        } else if (Settings.autoPlay) {
            MusicPlayer.getInstance().openTrack();
        }
        //  Start the alarm and sleep timers if enabled.
        MusicPlayer.getInstance().setAlarmTimes(Settings.alarmEnabled ? secondsOfDay(Settings.alarmTime) : -1, Settings.stopTimerEnabled ? secondsOfDay(Settings.sleepTime) : -1);
        started = true;
    }

    /** Seconds since midnight of the hour and minute of a Date value in ms. */
    static int secondsOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60;
    }

    /**
     * Sets up the AMMS equalizer from the stored settings.
     */
    private void setupEqualizer() {
        EffectControl ec = (EffectControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        EqualizerControl eq = (EqualizerControl) ec;
        EqualizerHolder.control = eq;
        if (eq != null) {
            //  Set the audio effect as enabled.
            ec.setEnabled(true);
            // Preset names are indexed from 0, while a positive equalizerPreset counts from 1.
            MenuBuilder.presetNames = ec.getPresetNames();
            ec.setEnforced(true);
            //  Determine how many audio frequency bands the device supports.
            int nbands = eq.getNumberOfBands();
            // The sample MIDI player is opened before the band levels are applied and closed
            // after.
            Player p = null;
            try {
                InputStream is = getClass().getResourceAsStream("/sample.mid");
                p = Manager.createPlayer(is, "audio/midi");
                p.realize();
                p.prefetch();
            } catch (Exception ex) {
                Logger.log("CAN NOT CREATE:" + ex.getMessage(), false);
            }
            //  Positive values select a device preset, negative values a stored band set.
            if (Settings.equalizerPreset != 0) {
                // A negative preset selects a stored band set; for example, -2 uses
                // equalizerBands[2].
                int index = -Settings.equalizerPreset;
                if (Settings.equalizerPreset > 0 && MenuBuilder.presetNames != null && Settings.equalizerPreset <= MenuBuilder.presetNames.length) {
                    //  apply device preset
                    String presetName = MenuBuilder.presetNames[Settings.equalizerPreset - 1];
                    ec.setPreset(presetName);
                } else {
                    if (Settings.equalizerBands != null && index >= 0 && index < Settings.equalizerBands.length) {
                        if (Settings.equalizerBands[index] != null) {
                            for (int i = 0; i < nbands; i++) {
                                //  Apply the stored level to each band.
                                int level = i < Settings.equalizerBands[index].length ? Settings.equalizerBands[index][i] : 0;
                                eq.setBandLevel(level, i);
                            }
                        } else {
                            Settings.equalizerBands[index] = new int[nbands];
                        }
                    }
                }
                // Slot 0 always receives the band levels in effect after the preset or stored set
                // was applied.
                Settings.equalizerBands[0] = new int[nbands];
                for (int i = 0; i < nbands; i++) {
                    Settings.equalizerBands[0][i] = eq.getBandLevel(i);
                }
            } else {
                // With preset 0, slot 0 holds the custom levels; if it is absent, it is created
                // with all bands at 0.
                if (Settings.equalizerBands[0] == null) {
                    Settings.equalizerBands[0] = new int[nbands];
                }
                for (int i = 0; i < nbands; i++) {
                    //  Apply the stored level to each band.
                    int level = i < Settings.equalizerBands[0].length ? Settings.equalizerBands[0][i] : 0;
                    eq.setBandLevel(level, i);
                }
            }
            ec.setEnabled(true);
            try {
                p.close();
            } catch (Exception ex) {
                Logger.log(ex.getMessage(), true);
            }
        }
    }

    //  Exits the application when the skin failure alert is dismissed.
    public void commandAction(Command command, Displayable displayable) {
        this.exitApp();
    }
}

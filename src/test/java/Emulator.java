import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device (176x176) without a window, the way
 * org.microemu.app.Headless does, so tests can build Canvases, load images and
 * resources, and call keyPressed/keyReleased directly. Call start() first; it is idempotent.
 */
public final class Emulator {
    /** An empty MIDlet standing as the running one, e.g. for Display.getDisplay(Emulator.midlet). */
    public static MIDlet midlet;

    static final class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    public static synchronized void start() {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        // What the device asks of its host: no UI component, the J2SE display, fonts and keys.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Common registers itself with MIDletBridge; initParams loads the default device into
        // DeviceFactory and keeps record stores in memory.
        Common common = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // Image.createImage(String) loads through the current MIDlet's class; with none it
        // falls back to a lookup that finds nothing on Java 9+. Any thread sees this one.
        midlet = new Host();
        MIDletBridge.setCurrentMIDlet(midlet);
    }
}

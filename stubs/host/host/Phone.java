package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.elvivan.XPower.Bluetooth.BluetoothLeService;
import de.elvivan.XPower.MainActivity;
import de.elvivan.XPower.Model.MainModel;
import de.elvivan.XPower.fit.DataRecorder;


import no.nordicsemi.android.dfu.DfuBaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone that hosts the app (its screen and fingers), run in Robolectric: it
 * grants the permissions, switches Bluetooth on, starts MainActivity as Android would, creates and
 * binds the app's services, and carries out the typed commands of the start driver.
 */
public class Phone {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BluetoothLeService bluetoothLeService;
    public final DataRecorder dataRecorder;
    /** The pedals near the phone: right first, then left (none until pedals() is called). */
    public final List<PedalDevice> pedals = new ArrayList<>();

    /** The phone started last; a new one ends its app first, as a restart would. */
    private static Phone current;
    /** The factory server stand-in on the port of the app's rest_api_base_url. */
    public final FactoryServer factoryServer;

    /** Starts the app from scratch (a new process: the app's singletons are dropped). */
    public Phone() {
        if (current != null) {
            current.close();
        }
        resetSingleton(MainModel.class, "mainModel");
        resetSingleton(LocalBroadcastManager.class, "mInstance");
        Application application = RuntimeEnvironment.getApplication();
        factoryServer = new FactoryServer(java.net.URI.create(
                application.getString(de.elvivan.XPower.R.string.rest_api_base_url)).getPort(), "stubs/factory-records.json");
        factoryServer.start();
        current = this;
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        // Android creates the services that the activity binds, and hands their binders back on
        // the main looper.
        System.setProperty("robolectric.bindRealServices", "true");
        // A spinner tells its listener about a new selection on its next layout, as on a phone
        // (not at once, and never for position -1).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The display's vsync comes as a message a frame later, as on a phone: Robolectric's
        // default draws each frame at once and moves the clock on, so a screen that redraws for
        // every pedal notification would never let idle() return while riding.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // As on a phone, the public folders (Documents, ...) lie in the external storage
        // directory, the root of FileProvider's external-path.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
        bluetoothLeService = MainModel.getInstance().bluetoothLeService;
        dataRecorder = MainModel.getInstance().dataRecorder;
        // The activity started BluetoothLeService as a foreground service too.
        bluetoothLeService.onStartCommand(shadowOf(application).getNextStartedService(), 0, 1);
    }

    /** Puts a right pedal in range, with its left partner for a pair. */
    public void pedals(boolean pair) {
        pedals.add(new PedalDevice("SRM_XP_R_1234", "C0:11:22:33:12:34", "1234", pair ? 5678 : -1));
        if (pair) {
            pedals.add(new PedalDevice("SRM_XP_L_5678", "C0:11:22:33:56:78", "5678", -1));
        }
        for (PedalDevice pedal : pedals) {
            pedal.inRange = true;
        }
    }

    public PedalDevice pedal(String side) {
        return pedals.get(side.equals("right") ? 0 : 1);
    }

    /** Each connected pedal pedals its share of the power at the cadence. */
    public void ride(int watts, int rpm) {
        long riding = pedals.stream().filter(PedalDevice::isConnected).count();
        for (PedalDevice pedal : pedals) {
            pedal.ride(pedal.isConnected() ? (int) (watts / riding) : 0, pedal.isConnected() ? rpm : 0);
        }
    }

    /** Ends the app: its activity is destroyed, so its screens stop their timers. */
    public void close() {
        if (factoryServer != null) {
            factoryServer.stop();
        }
        pedals.forEach(PedalDevice::forgetApp);
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("closing the app: " + e);
        }
    }

    private static void resetSingleton(Class<?> type, String field) {
        try {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's timers (real threads) and the main looper run for about ms milliseconds. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            for (PedalDevice pedal : pedals) {
                pedal.advertise(BluetoothAdapter.getDefaultAdapter());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds or ms milliseconds have passed; returns the condition. */
    public boolean idleUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    public View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown view with this id name (the app's ids, then Android's), searched in the dialog first. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        for (View root : new View[]{root(), activity.getWindow().getDecorView()}) {
            View found = find(root, id);
            if (found != null) {
                return (T) found;
            }
        }
        throw new IllegalArgumentException("no shown view " + idName);
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap: a disabled view is left alone, as on a phone; returns what it prints. */
    public String tap(String idName) {
        View view = view(idName);
        if (!view.isEnabled()) {
            return idName + " is disabled: nothing happens\n";
        }
        // performClick runs the click listener directly, with no touch events, unlike a finger on
        // a phone, so an OnTouchListener never sees this tap (touch() sends those events).
        view.performClick();
        idle(100);
        return "";
    }

    /** A finger on the view: down, then up, as a switch's touch listener sees it. */
    public String touch(String idName) {
        View view = view(idName);
        if (!view.isEnabled()) {
            return idName + " is disabled: nothing happens\n";
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        // The events go straight to the view, so no parent, such as a scrolling list or a pager,
        // can intercept them as it might on a phone.
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        idle(100);
        return "";
    }

    public void type(String idName, String text) {
        EditText editText = view(idName);
        // The whole text arrives in one setText, unlike typing key by key, so a TextWatcher sees
        // one change rather than one per character.
        editText.setText(text);
        idle(50);
    }

    public void pick(String idName, int position) {
        View view = view(idName);
        if (view instanceof Spinner) {
            ((Spinner) view).setSelection(position);
        } else {
            AdapterView<?> list = (AdapterView<?>) view;
            // The row's view is passed as null, unlike a real tap on a list row, which hands the
            // listener the row's view.
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
        }
        idle(100);
    }

    public void dialogButton(boolean positive) {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog shown");
        }
        int which = positive ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle(100);
    }

    public void back() {
        activity.onBackPressed();
        idle(100);
    }

    /**
     * The shown views with an id, one a line: id, then text, switch state or list rows; then the
     * activities the app has started since the last screen (a chooser with its title and file).
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        android.content.Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            out.append("-- started: ").append(started.getAction());
            android.content.Intent shared = started.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            if (shared != null) {
                out.append(" \"").append(started.getCharSequenceExtra(android.content.Intent.EXTRA_TITLE)).append("\" ")
                        .append(shared.getAction()).append(' ').append((Object) shared.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
            }
            out.append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String text = textOf(view);
        if (text != null && view.getId() > 0) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(text).append('\n');
        } else if (text != null && !text.isEmpty()) {
            out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** What a person sees of the view, or null for a plain container. */
    private static String textOf(View view) {
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[on] " : "[off] ") + ((CompoundButton) view).getText() + state;
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + state;
        }
        if (view instanceof ImageView) {
            return "(image)" + state;
        }
        if (view instanceof ProgressBar) {
            return "(busy)";
        }
        if (view instanceof Spinner) {
            return "[" + ((Spinner) view).getSelectedItem() + "]" + state;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof ListAdapter) {
            AdapterView<?> list = (AdapterView<?>) view;
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                rows.add(String.join(" ", texts(adapter.getView(i, null, list))));
            }
            return rows.toString();
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the screen (and a shown dialog over it) into a PNG file. */
    public void shot(String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen whatever gravity its window has, and
            // without the dimming a phone shows behind it.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    // ---- The Nordic DFU library's work with the pedal (not rebuilt here) -----------------------

    /** The intent of the last started DFU service (DFU.DfuService), or null. */
    public android.content.Intent dfuService;

    /**
     * Sends what the library's DfuBaseService broadcasts for the started DFU: "progress" with a
     * percentage, "complete", "abort" or "error" with an error code.
     */
    public void dfu(String event, int value) {
        android.content.Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().endsWith("DfuService")) {
                dfuService = started;
            }
        }
        if (dfuService == null) {
            throw new IllegalStateException("no DFU service started");
        }
        android.content.Intent broadcast = new android.content.Intent(event.equals("error")
                ? DfuBaseService.BROADCAST_ERROR : DfuBaseService.BROADCAST_PROGRESS);
        broadcast.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, dfuService.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        broadcast.putExtra(DfuBaseService.EXTRA_DATA, event.equals("complete") ? DfuBaseService.PROGRESS_COMPLETED
                : event.equals("abort") ? DfuBaseService.PROGRESS_ABORTED : value);
        broadcast.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
        idle(100);
    }

    /** Carries out one typed command; returns what it prints. */
    public String execute(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "screen":
                return screen();
            case "tap":
                return tap(words[1]);
            case "touch":
                return touch(words[1]);
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "pick":
                pick(words[1], Integer.parseInt(words[2]));
                break;
            case "dialog":
                dialogButton(words[1].equals("positive"));
                break;
            case "back":
                back();
                break;
            case "wait":
                idle(Long.parseLong(words[1]));
                break;
            case "pedals":
                pedals(!(words.length > 1 && words[1].equals("single")));
                break;
            case "ride":
                ride(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                break;
            case "stop":
                pedals.forEach(PedalDevice::stop);
                break;
            case "drop":
                pedal(words[1]).leaveRange();
                idle(100);
                break;
            case "return":
                pedal(words[1]).inRange = true;
                break;
            case "calibration":
                pedal(words[1]).calibration = words[2];
                break;
            case "pedal":
                PedalDevice pedal = pedal(words[1]);
                return pedal.name + (pedal.isConnected() ? " connected" : " not connected") + ", registers "
                        + pedal.registers + ", offsets " + java.util.Arrays.toString(pedal.offsets) + "\n";
            case "firmware":
                pedal(words[1]).firmware = words[2];
                break;
            case "battery":
                pedal(words[1]).battery = Integer.parseInt(words[2]);
                break;
            case "bootloader": // a pedal left in DFU mode advertises this name
                pedals.add(new PedalDevice(words[1], "C0:11:22:33:12:35", "1234", -1));
                pedals.get(pedals.size() - 1).inRange = true;
                break;
            case "dfu":
                dfu(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                return dfuService.getComponent().getShortClassName() + " for "
                        + dfuService.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS) + "\n";
            case "page": // a swipe to the page of a ViewPager2
                ((androidx.viewpager2.widget.ViewPager2) view(words[1])).setCurrentItem(Integer.parseInt(words[2]), false);
                idle(300);
                break;
            case "shot":
                shot(words[1]);
                return "saved " + words[1] + "\n";
            case "logs":
                StringBuilder logs = new StringBuilder();
                factoryServer.logs.forEach(log -> logs.append(log).append('\n'));
                return logs.toString();
            default:
                return "unknown command: " + line + "\n";
        }
        return "";
    }
}

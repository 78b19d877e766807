package stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.welnelio.yimresearch.network.VolleySingleton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the app under Robolectric the way the system would: launches an activity, starts the
 * activities it asks for, lets the main looper, its clock and the network run until nothing is
 * left to do, and tells what is on screen. Used by the start command (StartApp) and the tests.
 */
@DoNotInstrument
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app started that no activity of its own answers (store, browser, mail). */
    public final List<Intent> outside = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    /** The requests queued and not finished; a new driver (a new test) forgets those of the last
     *  one, whose answers went with its main looper. */
    private static final Set<Request<?>> inFlight = ConcurrentHashMap.newKeySet();
    private static RequestQueue listened;

    public AppDriver() {
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        if (queue != listened) {
            listened = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request);
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request);
            });
        }
        inFlight.clear();
    }

    /** Starts the activity the intent names and lets the app run until it settles. */
    public Activity launch(Intent intent) {
        start(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (resumed != null) {
                resumed.pause();
            }
            resumed = Robolectric.buildActivity(type, intent).setup();
            controllers.add(resumed);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (advancing its clock with real time while no request is in flight, for
     *  half a second once nothing happens) and the started activities until no request is in flight
     *  and nothing happened for a moment, or 15 s passed. */
    public Activity settle() {
        long deadline = now() + 15000;
        long quietSince = now();
        int quietSteps = 0;
        while (now() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || !inFlight.isEmpty();
            // While a request is in flight, and after half a second of quiet, the app's clock
            // stands still, so that what it shows for a while (a snackbar, a countdown) does not
            // pass by as the network and the background threads are waited for.
            if (!inFlight.isEmpty() || quietSteps >= 10) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                busy = true;
            }
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    if (c == resumed) {
                        c.pause();
                        resumed = null;
                    }
                    c.stop().destroy();
                    busy = true;
                }
            }
            ActivityController<? extends Activity> top = top();
            if (top != null && top != resumed) {
                if (resumed != null) resumed.pause();
                resumed = top.resume();
                busy = true;
            }
            if (busy) {
                quietSince = now();
                quietSteps = 0;
            } else if (++quietSteps > 10 && now() - quietSince > 300) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /** Real time in ms: Robolectric turns System.currentTimeMillis() into the app's clock. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /** Lets the app's clock run on by the given time (e.g. a splash delay), then settles. */
    public Activity advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return settle();
    }

    private ActivityController<? extends Activity> top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return controllers.get(i);
        }
        return null;
    }

    /** The topmost activity that is not finishing. */
    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /** The fragments that are added, by class name, depth first. */
    public List<String> fragments() {
        List<String> names = new ArrayList<>();
        Activity top = current();
        if (top instanceof FragmentActivity) {
            collect(((FragmentActivity) top).getSupportFragmentManager(), names);
        }
        return names;
    }

    private static void collect(FragmentManager manager, List<String> names) {
        for (Fragment f : manager.getFragments()) {
            if (f.isAdded()) {
                names.add(f.getClass().getSimpleName());
                collect(f.getChildFragmentManager(), names);
            }
        }
    }

    /** The dialog showing over the current activity, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == current()) return d;
        }
        return null;
    }

    /** The texts and hints that a person sees in the current activity's window. */
    public List<String> texts() {
        return current() == null ? new ArrayList<>() : texts(current().getWindow().getDecorView());
    }

    /** The texts and hints that a person sees in the given view. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0) texts.add(t.getText().toString());
            else if (t.getHint() != null && t.getHint().length() > 0) texts.add("[" + t.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }
}

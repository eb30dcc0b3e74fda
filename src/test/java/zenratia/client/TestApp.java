package zenratia.client;

import com.jme3.input.KeyInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.NullContext;

import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *  Starts Main headless, as the program starts, with settings in a fresh
 *  temp folder, and runs code on its render thread.
 */
public class TestApp {

    private final Main app;
    private Thread renderThread;
    private final Keyboard keyboard = new Keyboard();

    public TestApp() throws Exception {
        System.setProperty("zenratia.home", Files.createTempDirectory("zenratia-test").toString());
        CountDownLatch started = new CountDownLatch(1);
        app = new Main() {
            @Override
            public void simpleInitApp() {
                super.simpleInitApp();
                renderThread = Thread.currentThread();
                started.countDown();
            }
            @Override
            public void start( JmeContext.Type type, boolean waitFor ) {
                // Headless, with a keyboard that press() types on
                context = new NullContext() {
                    @Override
                    public KeyInput getKeyInput() {
                        return keyboard;
                    }
                };
                context.setSettings(settings);
                context.setSystemListener(this);
                context.create(waitFor);
            }
        };
        app.setShowSettings(false);
        // The size Main opens with; the character editor needs it
        AppSettings settings = new AppSettings(true);
        settings.setResolution(1280, 720);
        app.setSettings(settings);
        app.start(JmeContext.Type.Headless);
        if( !started.await(120, TimeUnit.SECONDS) ) {
            throw new IllegalStateException("Application did not start");
        }
        // Queued tasks run before pending states initialize, so wait a frame or more
        while( !call(() -> app.getStateManager().getState(MainMenuState.class).isInitialized()) ) {
            Thread.sleep(10);
        }
    }

    public Main getApp() {
        return app;
    }

    @SuppressWarnings("unchecked")
    public <T> T call( Callable<T> code ) throws Exception {
        // Wrapped because jME's AppTask.get(timeout) takes a null result for a timeout
        Object[] result = app.enqueue(() -> new Object[] { code.call() }).get(60, TimeUnit.SECONDS);
        return (T)result[0];
    }

    /**
     *  Presses and releases a key as a player does: each held for a few frames.
     */
    public void press( int keyCode, char keyChar ) throws Exception {
        for( boolean down : new boolean[] { true, false } ) {
            keyboard.events.add(new KeyInputEvent(keyCode, keyChar, down, false));
            GameSettingsStateTest.frames(this, 3);
        }
    }

    public void stop() throws InterruptedException {
        // A render thread that died on an error would never confirm the stop
        app.stop();
        renderThread.join(60000);
    }

    private static class Keyboard extends DummyKeyInput {
        private final Queue<KeyInputEvent> events = new ConcurrentLinkedQueue<>();
        private RawInputListener listener;

        @Override
        public void setInputListener( RawInputListener listener ) {
            this.listener = listener;
        }

        @Override
        public void update() {
            for( KeyInputEvent event; (event = events.poll()) != null; ) {
                listener.onKeyEvent(event);
            }
        }
    }
}

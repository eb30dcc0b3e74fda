// Stand-in: the engine's progress library (com.simsilica.progress), which is not served.
// A named piece of work on one thread with its progress (0..1) and current message.
package com.simsilica.progress;

public class ProgressTracker {

    private final String name;
    private volatile double progress;
    private volatile String message = "";

    public ProgressTracker( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setProgress( double progress, String message ) {
        this.progress = progress;
        this.message = message;
    }

    public double getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ProgressTracker[" + name + ", " + progress + ", " + message + "]";
    }
}

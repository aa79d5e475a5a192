/*
 * Holds an int value and an enabled flag behind plain getters and setters, with no checks or
 * synchronization.
 */
package app.comments;

public final class StateHolder {
    private int value;
    private boolean enabled;

    public final int getValue() {
        return this.value;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setValue(int value) {
        this.value = value;
    }
}

/*
 * Immutable pair of fragment switch flags, made only through Builder; both flags default to false,
 * and build copies the builder's current values into the new instance.
 */
package de.norlalin.htd.android.lib.navigation.bundle.switch2fragments;

/**
 * How the host switches to a new fragment: replacing the current back stack entry, or clearing the
 * whole back stack first.
 */
public final class SwitchFragmentsBundle {
    private final boolean replaceCurrent;
    private final boolean clearBackStack;

    private SwitchFragmentsBundle(Builder builder) {
        this.replaceCurrent = builder.replaceCurrent;
        this.clearBackStack = builder.clearBackStack;
    }

    public boolean isReplaceCurrent() {
        return replaceCurrent;
    }

    public boolean isClearBackStack() {
        return clearBackStack;
    }

    public static final class Builder {
        private boolean replaceCurrent;
        private boolean clearBackStack;

        public Builder setReplaceCurrent(Boolean replaceCurrent) {
            // A null Boolean counts as false, so callers can pass an unset optional value without
            // unboxing it.
            this.replaceCurrent = Boolean.TRUE.equals(replaceCurrent);
            return this;
        }

        public Builder setClearBackStack(boolean clearBackStack) {
            this.clearBackStack = clearBackStack;
            return this;
        }

        public SwitchFragmentsBundle build() {
            return new SwitchFragmentsBundle(this);
        }
    }
}
